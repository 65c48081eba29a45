package com.lanrotor.sdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanrotor.sdk.constant.WwsConstant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the channel report (type=2) off the main thread. Once the stats server answers 200, the
 * channel is stored in the "WwsChannel" preferences, so WwsChannel does not report it again; a
 * failed report stores nothing.
 */
public class WwsPayTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private String channel;

	public WwsPayTask(Context context, String channel) {
		this.context = context;
		this.channel = channel;
	}

	/**
	 * The key the reported channel is stored under.
	 */
	protected String getChannelKey() {
		return WwsConstant.WWS_CHANNEL_ACTIVATE;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// params[0] is the whole report address; execute() needs at least one argument.
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestMethod("GET");
			// 10000 ms, that is 10 s, to connect.
			connection.setConnectTimeout(10000);
			int code = connection.getResponseCode();
			connection.disconnect();
			// Any status but 200, such as 500, counts as failed: nothing is stored, so the same
			// report is sent again next time.
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			// A network error also ends as false rather than propagating.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean reported) {
		if (reported) {
			// commit writes before returning, so a later setChannel already finds the key.
			context.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE).edit()
					.putString(getChannelKey(), channel).commit();
		}
	}
}
