/*
 * Exposes two static String functions implemented in the native wwslogin library.
 */
package com.lanrotor.sdk.so;

public class WwsLoginMd5 {

	static {
		System.loadLibrary("wwslogin");
	}
	public static native String getLogin(String s);
	public static native String sendLogin(String s);
}
