/*
 * Parses an XML stream with a SAX parser, passing its events to a ResponseHandler built from the
 * given store and this reader's data model. It returns false without parsing when the model has no
 * record name, and also when the parser cannot be created or parsing throws.
 */
package com.zalralia.android;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDataReader {

	XMLDataModel m_dataModel;
	
	public XMLDataReader(XMLDataModel a_dataModel){
		m_dataModel = a_dataModel; 
	}
	
	public boolean parse(InputStream aIn, StoreInterface astore){
		//Do not parse if record name is not available
		if( m_dataModel.getRecordName().length() == 0)
			return false;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		//do not resolve external entities where the parser supports it
		try {
			// Parsers that do not support these features throw; that is ignored and parsing goes
			// on with their defaults.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			return false;
		} catch (SAXException e1) {
			e1.printStackTrace();
			return false;
		}
		
		DefaultHandler handler = new ResponseHandler(astore, m_dataModel);
		boolean retVal = true;
		
		try {
			sp.parse(aIn,handler);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}
}
