/*
 * Checks the channel and install reports. Each test resets the SDK singletons, captures requests
 * through StatsServer and runs the report tasks inline. It then reads the captured addresses back
 * as URIs and checks their query parameters and sign. Preferences are read only after idling the
 * main looper, because the tasks store the channel in their completions there. The tests fix these
 * rules: a new channel sends a type 2 and then a type 1 report; a channel already stored sends
 * none; an empty channel falls back to the assets channel; and a refused report stores nothing, so
 * it is sent again.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.service.WwsService;
import com.lanrotor.stubs.StatsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The reports go over HTTPS through the JDK, whose TLS fails to start with Conscrypt as first provider.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WwsChannelTest {

	private StatsServer stats;
	private Application game;
	private String assetChannel;

	@Before
	public void setUp() throws Exception {
		// Without the reset, a WwsChannel left from an earlier test would keep that test's
		// application and state.
		TestSupport.resetSingletons();
		stats = new StatsServer().proxyHere();
		// The reports run where execute() is called; their answers wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		game = RuntimeEnvironment.getApplication();
		assetChannel = WwsReadXml.getXmlData(game).getChannel();
	}

	@After
	public void tearDown() {
		stats.stop();
	}

	private Uri report(int index) {
		return Uri.parse(stats.getReports().get(index).toString());
	}

	/**
	 * Idles first so that pending completions have written their keys; reading before that would
	 * show the preferences as they were before the reports.
	 */
	private SharedPreferences stored() {
		shadowOf(Looper.getMainLooper()).idle();
		return game.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE);
	}

	private void assertReport(int index, String type, String channel) throws Exception {
		Uri report = report(index);
		String sn = report.getQueryParameter("sn");
		String t = report.getQueryParameter("t");
		assertEquals("https", report.getScheme());
		assertEquals("stats-api.example", report.getHost());
		assertEquals(type, report.getQueryParameter("type"));
		assertEquals(channel, report.getQueryParameter("fid"));
		assertEquals(WwsReadXml.getXmlData(game).getV(), report.getQueryParameter("v"));
		// The sign is the MD5 hex of sn, channel, t and type joined in that order. For example,
		// the first report of setChannel(game, "c7") must be signed md5(sn + "c7" + t + "2").
		assertEquals(TestSupport.md5(sn + channel + t + type), report.getQueryParameter("sign"));
	}

	@Test
	public void setChannelReportsOnceAndStoresTheChannel() throws Exception {
		WwsChannel wwsChannel = WwsChannel.getWwsChannel(game);
		wwsChannel.setChannel(game, "c7");
		// One call with a new channel sends two reports, type 2 first and type 1 second, and
		// getUrl keeps the address of the second.
		assertEquals(2, stats.getReports().size());
		assertReport(0, "2", "c7");
		assertReport(1, "1", "c7");
		assertEquals(report(1).toString(), wwsChannel.getUrl());
		assertEquals("c7", stored().getString("wwschannel", null));
		assertEquals("c7", stored().getString("wwschannel_1", null));

		// Repeating c7 sends nothing, because both keys already hold it. A different channel sends
		// both reports again, so 2 + 2 = 4.
		wwsChannel.setChannel(game, "c7");
		assertEquals(2, stats.getReports().size());
		wwsChannel.setChannel(game, "c8");
		assertEquals(4, stats.getReports().size());
		assertReport(2, "2", "c8");
	}

	@Test
	public void noChannelTakesTheAssets() throws Exception {
		WwsChannel.getWwsChannel(game).setChannel(game, "");
		assertReport(0, "2", assetChannel);
		assertReport(1, "1", assetChannel);
	}

	@Test
	public void setStatisticsInstallSendsOneInstallReport() throws Exception {
		WwsChannel.getWwsChannel(game).setStatisticsInstall(game, "c9");
		assertEquals(1, stats.getReports().size());
		assertReport(0, "1", "c9");
	}

	@Test
	public void serviceReportsTheInstallUntilTheAssetsChannelIsStored() throws Exception {
		Robolectric.buildService(WwsService.class).create();
		assertEquals(1, stats.getReports().size());
		assertReport(0, "1", assetChannel);
		assertEquals(assetChannel, stored().getString("wwschannel_1", null));

		Robolectric.buildService(WwsService.class).create();
		assertEquals(1, stats.getReports().size());
	}

	@Test
	public void withoutThePhoneStatePermissionTheTimeIsTheSerial() throws Exception {
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		WwsChannel.getWwsChannel(game).setChannel(game, "c7");
		assertReport(0, "2", "c7");
		// Without the permission, the two parameters carry the same value.
		assertEquals(report(0).getQueryParameter("t"), report(0).getQueryParameter("sn"));
	}

	@Test
	public void aRefusedReportStoresNothingAndIsSentAgain() throws Exception {
		// With status 500, the completions skip storing, so both keys stay null and the same
		// channel is reported again, giving 2 + 2 = 4 reports.
		stats.setStatus(500);
		WwsChannel.getWwsChannel(game).setChannel(game, "c7");
		assertNull(stored().getString("wwschannel", null));
		assertNull(stored().getString("wwschannel_1", null));
		WwsChannel.getWwsChannel(game).setChannel(game, "c7");
		assertEquals(4, stats.getReports().size());
	}
}
