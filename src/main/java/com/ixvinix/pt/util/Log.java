/*
 * Each d and e overload passes its tag, message and optional Throwable unchanged to the matching
 * android.util.Log call, adding no formatting or level check.
 */
package com.ixvinix.pt.util;

/**
 * The SDK's logger; hands every message on to {@link android.util.Log}.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
