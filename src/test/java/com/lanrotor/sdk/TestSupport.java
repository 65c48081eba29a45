package com.lanrotor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanrotor.sdk.util.WwsSdkUtil;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * What the tests share: the digest they check signs against, the screen's WebView and its retry,
 * and a fresh start for the SDK's singletons, which outlive one test's application.
 */
public class TestSupport {

	/**
	 * The field names must match the static fields of WwsChannel and WwsSdkUtil; clearing them
	 * makes the next call build instances on the current test's application.
	 */
	public static void resetSingletons() throws Exception {
		for (Field field : new Field[] { WwsChannel.class.getDeclaredField("wwsChannel"),
				WwsSdkUtil.class.getDeclaredField("wwsSdkUtil") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger drops leading zero bytes, so %032x pads back to all 32 hex digits: a digest
		// starting 0x0f prints as "0f…", not "f…".
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static WebView webView(Activity activity) {
		// Null while the screen shows no WebView, as after a failed page.
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	/** Fails the screen's page, then taps the retry button twice, as an impatient user does. */
	public static void failAndRetryTwice(Activity activity, String failingUrl) {
		WebView webView = webView(activity);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout",
				failingUrl);
		// The retry view is shown only once the error is handled on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The first Button in the tree is taken as the retry button.
		Button retry = find(activity.getWindow().getDecorView(), Button.class);
		retry.performClick();
		retry.performClick();
	}

	/** The first view of that type in the tree under view. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, the view itself before its children, children in index order; null when
		// nothing matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
