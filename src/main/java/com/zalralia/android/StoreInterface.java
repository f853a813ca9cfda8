/*
 * Receives parsed records: each data record through addRecord and the single meta record through
 * setMetaRecord.
 */
package com.zalralia.android;

public interface StoreInterface
{
	public void addRecord(DataRecord aRecord);
	public void setMetaRecord(DataRecord aDataRecord); 
}
