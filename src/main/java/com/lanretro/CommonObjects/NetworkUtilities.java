/*
 * Checks network connectivity and decides whether a cached file in the app's files directory is
 * stale enough to download again. Both freshness checks compare the file's last-modified time with
 * a lifetime in minutes or with a timestamp, and both default to reloading. Results and failures
 * are logged under the NETWORK category.
 */
package com.lanretro.CommonObjects;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

public class NetworkUtilities {
	
	public static final String SESSION_COOKIES = "SessionCookies";
	public static final String COOKIE = "cookie";
	public static final String GOT_SESSION_COOKIES = "got_session_cookie";
	public static final int DEFAULT_TIME_TO_LIVE = 60;
	

	/**
	 * Returns false when there is no connectivity service, no active network or an exception.
	 * Otherwise it returns whether the active network is connected or connecting.
	 */
	public static boolean isOnline(Context ctx) {
		boolean out = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conn != null && conn.getActiveNetworkInfo() != null)
				out = conn.getActiveNetworkInfo().isConnectedOrConnecting();
		}catch (Exception e) {
			LogHandler.log("NetworkUtilities.isOnline", LogType.NETWORK,e);
		}
		LogHandler.log("NetworkUtilities.isOnline:"+out, LogType.NETWORK);
		return out;
	}//isOnline

	
	/**
	 * waitIn is a lifetime in minutes. With "5", the file at <filesDir>/fName counts as fresh for
	 * 300000 ms after its last modification, and after that it must be reloaded. A missing file
	 * always needs loading.
	 */
	public static boolean needToLoad(Context ctx, String fName, String waitIn){
		boolean isNeeded = true;
		try {
			long waitDeadTimeMill = 0;
			try {
				// A null waitIn becomes the text "null", which fails to parse. The lifetime then
				// stays 0, so an existing file is treated as already expired.
				waitIn = String.valueOf(waitIn);
				waitDeadTimeMill = Long.valueOf(waitIn);
				waitDeadTimeMill *= 1000*60;//from minutes to milliseconds
			}catch (Throwable tr) {
				LogHandler.log("Network.needToLoad", LogType.NETWORK,tr);
			}
			File fPath = ctx.getFilesDir();
			String path = fPath.getAbsolutePath()+"/"+fName;
			File pgMenu = new File(path);
			if(pgMenu.exists()){
				long lastTimeToBeModify = pgMenu.lastModified() + waitDeadTimeMill;
				if(lastTimeToBeModify > System.currentTimeMillis()){
					isNeeded = false;
				}
			}
		}catch (Exception e) {
			LogHandler.log("Network.needToLoad", LogType.NETWORK,e);
		}
		LogHandler.log("Network.needToLoad: "+fName+" "+isNeeded, LogType.NETWORK);
		return isNeeded;
	}

	/**
	 * Reads context, localFolder, fileName, timeToLive (Integer minutes) and timeStamp (Long ms)
	 * from the properties. The result is true when fileName is absent, the file is missing, or any
	 * failure occurs, for example a property of the wrong type causing a cast failure.
	 */
	public static boolean needToLoad(ConnectionProperties connectionProperty){
		boolean isNeeded = true;
		final String logHeader = "Network.needToLoad";
		try {
			Context ctx = (Context)connectionProperty.getProperty("context");
			File fPath = ctx.getFilesDir();
			String path = fPath.getAbsolutePath();
			if(connectionProperty.getProperty("localFolder") != null){
				path = path+"/"+connectionProperty.getProperty("localFolder");
			}
			if(connectionProperty.getProperty("fileName") != null){
				path = path+"/"+connectionProperty.getProperty("fileName");
				File pgMenu = new File(path);
				if(pgMenu.exists()){
					Integer waitDeadTimeInt;
					Long waitDeadTimeLong;
					waitDeadTimeInt = (Integer)connectionProperty.getProperty("timeToLive");
					waitDeadTimeLong = (Long)connectionProperty.getProperty("timeStamp");
					// When neither setting is given, the lifetime defaults to 60 minutes.
					if(waitDeadTimeInt == null && waitDeadTimeLong == null){
						waitDeadTimeInt = DEFAULT_TIME_TO_LIVE;
					}
					long modifiedFileTime = pgMenu.lastModified();
					// check first Time stamp
					if(waitDeadTimeLong != null){
						modifiedFileTime += 1000;//added one second to check if it is more recent
						if(waitDeadTimeLong>modifiedFileTime){
							isNeeded = true;
						}else{
							isNeeded = false;
						}	
					}else if(waitDeadTimeInt != null){
						modifiedFileTime += waitDeadTimeInt*1000*60;//from minutes to milliseconds
						if(modifiedFileTime>System.currentTimeMillis()){
							isNeeded = false;
						}else{
							isNeeded = true;
						}	
					}else{
						isNeeded = true;
					}
				}
			}
		}catch (Throwable tr) {
			LogHandler.log(logHeader, LogType.NETWORK,tr);
			isNeeded = true;
		}
		return isNeeded;
	}//needToLoad
	
}
