/*
 * Static wrappers around android.util.Log, one per level, each call guarded by the same constant
 * flag; while that flag is false no message reaches Logcat.
 */
package com.dalmevio.maller.utils;

import android.util.Log;

/**
 * Logger
 *
 * Class for logging into ADB Logcat
 */
public class Logger {
	/**
	 * A compile-time constant, so the guarded Log calls can be dropped by the compiler; setting it
	 * to true enables all levels at once.
	 */
	private static final boolean isDebug = false;

	public static void v(String TAG, String message) {
		if (isDebug)
			Log.v(TAG, message);
	}

	public static void i(String TAG, String message) {
		if (isDebug)
			Log.i(TAG, message);
	}

	public static void w(String TAG, String message) {
		if (isDebug)
			Log.w(TAG, message);
	}

	public static void d(String TAG, String message) {
		if (isDebug)
			Log.d(TAG, message);
	}

	public static void e(String TAG, String message) {
		if (isDebug)
			Log.e(TAG, message);
	}

	/**
	 * Logs the exception's full stack trace as a single error-level message.
	 */
	public static void e(String TAG, Exception e) {
		if (isDebug)
			Log.e(TAG, Log.getStackTraceString(e));
	}
}
