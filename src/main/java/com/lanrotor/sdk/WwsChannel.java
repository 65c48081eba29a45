/*
 * Reports the app's distribution channel to a statistics endpoint by building signed GET URLs and
 * handing them to async tasks. getWwsChannel must run first: on every call it refreshes the static
 * device id and the wwsdata.xml settings, then lazily creates the singleton holding preferences
 * and a seconds timestamp. setChannel compares the chosen channel with two stored preference
 * values and sends a type 2 and/or type 1 report for each one that is missing or differs. The last
 * URL built is kept for getUrl.
 */
package com.lanrotor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.lanrotor.android.util.MD5Util;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.task.WwsPayIntallTask;
import com.lanrotor.sdk.task.WwsPayTask;
import com.lanrotor.sdk.util.WwsPayUtil;

import java.io.IOException;

public class WwsChannel {
	private static WwsChannel wwsChannel = null;
	public  SharedPreferences preferences;
	private static WwsXMLData wwsData;
	private static String imei;
	private static String version; 
	private static String checkString;
	private String dateline;
	/**
	 * Shared by both report methods and overwritten on each call, so it holds only the most recent
	 * report's URL.
	 */
	private StringBuffer url; 
	private WwsChannel(Context context){
		this.preferences = context.getSharedPreferences("WwsChannel",Context.MODE_PRIVATE);
	    // The 13-digit millisecond value is cut to its first 10 digits, giving whole seconds. The
	    // instance fixes this value once, so every later report reuses the same t and sign input.
	    long time=System.currentTimeMillis();
	    dateline=String.valueOf(time);
	    if (dateline.length()>10) {
	    	try {
	    		dateline=dateline.substring(0, 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static synchronized WwsChannel getWwsChannel(Context context){ 
		// The Context from the first call alone creates the preferences; later calls only refresh
		// these static fields.
		imei = getIMEI(context);
		try {
			wwsData = WwsPayUtil.readXML(context.getAssets().open("wwsdata.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// If reading the XML fails, checkString and version keep their earlier values, possibly
		// null, which appends as "v=null".
		if (wwsData!=null) { 
			checkString = wwsData.getTest();
			version = wwsData.getV();
		}
		if(wwsChannel == null)
			wwsChannel = new WwsChannel(context);
		return wwsChannel;
	} 
	public void setChannel(Context context,String wwschannel) {
		// Precedence runs argument, then XML channel, then the empty string.
		String channel="";
		if (wwschannel != null && !"".equals(wwschannel)) {
			channel = wwschannel;
		} else if (wwsData != null) {
			channel = wwsData.getChannel();
		}
		String serverChannel = preferences.getString("wwschannel", null);
		String installChannel = preferences.getString("wwschannel_1", null);
		// "wwschannel" gates the type 2 report and "wwschannel_1" gates the type 1 report, each
		// independently.
		if (serverChannel != null && !"".equals(serverChannel)) {
			if (!serverChannel.equals(channel)) {
				toServer(context, channel, imei);
			}
		} else {
			toServer(context, channel, imei);
		}
		if (installChannel != null && !"".equals(installChannel)) {
			if (!installChannel.equals(channel)) {
				toInstallServer(context, channel, imei);
			}
		} else {
			toInstallServer(context, channel, imei);
		}
	}
	/**
	 * Sends a type 1 report with no comparison against stored values.
	 */
	public void setStatisticsInstall(Context context,String channel){
		toInstallServer(context, channel, imei);
	}
	private void toInstallServer(Context context, String channel, String imei) {
		try {
			// The parameter shadows the static imei, so the timestamp substitution affects only
			// this call.
			if(imei == null || "".equals(imei)){
				imei = dateline;
			} 
			WwsPayIntallTask task = new WwsPayIntallTask(context, channel );
			String sign = "";
			try {
				// The trailing "1" matches type=1 below; toServer uses "2".
				sign = MD5Util.MD5Sdk(imei+channel,dateline+"1");
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Only the exact value "test" selects the test host.
			if (checkString!=null && "test".equals(checkString)) {
				url = new StringBuffer("http://stats-test.example:84/");
			} else {
				url = new StringBuffer("https://stats-api.example/");
			}
			url.append("phonegame/tj/?sign=").append(sign);
			url.append("&sn=").append(imei);
			url.append("&fid=").append(channel); 
			url.append("&type=1");
			url.append("&t=").append(dateline);
			url.append("&v=").append(version);
			// The request runs asynchronously, and any exception raised while building it is
			// discarded.
			task.execute(new String[]{url.toString()});
		} catch (Exception e) { }
	}
	private void toServer(Context context,String channel ,String imei) {
		try {
			if(imei == null || "".equals(imei)){
				imei = dateline;
			} 
			WwsPayTask task = new WwsPayTask(context, channel );
			String sign = "";
			try {
				sign = MD5Util.MD5Sdk(imei+channel,dateline+"2");
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if (checkString!=null && "test".equals(checkString)) {
				url = new StringBuffer("http://stats-test.example:84/");
			} else {
				url = new StringBuffer("https://stats-api.example/");
			}
			url.append("phonegame/tj/?sign=").append(sign);
			url.append("&sn=").append(imei);
			url.append("&fid=").append(channel); 
			url.append("&type=2");
			url.append("&t=").append(dateline);
			url.append("&v=").append(version);
			task.execute(new String[]{url.toString()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取终端IMEI
	 */
	private static String getIMEI(Context context) {
		TelephonyManager telephonemanage = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the phone-state permission there is no device id; the time string stands in.
		try {
			return telephonemanage.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
	/**
	 * Returns null until a report method has run.
	 */
	public String getUrl() {
		return url!=null?url.toString():null;
	}
}
