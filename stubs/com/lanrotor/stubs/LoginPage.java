/*
 * Stand-in for the sign-in service's login page, which can't be had here and which no WebView runs
 * under Robolectric. It answers the login screen the way the page's script does, through the
 * screen's JavaScript bridge "wwslogin": with the JSON the service sends for a user, signed last
 * with the MD5 hex of the JSON text before ,"sign" closed with "}".
 */
package com.lanrotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginPage {

	/** The service's users: name to uid, a new uid for each new name. */
	private static final Map<String, Integer> users = new ConcurrentHashMap<String, Integer>();

	/** Answers the screen with the service's JSON for userName and state; returns the JSON. */
	public static String answer(WebView webView, int state, String userName) throws Exception {
		String json = userJson(state, userName);
		send(webView, "sendJson2Android", json);
		return json;
	}

	/** The JSON the service sends for userName with state (0 a login, else an error). */
	public static String userJson(int state, String userName) throws Exception {
		int uid = users.computeIfAbsent(userName, name -> 10001 + users.size());
		String sid = UUID.randomUUID().toString().replace("-", "");
		JSONObject body = new JSONObject().put("state", state).put("uid", uid)
				.put("username", userName).put("nickname", userName).put("gender", "1")
				.put("avatar", "avatar/" + uid + ".png")
				.put("time", System.currentTimeMillis() / 1000).put("sid", sid)
				.put("serverdata", new JSONObject().put("serverid", 1).put("uid", uid))
				.put("serversign", md5(uid + sid));
		String text = body.toString();
		return text.substring(0, text.length() - 1) + ",\"sign\":\"" + md5(text) + "\"}";
	}

	/** Calls a method of the screen's "wwslogin" bridge, as the page's script does. */
	public static void send(WebView webView, String method, String argument) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("wwslogin");
		Method call = bridge.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(bridge, argument);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
