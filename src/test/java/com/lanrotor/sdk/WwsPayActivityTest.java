/*
 * Drives the payment screen under Robolectric, one test per behaviour: the address loaded into the
 * WebView and how the query values are built and encoded, the close button's result and its size,
 * reloading after a failed page, refusing missing or over-long extras, and Back moving within the
 * page. Each test starts the activity through start(), which runs the whole lifecycle with the
 * intent from pay().
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WwsPayActivityTest {

	private WwsPayActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the WebView has loaded
		// its address before get() returns.
		return Robolectric.buildActivity(WwsPayActivity.class, intent).setup().get();
	}

	private Intent pay() {
		return new Intent(RuntimeEnvironment.getApplication(), WwsPayActivity.class);
	}

	@Test
	public void payLoadsItsAddressAndCloseReturns() {
		WwsPayActivity activity = start(pay().putExtra("username", "player1").putExtra("userData", "order 7\n x"));
		String address = shadowOf(TestSupport.webView(activity)).getLastLoadedUrl();
		// The whitespace in "order 7\n x" (space, newline, space) is dropped, giving
		// userdata=order7x; serverid=1 comes from the activity, not the intent.
		assertEquals("https://pay.gamesite.example/?serverid=1&username=player1&userdata=order7x", address);

		activity.findViewById(2131047024).performClick();
		assertTrue(activity.isFinishing());
		// The result intent carries the user name and the very address that was loaded.
		assertEquals(WwsPayActivity.WWS_SDK_PAY_RESOUT, shadowOf(activity).getResultCode());
		assertEquals("player1", shadowOf(activity).getResultIntent().getStringExtra("userName"));
		assertEquals(address, shadowOf(activity).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void reservedAndChineseCharactersStayInTheirValues() {
		WwsPayActivity activity = start(pay().putExtra("username", "玩家&1").putExtra("userData", "a=1&b=2"));
		Uri address = Uri.parse(shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
		assertEquals("玩家&1", address.getQueryParameter("username"));
		assertEquals("a=1&b=2", address.getQueryParameter("userdata"));
		// A null here shows the "&" inside userData was encoded, not split into a parameter of its
		// own.
		assertNull(address.getQueryParameter("b"));
	}

	@Test
	@Config(qualifiers = "w360dp-h360dp")
	public void aSquareScreenStillSizesTheCloseButton() {
		WwsPayActivity activity = start(pay().putExtra("username", "player1"));
		// 360 * 52 / 960 is 18720 / 960, which integer division cuts to 19.
		assertEquals(360 * 52 / 960, activity.findViewById(2131047024).getLayoutParams().width);
	}

	@Test
	public void retryTappedTwiceReloadsTheFailedPage() {
		WwsPayActivity activity = start(pay().putExtra("username", "player1"));
		WebView webView = TestSupport.webView(activity);
		TestSupport.failAndRetryTwice(activity, "https://pay.gamesite.example/failed");
		// The retry reuses the same WebView rather than building a new one.
		assertEquals(webView, TestSupport.webView(activity));
		assertEquals("https://pay.gamesite.example/failed", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void missingOrLongParametersAreRefused() {
		// With no extras the activity shows a dialog and stays open until it is answered.
		WwsPayActivity activity = start(pay());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("参数不齐全", shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the click run before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// 101 characters is one over the limit named in the expected message.
		start(pay().putExtra("username", "player1").putExtra("userData", new String(new char[101]).replace('\0', 'a')));
		assertEquals("userData最大长度为100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backGoesBackInThePage() {
		WwsPayActivity activity = start(pay().putExtra("username", "player1"));
		WebView webView = TestSupport.webView(activity);
		shadowOf(webView).setCanGoBack(true);
		// onKeyDown returns true because the key was used for goBack, so the activity is not
		// finished.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}
}
