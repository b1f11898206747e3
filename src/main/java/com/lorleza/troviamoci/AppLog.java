/*
 * Sends messages to the Android log at debug level, under the caller's tag.
 */
package com.lorleza.troviamoci;

import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class AppLog {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
