/*
 * Keeps an ordered list of DataRecords plus an optional meta record. loadData empties the list and
 * passes the store itself to XMLDataReader.parse; records come in through addRecord and
 * setMetaRecord.
 */
package com.zalralia.android;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataStore implements StoreInterface
{

    private List m_records;
    private XMLDataReader m_reader;
    private DataRecord m_metaRecord;

    public DataStore(XMLDataReader a_reader)
    {
        m_records = new ArrayList();
        m_metaRecord = null;
        m_reader = a_reader;
    }

    public void addRecord(DataRecord a_record)
    {
        m_records.add(a_record);
    }

    public void setMetaRecord(DataRecord a_record)
    {
        m_metaRecord = a_record;
    }

    public DataRecord getRecordAt(int a_index)
    {
        return (DataRecord)m_records.get(a_index);
    }

    /**
     * Same as getRecordAt; an index outside 0 to getTotalCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public DataRecord getAt(int a_index)
    {
        return (DataRecord)m_records.get(a_index);
    }

    public int getTotalCount()
    {
        return m_records.size();
    }

    public DataRecord getMetaRecord()
    {
        return m_metaRecord;
    }

    public void loadData(InputStream a_data)
    {
    	// The meta record is not reset here, so one from an earlier load stays unless replaced.
    	m_records.clear(); // free all the previous records
        m_records = new ArrayList();
        m_reader.parse(a_data, this);
    }
}
