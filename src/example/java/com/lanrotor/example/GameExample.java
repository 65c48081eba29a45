/*
 * Runs the SDK once the way a game would, with settings taken from system properties or their
 * defaults. It sets a channel and creates the service, then prints the reports the stats server
 * captured. It then opens the login screen, answers its page as the given user, and prints the
 * result and the saved user. Last, it opens the pay screen and prints its address and any dialog
 * it shows. The SDK's tasks run inline, but their completions wait on the main looper, so the
 * looper is idled after each step that sends something.
 */
package com.lanrotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanrotor.sdk.TestSupport;
import com.lanrotor.sdk.WwsChannel;
import com.lanrotor.sdk.WwsLoginActivity;
import com.lanrotor.sdk.WwsPayActivity;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.service.WwsService;
import com.lanrotor.sdk.util.WwsSdkUtil;
import com.lanrotor.stubs.LoginPage;
import com.lanrotor.stubs.StatsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A game's use of the SDK, started under Robolectric with the stand-ins from stubs/ (README):
 * mvn test -Dtest=GameExample -Dchannel=... -DuserName=... -DuserData=...
 * Conscrypt is off: the reports go over HTTPS through the JDK, whose TLS fails to start with
 * Conscrypt as first provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameExample {

	@Test
	public void run() throws Exception {
		// A property falls back to its default only when it is unset, so -DuserName= gives an
		// empty name, and the pay step leaves that name out.
		String channel = System.getProperty("channel", "2001");
		String userName = System.getProperty("userName", "player1");
		String userData = System.getProperty("userData", "order 1");
		StatsServer stats = new StatsServer().proxyHere();
		// The host runs the SDK's background tasks where they start; their ends wait for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		WwsChannel.getWwsChannel(game).setChannel(game, channel);
		// Idling runs the reports' completions, which store the channel in preferences before the
		// service is created.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(WwsService.class).create();
		for (Object report : stats.getReports()) {
			System.out.println("report: " + report);
		}

		game.startActivityForResult(new Intent(game, WwsLoginActivity.class).putExtra("channel", channel)
				.putExtra("icon", android.R.drawable.sym_def_app_icon), 1);
		// Robolectric does not launch the started intent itself, so the login screen is built from
		// the intent the game just started.
		Activity login = Robolectric.buildActivity(WwsLoginActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		System.out.println("login address: " + shadowOf(TestSupport.webView(login)).getLastLoadedUrl());
		// Answers with state 0, the state the login tests treat as success; idling then delivers
		// the page's call so the screen can set its result.
		LoginPage.answer(TestSupport.webView(login), 0, userName);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("login result " + shadowOf(login).getResultCode() + ": "
				+ shadowOf(login).getResultIntent().getExtras());
		WwsProviderUserData user = WwsSdkUtil.getWwsSdkUtil(game).getWwsProviderUserData();
		System.out.println("saved user: " + user.getUserName() + ", " + user.getNickName() + ", id "
				+ user.getUserId() + ", sex " + user.getSex() + ", avatar " + user.getAvatar() + ", sid "
				+ user.getLogok());

		Intent pay = new Intent(game, WwsPayActivity.class).putExtra("userData", userData);
		// An empty name is not put in, so the pay intent then has no username extra at all.
		if (!userName.isEmpty()) {
			pay.putExtra("username", userName);
		}
		Activity payScreen = Robolectric.buildActivity(WwsPayActivity.class, pay).setup().get();
		System.out.println("pay address: " + shadowOf(TestSupport.webView(payScreen)).getLastLoadedUrl());
		// The result is null when the pay screen showed no dialog, hence the check below.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("pay dialog: " + shadowOf(dialog).getMessage());
		}
		stats.stop();
	}
}
