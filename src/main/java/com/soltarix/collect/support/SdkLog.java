/*
 * Logs messages under one Android log tag at info, debug or error level, each gated by the enabled
 * flag, which starts true and nothing here changes.
 */
package com.soltarix.collect.support;

import android.util.Log;

public final class SdkLog {

	private static final String TAG = "AppgameCollectSDK";
	private static boolean enabled = true;

	private static void logInfo(String msg) {
		if (enabled) {
			Log.i(TAG, msg);
		}
	}

	public static void logDebug(String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

	public static void logError(String msg) {
		if (enabled) {
			Log.e(TAG, msg);
		}
	}
}
