/*
 * Drives the login screen. Each test resets the SDK singletons, builds the activity from an intent
 * and works on the WebView it finds in the window. Page calls go through LoginPage, which hands
 * JSON to the screen's bridge. Idling the main looper then lets the screen act on that JSON. The
 * tests pin down the load address and its sign, what a successful login returns and stores, how a
 * bad sign or an error state reloads the first address, the logo size, the back dialog, link
 * routing and the retry view after a failed page.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.lanrotor.sdk.data.WwsProviderTable;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.util.WwsSdkUtil;
import com.lanrotor.stubs.LoginPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WwsLoginActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	/**
	 * setup() runs create, start and resume, so the WebView has already loaded its first address
	 * when a test reads it.
	 */
	private WwsLoginActivity start(Intent intent) {
		return Robolectric.buildActivity(WwsLoginActivity.class, intent).setup().get();
	}

	private Intent login() {
		return new Intent(RuntimeEnvironment.getApplication(), WwsLoginActivity.class);
	}

	/**
	 * Parses the last address the WebView was asked to load, so that its query parameters can be
	 * read.
	 */
	private Uri loaded(WwsLoginActivity activity) {
		return Uri.parse(shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginAddressCarriesChannelTimeAndSign() throws Exception {
		WwsLoginActivity activity = start(login().putExtra("channel", "c42"));
		Uri loaded = loaded(activity);
		String time = loaded.getQueryParameter("time");
		String sn = loaded.getQueryParameter("sn");
		assertEquals("c42", loaded.getQueryParameter("fid"));
		assertEquals(10, time.length());
		// The sign is the MD5 hex of time, sn and the assets' v joined in that order; the channel
		// is not part of it.
		assertEquals(TestSupport.md5(time + sn + WwsReadXml.getXmlData(activity).getV()),
				loaded.getQueryParameter("sign"));
	}

	@Test
	public void loginReturnsTheUserAndSavesIt() throws Exception {
		WwsLoginActivity activity = start(login().putExtra("channel", "c42").putExtra("icon", 7));
		// answer returns the JSON it sent, which is kept so each returned field can be compared
		// with what the page supplied.
		JSONObject sent = new JSONObject(LoginPage.answer(TestSupport.webView(activity), 0, "player1"));
		idle();

		assertTrue(activity.isFinishing());
		// Success returns the result code R.id.WWS_SDK_Longin_RESOUT with stata "0". For this
		// answer, the nickname equals the user name and gender is "1".
		assertEquals(R.id.WWS_SDK_Longin_RESOUT, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("0", result.getStringExtra("stata"));
		assertEquals("player1", result.getStringExtra("userName"));
		assertEquals("player1", result.getStringExtra("nickName"));
		assertEquals(sent.getString("uid"), result.getStringExtra("uId"));
		assertEquals("1", result.getStringExtra("gender"));
		assertEquals(sent.getString("avatar"), result.getStringExtra("avatar"));
		assertEquals(sent.getString("time"), result.getStringExtra("time"));
		// serverData comes back as the nested object's JSON text rather than as separate extras.
		assertEquals(sent.getJSONObject("serverdata").toString(), result.getStringExtra("serverData"));
		assertEquals(sent.getString("serversign"), result.getStringExtra("serversign"));
		assertEquals(shadowOf(TestSupport.webView(activity)).getLastLoadedUrl(), result.getStringExtra("url"));

		String sid = sent.getString("sid");
		// The sid is stored in two places: under wws_log_sid in the WwsChannel preferences, and as
		// the value of the provider row keyed wws_login_ok, together with the user name.
		assertEquals(sid, activity.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE).getString("wws_log_sid", null));
		Cursor row = activity.getContentResolver().query(WwsProviderTable.CONTENT_URI, null,
				WwsProviderTable.KEY + "=?", new String[] { "wws_login_ok" }, null);
		assertTrue(row.moveToFirst());
		assertEquals(sid, row.getString(row.getColumnIndex(WwsProviderTable.VALUE)));
		assertEquals("player1", row.getString(row.getColumnIndex(WwsProviderTable.USERNAME)));
		row.close();
	}

	@Test
	public void theSavedUserReachesTheGameAndTheNextLogin() throws Exception {
		WwsLoginActivity activity = start(login());
		JSONObject sent = new JSONObject(LoginPage.answer(TestSupport.webView(activity), 0, "player2"));
		idle();

		// WwsSdkUtil reads back the saved user, with the sid as its logok.
		WwsProviderUserData user = WwsSdkUtil.getWwsSdkUtil(activity).getWwsProviderUserData();
		assertEquals("player2", user.getUserName());
		assertEquals("player2", user.getNickName());
		assertEquals(sent.getString("uid"), user.getUserId());
		assertEquals("1", user.getSex());
		assertEquals(sent.getString("avatar"), user.getAvatar());
		assertEquals(sent.getString("sid"), user.getLogok());
		// A second login screen started afterwards carries the saved sid in its address.
		assertEquals(sent.getString("sid"), loaded(start(login())).getQueryParameter("sid"));
	}

	@Test
	public void aWrongSignReturnsNothingAndReloads() throws Exception {
		WwsLoginActivity activity = start(login());
		WebView webView = TestSupport.webView(activity);
		String address = shadowOf(webView).getLastLoadedUrl();
		// The page is moved away first, so the final check proves that the screen reloaded its
		// first address and did not merely stay put.
		webView.loadUrl("https://login.example/?ac=reg");
		String json = LoginPage.userJson(0, "player3");
		// Only the sign field is replaced with "0" and the rest of the JSON stays as sent, so the
		// rejection comes from the sign alone.
		LoginPage.send(webView, "sendJson2Android", json.replaceAll("\"sign\":\"\\w+\"", "\"sign\":\"0\""));
		idle();

		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getResultIntent());
		assertEquals(address, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void eachErrorStateShowsItsMessageAndReloads() throws Exception {
		WwsLoginActivity activity = start(login());
		WebView webView = TestSupport.webView(activity);
		String address = shadowOf(webView).getLastLoadedUrl();
		// Each pair holds a state number the page can send and the toast text the screen must show
		// for it.
		Object[][] states = { { 27, "用户名或密码不正确" }, { 2, "用户名必须为5-17位数字或字母" },
				{ 3, "密码必须为6-17位" }, { 8, "两次密码不相同" }, { 4, "密码含有特殊字符" },
				{ 9, "此用户已存在" }, { 99, "配置文件受损" } };
		for (Object[] state : states) {
			// Each round moves the page away first, so that the reload back to the first address
			// can be seen.
			webView.loadUrl("https://login.example/?ac=reg");
			LoginPage.answer(webView, (Integer) state[0], "player4");
			idle();
			assertEquals(state[1], ShadowToast.getTextOfLatestToast());
			assertEquals(address, shadowOf(webView).getLastLoadedUrl());
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h360dp")
	public void aSquareScreenSizesTheLogoToItsSide() {
		WwsLoginActivity activity = start(login());
		ImageView logo = TestSupport.find(activity.getWindow().getDecorView(), ImageView.class);
		assertEquals(360, logo.getLayoutParams().width);
		assertEquals(120, logo.getLayoutParams().height);
	}

	@Test
	public void backAsksAndLeavingReturns789() {
		WwsLoginActivity activity = start(login());
		// onKeyDown returns true for back, so the key is consumed and the screen only asks,
		// staying open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出" + WwsReadXml.getXmlData(activity).getGameName() + "?",
				shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		// Confirming the dialog finishes the screen with the login result code and stata "789".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
		assertEquals(R.id.WWS_SDK_Longin_RESOUT, shadowOf(activity).getResultCode());
		assertEquals("789", shadowOf(activity).getResultIntent().getStringExtra("stata"));
	}

	@Test
	public void thePageOpensTheNoticeAndOtherHostsLeave() throws Exception {
		WwsLoginActivity activity = start(login().putExtra("icon", 7));
		WebView webView = TestSupport.webView(activity);
		// sendActivity opens WwsNoticeActivity with the given url and passes on the icon extra
		// from the login intent, here 7.
		LoginPage.send(webView, "sendActivity", "http://notice.example/n.html");
		Intent notice = shadowOf(activity).getNextStartedActivity();
		assertEquals(WwsNoticeActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("http://notice.example/n.html", notice.getStringExtra("url"));
		assertEquals(7, notice.getIntExtra("icon", 0));

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A link on the login host loads in the same WebView and starts nothing. Any other host is
		// handed to the system as ACTION_VIEW, and the WebView keeps its address.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://login.example/help"));
		assertEquals("https://login.example/help", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/x"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://other.example/x", view.getDataString());
		assertEquals("https://login.example/help", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aFailedPageShowsRetryWhichLoadsItAgain() {
		WwsLoginActivity activity = start(login());
		WebView webView = TestSupport.webView(activity);
		View root = activity.getWindow().getDecorView();
		Button retry = TestSupport.find(root, Button.class);
		// The retry button's parent is the error view, which stays GONE until a page fails.
		assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());

		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout",
				"https://login.example/failed");
		idle();
		assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
		// After the error, the WebView is out of the view tree, so find returns null.
		assertNull(TestSupport.webView(activity));

		// Two taps in a row must still leave the same WebView in the tree with the failed address
		// loaded.
		retry.performClick();
		retry.performClick();
		assertEquals(webView, TestSupport.webView(activity));
		assertEquals("https://login.example/failed", shadowOf(webView).getLastLoadedUrl());
	}
}
