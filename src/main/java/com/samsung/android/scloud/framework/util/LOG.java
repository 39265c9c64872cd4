/*
 * Static wrappers over android.util.Log; each method passes tag and message on at one fixed
 * priority, and f and i both write at info.
 */
package com.samsung.android.scloud.framework.util;

import android.util.Log;

/**
 * Log facade over android.util.Log. f logs whatever the build type; log takes an
 * android.util.Log level, where 0 and other unknown levels log as info.
 */
public class LOG {

	public static void f(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void e(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void log(int level, String tag, String msg) {
		// Log.println is only given VERBOSE through ASSERT: level 3 (DEBUG) goes through at debug,
		// while 0 or 9 falls to Log.i.
		if (level >= Log.VERBOSE && level <= Log.ASSERT) {
			Log.println(level, tag, msg);
		} else {
			Log.i(tag, msg);
		}
	}
}
