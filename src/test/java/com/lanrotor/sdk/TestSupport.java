package com.lanrotor.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrotor.sdk.util.WwsSdkUtil;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * What the tests share: the digest they check signs against, the screen's WebView, and a fresh
 * start for the SDK's singletons, which outlive one test's application.
 */
public class TestSupport {

	public static void resetSingletons() throws Exception {
		for (Field field : new Field[] { WwsChannel.class.getDeclaredField("wwsChannel"),
				WwsSdkUtil.class.getDeclaredField("wwsSdkUtil") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView());
	}

	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
