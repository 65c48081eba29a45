/*
 * Declares two static native methods backed by the "channel" library, which is loaded once when
 * the class initialises.
 */
package com.lanrotor.android.util;

public class MD5Util {
	static{
        try {
            System.loadLibrary("channel");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	public static native String Md5(String str);
	public static native String MD5Sdk(String key,String str);
}
