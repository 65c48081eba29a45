package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanrotor.sdk.data.WwsReadXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WwsLoginActivityTest {

	private WwsLoginActivity start(Intent intent) {
		return Robolectric.buildActivity(WwsLoginActivity.class, intent).setup().get();
	}

	private Intent login() {
		return new Intent(RuntimeEnvironment.getApplication(), WwsLoginActivity.class);
	}

	@Test
	public void loginAddressCarriesChannelTimeAndSign() throws Exception {
		WwsLoginActivity activity = start(login().putExtra("channel", "c42"));
		Uri loaded = Uri.parse(shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
		String time = loaded.getQueryParameter("time");
		String sn = loaded.getQueryParameter("sn");
		assertEquals("c42", loaded.getQueryParameter("fid"));
		assertEquals(10, time.length());
		assertEquals(TestSupport.md5(time + sn + WwsReadXml.getXmlData(activity).getV()),
				loaded.getQueryParameter("sign"));
	}
}
