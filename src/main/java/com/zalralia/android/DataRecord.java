/*
 * Holds one record's fields as a map from field name to value, with typed getters that parse
 * stored strings and a toXML that writes each field as an element.
 */
package com.zalralia.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataRecord
{
	/**
	 * Typed getters cast values to String, so a non-String value throws ClassCastException.
	 */
	Map m_fieldMap = new HashMap();
	
	public DataRecord()
	{	
	}
	
	public Object get(String a_field)
	{
		return (m_fieldMap.get(a_field));
	}

	public void put(String a_field,Object a_value)
	{
		m_fieldMap.put(a_field,a_value);
	}

	public void clear()
	{
		m_fieldMap.clear();
	}
	
	public boolean getAsBoolean(String a_field)
	{
		String val = getAsString( a_field );
		// A missing field reads as "" and so false; any other text, such as "no", is true.
		if (val.equals("") || val.equals("0") || val.equals("false")) return false;
		return true;
	}

	public double getAsDouble(String a_field)
	{
		Object val = get( a_field );
		if (val==null) return 0.0;
		return Double.parseDouble( (String)val );
	}

	public float getAsFloat(String a_field)
	{
		Object val = get( a_field );
		if (val==null) return 0.0f;
		return Float.parseFloat( (String)val );
	}
	
	public int getAsInteger(String a_field)
	{
		Object val = get( a_field );
		// A missing field gives -1, not 0 as the double and float getters do; non-numeric text
		// throws NumberFormatException.
		if (val==null) return -1;
		return Integer.parseInt( (String)val );
	}

	public String getAsString(String a_field)
	{
		Object val = get( a_field );
		return (String)((val==null)?"":val);
	}

	public String toXML()
	{
		String xml = "";

		Set keySet = m_fieldMap.keySet(); 
		Iterator i = keySet.iterator(); 
		while (i.hasNext()) 
		{ 			
			String keyVal = (String)i.next();
			// For example, {name: "a"} gives "<name>a</name>"; element order follows HashMap
			// iteration and is not fixed.
			xml += "<" + XMLUtil.cleanString( keyVal ) + ">" + XMLUtil.cleanString( getAsString( keyVal ) ) + "</" + XMLUtil.cleanString( keyVal ) + ">";
		}		

		return xml;
	}
}
