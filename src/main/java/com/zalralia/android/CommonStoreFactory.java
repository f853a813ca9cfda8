/*
 * Builds a DataStore whose XMLDataReader parses with an XMLDataModel set to the given record name
 * and, in the second overload, also a meta record name.
 */
package com.zalralia.android;

public class CommonStoreFactory {
	public static DataStore GetStore(String storename) {
		XMLDataModel dm = new XMLDataModel();
		dm.setRecordName(storename);
		XMLDataReader reader = new XMLDataReader(dm);
		return new DataStore(reader);
	}

	public static DataStore GetStore(String storename, String metaRecordName) {
		XMLDataModel dm = new XMLDataModel();
		dm.setRecordName(storename);
		dm.setMetaRecordName(metaRecordName);
		XMLDataReader reader = new XMLDataReader(dm);
		return new DataStore(reader);
	}
}
