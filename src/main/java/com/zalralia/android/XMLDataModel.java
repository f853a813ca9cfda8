package com.zalralia.android;

//////////////////////////////////////////////////////////////
//Class the used to pass a model down to an XMLDataReader
//Since multiple objects could be expecting different responses from the HTTP
//This class represents a model that could be used by XMLDataReader in parsing.
//////////////////////////////////////////////////////////////
public class XMLDataModel {
	/**
	 * An empty record name makes XMLDataReader.parse return false without parsing, so it must be
	 * set before use.
	 */
	private String m_recordName = "";
	private String m_metaRecordName = "";

	public XMLDataModel(){
		
	}
	
	public void setRecordName(String a_recordName){
		this.m_recordName = a_recordName;
	}
	
	public String getRecordName(){
		return this.m_recordName;
	}
	
	public void setMetaRecordName(String a_metaRecordName){
		this.m_metaRecordName = a_metaRecordName;
	}
	
	public String getMetaRecordName(){
		return this.m_metaRecordName;
	}
}
