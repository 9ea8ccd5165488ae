/*
 * Sends debug and error lines to the Android log under one tag, filtered by a global switch and a
 * bitmask of enabled categories. A message is written only when enableLog is true and its LogType
 * bit is set in the mask. Each line is prefixed with the calling thread's id.
 */
package com.lanretro.CommonObjects;

import android.util.Log;

import java.util.Vector;

public class LogHandler {
	
	public static boolean enableLog;
	public static String LOG_TAG = "Tester-LOG";
	private static int LOG_TO_DISPLAY = LogType.NO_LOG;

	public static int getLOG_TO_DISPLAY() {
		return LOG_TO_DISPLAY;
	}
	
	/**
	 * ORs each category into the mask and never clears bits. A category enabled once therefore
	 * stays enabled for the rest of the process.
	 */
	public static void setTypeOfLogToDisplay(Vector<Integer> logType){
		for(int i=0; i<logType.size(); i++)
			LogHandler.LOG_TO_DISPLAY |= logType.elementAt(i);
	}
	
	public static void log(String text, int logType){
		log(text, logType, false );
	}
	public static void log(String text, int logType, boolean error){
		long threadID;
		if(LogHandler.enableLog){
			// With a mask of COMMON|NETWORK (3), a DOCUMENT message (4) gives 3&4=0 and is
			// dropped. A NO_LOG (0) message is never written.
			if((LOG_TO_DISPLAY & logType) > 0){
				threadID = Thread.currentThread().getId();
				if(error)
					Log.e(LogHandler.LOG_TAG, " "+threadID + " - " + text);
				else	
					Log.d(LogHandler.LOG_TAG, " "+threadID + " - " + text);
			}
		}
	}//logs
	
	public static void log(String text, int logType, Throwable e){
		long threadID;
		if(LogHandler.enableLog){
			if((LOG_TO_DISPLAY & logType) > 0){
				threadID = Thread.currentThread().getId();
	            Log.e(LogHandler.LOG_TAG, " "+threadID + " - " + text, e);
			}
		}
	}//logs

}
