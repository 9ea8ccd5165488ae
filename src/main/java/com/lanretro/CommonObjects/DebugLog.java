/*
 * A static logger whose overloads all pass into the four-argument log, using LOG_TAG as the tag
 * and no throwable where these are omitted. Nothing is written unless DEBUG_ON is true.
 */
package com.lanretro.CommonObjects;

import android.util.Log;

/**
 * @deprecated
 * 
 *
 */
@Deprecated
public class DebugLog {

	public static boolean DEBUG_ON = false;
	public static String LOG_TAG = "CommonObject";

	public static void log(String msg) {
		log(LOG_TAG, msg, false, null);
	}

	public static void log(String msg, boolean isError) {
		log(LOG_TAG, msg, isError, null);
	}

	public static void log(String msg, Throwable tr) {
		log(LOG_TAG, msg, true, tr);
	}

	public static void log(String msg, boolean isError, Throwable tr) {
		log(LOG_TAG, msg, true, tr);
	}

	public static void log(String argLogTag, String msg) {
		log(argLogTag, msg, false, null);
	}

	public static void log(String argLogTag, String msg, boolean isError) {
		log(argLogTag, msg, isError, null);
	}

	public static void log(String argLogTag, String msg, Throwable tr) {
		log(argLogTag, msg, true, tr);
	}

	/**
	 * With a throwable, Log.e is called with its stack trace. Otherwise isError chooses between
	 * Log.e and Log.d. Each message is prefixed with the calling thread's id, e.g. " 12 - text".
	 */
	public static void log(String argLogTag, String msg, boolean isError, Throwable tr) {
		if (DEBUG_ON) {
			long threadId = (Thread.currentThread()).getId();
			if (tr != null) {
				Log.e(argLogTag, " " + threadId + " - " + msg, tr);
			} else if (isError) {
				Log.e(argLogTag, " " + threadId + " - " + msg);
			} else {
				Log.d(argLogTag, " " + threadId + " - " + msg);
			}
		}

	}

}
