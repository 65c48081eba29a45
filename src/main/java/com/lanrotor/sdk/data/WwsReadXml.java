/*
 * Reads wwsdata.xml from the app assets on each call via WwsPayUtil.readXML. If opening the asset
 * fails, the previous result is kept, and a null result becomes an empty WwsXMLData.
 */
package com.lanrotor.sdk.data;

import android.content.Context;

import com.lanrotor.sdk.util.WwsPayUtil;

import java.io.IOException;

public class WwsReadXml {
	private static WwsXMLData wwsData = null;

	public synchronized static WwsXMLData getXmlData(Context mcontext) {
		try {

			wwsData = WwsPayUtil.readXML(mcontext.getAssets().open(
					"wwsdata.xml"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (wwsData == null) {
			wwsData = new WwsXMLData();
		}

		return wwsData;
	}
}
