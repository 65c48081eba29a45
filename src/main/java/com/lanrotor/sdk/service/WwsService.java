/*
 * Runs a one-time install check when the service is created. It compares the channel stored under
 * "wwschannel_1" in the "WwsChannel" preferences with the channel read from the bundled
 * wwsdata.xml asset. It reports an install through WwsChannel when no channel is stored or the two
 * differ.
 */
package com.lanrotor.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.lanrotor.sdk.WwsChannel;
import com.lanrotor.sdk.util.WwsPayUtil;

/**
 * SDK Service
 * 
 */
public class WwsService extends Service {

	/**
	 * Returning null means clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			preferences = getSharedPreferences("WwsChannel", Context.MODE_PRIVATE);
			String wwsChannel = preferences.getString("wwschannel_1", null);
			String channel = WwsPayUtil.readXML(getAssets().open("wwsdata.xml")).getChannel();
			if (wwsChannel == null || "".equals(wwsChannel)) {
				reportInstall(channel);		
			}else{
				if (wwsChannel.equals(channel)) {
					
				}else{
					reportInstall(channel);
				}
			}
		} catch (Exception e) {
			// A missing asset, or readXML returning null (so getChannel throws), ends up here and
			// is only printed, and no install is reported.
			e.printStackTrace();
		}
	}


	private void reportInstall(String channel) {
		WwsChannel.getWwsChannel(WwsService.this).setStatisticsInstall(WwsService.this, channel);
	}
}
