/*
 * Builds DataRecord objects from a SAX parse of a server reply and hands them to a StoreInterface.
 * The XMLDataModel supplies the element names that mark the meta record and each data record.
 * startElement opens a record and remembers the current element. characters collects that
 * element's text into the open record. endElement passes a finished record to the store.
 * currentElement and currentValue are shared across these callbacks and reset on every element
 * boundary.
 */
package com.zalralia.android;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ResponseHandler extends DefaultHandler
{
	private StoreInterface m_store;

	private XMLDataModel m_dataModel;

	private DataRecord m_dataRecord;

	private DataRecord m_metaRecord;

	private String currentElement = "";

	private String currentValue = "";

	private boolean m_isMetaRecord = false;

	public ResponseHandler(StoreInterface aStore, XMLDataModel a_dataModel) 
	{
		super();
		m_dataModel = a_dataModel;

		m_store = aStore;

	}

	@Override
	public void startDocument() throws SAXException 
	{
	}

	@Override
	public void endDocument() throws SAXException 
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Element names are matched without regard to case, so "Meta" and "meta" both open the
		// meta record.
		if(localName.equalsIgnoreCase(m_dataModel.getMetaRecordName()))
		{
			m_metaRecord = new DataRecord();
			m_isMetaRecord = true;
		}
		if(localName.equalsIgnoreCase(m_dataModel.getRecordName()))
		{
			m_dataRecord = new DataRecord();
		}
		currentElement = localName;
		currentValue = "";
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if(m_isMetaRecord==true)
		{
			// An element with no text still gets an entry, stored as an empty string.
			if(currentElement.equals(qName)&&currentValue.equals(""))
			{
				m_metaRecord.put(currentElement, currentValue);
			}
			if(localName.equalsIgnoreCase(m_dataModel.getMetaRecordName()))
			{
				m_store.setMetaRecord( m_metaRecord);
				m_isMetaRecord = false;
			}

		}else{
			if(currentElement.equals(localName)&&currentValue.equals(""))
			{
				m_dataRecord.put(currentElement, currentValue);
			}
			if(localName.equalsIgnoreCase(m_dataModel.getRecordName()))
			{
				m_store.addRecord(m_dataRecord);
			}
		}
		currentElement = "";
		currentValue = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		// SAX may split one text node over several calls, so chunks are appended and the whole
		// value is re-put each time.
		currentValue += new String(ch,start,length);

		if(this.m_isMetaRecord==true)
			m_metaRecord.put(currentElement, currentValue);
		else if(m_dataRecord != null)
			m_dataRecord.put(currentElement, currentValue);
	}



}
