/*
 * Provides one shared helper instance for several tasks: a device identifier, a seconds timestamp,
 * the "WwsChannel" preferences, the screen width, a same-site URL check, and the logged-in user
 * built from provider records. When telephony gives no device id, getIMEI falls back to an id
 * stored in those same preferences, creating and saving a timestamp id the first time. The
 * instance keeps the Context it was first created with, and getWwsProviderUserData uses that
 * Context for its DAO lookup.
 */
package com.lanrotor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderUserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common tools
 * 
 */
public class WwsSdkUtil {

	private Context context;
	private static WwsSdkUtil wwsSdkUtil;
	private String imei;
	private SharedPreferences preferences;

	public static ThreadLocal<Map<String, Object>> threadLocalMaps = new ThreadLocal<Map<String, Object>>();
	public static Map<String, Object> wwsMap = new HashMap<String, Object>();
	
	private long time;
	private String timestamp;
	

	private WwsSdkUtil(Context context) {
		this.context = context;
	}

	/**
	 * Instantiatiation WwsSdkUtil.
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static WwsSdkUtil getWwsSdkUtil(Context context) {
		// Only the first caller's context is stored; contexts passed on later calls are ignored
		// here.
		if (wwsSdkUtil == null) {
			wwsSdkUtil = new WwsSdkUtil(context);
		}
		return wwsSdkUtil;
	}

	/**
	 * Get unique identifier device
	 * 
	 * @param context
	 * @return
	 */
	public String getIMEI(Context context) {
		TelephonyManager telephonemanage = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imei = telephonemanage.getDeviceId();
		} catch (SecurityException e) {
			// Without the phone-state permission there is no device id either.
			imei = null;
		}
		// An empty device id is treated like a missing one and falls back to the saved "wwsImei"
		// value.
		if (imei == null || "".equals(imei)) {
			preferences = getWwsSharedPreferences(context);
			imei = preferences.getString("wwsImei", null);
			if (imei == null || "".equals(imei)) {
				// Saves a seconds timestamp as the id, so later calls return the same value until
				// the preferences are cleared.
				imei = getTimestamp();
				preferences.edit().putString("wwsImei", imei).commit();
			}
			return imei;
		} else {
			return imei;
		}
	}

	/**
	 * Get timestamp.
	 * @return
	 */
	public String getTimestamp() {
		time = System.currentTimeMillis();
		timestamp = String.valueOf(time);
		// Trims milliseconds to seconds: for example, 1700000000123 becomes 1700000000. A value
		// shorter than 10 digits is returned unchanged.
		if (timestamp.length() >= 10) {
			timestamp = timestamp.substring(0, 10);
		}
		return timestamp;
	}

	/**
	 * Open SharedPreferences of the current application.
	 * 
	 * @param context
	 * @return
	 */
	public SharedPreferences getWwsSharedPreferences(Context context) {
		preferences = context.getSharedPreferences("WwsChannel",
				Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Get window's width
	 * 
	 * @param context
	 * @return
	 */
	public int getWindowWidth(Context context) {
		WindowManager wmManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Gets the default display's width in pixels through the application context's window
		// manager.
		return wmManager.getDefaultDisplay().getWidth();
	}
	
	/**
	 * Whether pageUrl has siteUrl's scheme and host; port, path and query are not compared.
	 */
	public static boolean isSameSite(String siteUrl, String pageUrl) {
		// A null for either URL gives false.
		if (siteUrl == null || pageUrl == null) {
			return false;
		}
		Uri site = Uri.parse(siteUrl);
		Uri page = Uri.parse(pageUrl);
		return site.getScheme() != null && site.getScheme().equalsIgnoreCase(page.getScheme())
				&& site.getHost() != null && site.getHost().equalsIgnoreCase(page.getHost());
	}

	/**
	 * Initialization proving information user data.
	 * @return
	 */
	public WwsProviderUserData getWwsProviderUserData(){
		// When no record matches, the method returns this empty object, not null.
		WwsProviderUserData wwsProviderUserData=new WwsProviderUserData();
		
		ProviderDataDao providerDataDao=new ProviderDataDao();
		List<WwsProviderData> providerDataslist=providerDataDao.getWwsSdkProviderData(context);
		if(providerDataslist==null||providerDataslist.size()==0){
			
		}else{
			// Each record keyed "wws_login_ok" overwrites all six fields, so if there are
			// duplicates, the last one in the list wins.
			for (WwsProviderData wwsProviderData : providerDataslist) {
				if(wwsProviderData.getKey()!=null&&wwsProviderData.getKey().equals("wws_login_ok")){
					wwsProviderUserData.setLogok(wwsProviderData.getValue());
					wwsProviderUserData.setNickName(wwsProviderData.getNickeName());
					wwsProviderUserData.setUserId(wwsProviderData.getUserID());
					wwsProviderUserData.setSex(wwsProviderData.getUserSex());
					wwsProviderUserData.setUserName(wwsProviderData.getUserName());
					wwsProviderUserData.setAvatar(wwsProviderData.getAvatar());
				}
			}
		}
		return wwsProviderUserData;
	}
}
