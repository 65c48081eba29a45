/*
 * Parses a channel XML stream with a SAX parser and WwsXMLContentHandler, and returns the
 * handler's WwsXMLData, or null on any failure.
 */
package com.lanrotor.sdk.util;

import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.xmlutil.WwsXMLContentHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WwsPayUtil {

	/**
	 * Read channel file.
	 * @param inStream
	 * @return
	 */
	public static WwsXMLData readXML(InputStream inStream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which is what the handler
			// matches on.
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			WwsXMLContentHandler handler = new WwsXMLContentHandler();
			saxParser.parse(inStream, handler);
			inStream.close();
			return handler.getWwsData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so callers must handle a null result.
		return null;
	}	
}
