package com.lanrotor.sdk.task;

import android.content.Context;

import com.lanrotor.sdk.constant.WwsConstant;

/**
 * Sends the install report (type=1), and stores its channel under WWS_CHANNEL_INSTALL.
 */
public class WwsPayIntallTask extends WwsPayTask {

	public WwsPayIntallTask(Context context, String channel) {
		super(context, channel);
	}

	/**
	 * Only the key differs; the request and the store-on-200 rule come from WwsPayTask.
	 */
	@Override
	protected String getChannelKey() {
		return WwsConstant.WWS_CHANNEL_INSTALL;
	}
}
