/*
 * Builds a WwsXMLData from SAX events. A wwsData start tag creates a fresh object. Text inside
 * channel, test, v, gameName or serverId elements is appended to the matching field. Closing
 * wwsData makes that object the result of getWwsData. If the document has several wwsData
 * elements, the last one closed is kept.
 */
package com.lanrotor.sdk.xmlutil;

import com.lanrotor.sdk.data.WwsXMLData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WwsXMLContentHandler extends DefaultHandler{
	private WwsXMLData wwsData = null;
	private String tagName = null;
	private WwsXMLData currentWwsData;
	

	public WwsXMLData getWwsData() {
		return wwsData;
	}

	@Override
	public void startDocument() throws SAXException {
		// If the document has no wwsData element, getWwsData returns this empty object.
		if (wwsData == null) {
			wwsData = new WwsXMLData();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls, so each call adds to the field.
		if (this.tagName != null) {
			String data = new String(ch, start, length);
			if (this.tagName.equals("channel")) {
				this.currentWwsData.setChannel(join(this.currentWwsData.getChannel(), data));
			} else if (this.tagName.equals("test")) {
				this.currentWwsData.setTest(join(this.currentWwsData.getTest(), data));
			} else if (this.tagName.equals("v")) {
				this.currentWwsData.setV(join(this.currentWwsData.getV(), data));
			} else if (this.tagName.equals("gameName")) {
				this.currentWwsData.setGameName(join(this.currentWwsData.getGameName(), data));
			} else if (this.tagName.equals("serverId")) {
				this.currentWwsData.setServerId(join(this.currentWwsData.getServerId(), data));
			} 
		}
	}

	private static String join(String text, String data) {
		// A null field takes the first chunk as it is; for example, "ab" followed by "c" gives
		// "abc".
		return text == null ? data : text + data;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// This relies on localName, which WwsPayUtil's namespace-aware parser fills.
		if (localName.equals("wwsData")) {
			this.currentWwsData = new WwsXMLData();
		}

		// The tag name is recorded for every element and cleared at any end tag. As a result, text
		// that follows a nested child's end tag is not captured.
		this.tagName = localName;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("wwsData")) {
			// The finished object replaces any earlier result.
			this.wwsData = currentWwsData;
			this.currentWwsData = null;
		}
		this.tagName = null;
	}
}
