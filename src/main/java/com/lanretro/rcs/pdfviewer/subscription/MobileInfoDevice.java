/*
 * Static helpers that read device build fields, the app version and string resources holding
 * configuration and statistics addresses. Methods that read resources or package data catch any
 * failure and log it. They then return null, except getApplicationVersion, which returns "Not
 * found".
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;
import android.os.Build;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.viewer.R;

public class MobileInfoDevice {
	 
	/**
	 * Option codes: 0 and 1 select getNielsenInfo results, and 2 to 6 select getGenericInfoDevice
	 * fields. Any other code makes either method return null.
	 */
	public final static int RETURN_PAGESTATS = 0;
	public final static int RETURN_URLSTATS = 1;
	/**
	 * Static and mutable, so it is shared by every caller. While it is null or empty, the
	 * RETURN_PAGESTATS option yields null.
	 */
	public static String NielsenDomain = null;
	public static String ApplicationID = null;
	 
	 /*DEVICE INFO*/
	 public final static int DEVICE_PRODUCT = 2;
	 public final static int DEVICE_MANUFACTURER = 3;
	 public final static int DEVICE_VERSION_RELEASE = 4;
	 public final static int DEVICE_MODEL = 5;
	 public final static int DEVICE_FINGERPRINT = 6;
	 /*DEVICE INFO*/
	 
	 
	public static String getGenericInfoDevice(int opt){
		String ret = null;
		// Only the version case changes its value: release 10 becomes Android-10. Unknown codes
		// match no case and return null.
		switch (opt){
			case DEVICE_MODEL:
				ret = Build.MODEL;
				break;
			case DEVICE_PRODUCT:
				ret = Build.PRODUCT;
				break;
			case DEVICE_MANUFACTURER:
				ret = Build.MANUFACTURER;
				break;
			case DEVICE_VERSION_RELEASE:
				ret = "Android-" + Build.VERSION.RELEASE;
				break;
			case DEVICE_FINGERPRINT:
				ret = Build.FINGERPRINT;
				break;
		}
		return ret;
	}
	
	public static String getNielsenInfo(int option, Activity clientActivity){
	 	 String ret = null;
	 	 switch(option){
			case RETURN_PAGESTATS:
				 try {
					 if (NielsenDomain != null && NielsenDomain.length() > 0) {
						// The colon after the scheme is percent-encoded as %3A, and the pageStats
						// string resource is appended after the domain.
						String infoUrl = "http%3A//" + NielsenDomain;
						infoUrl += clientActivity.getString(R.string.pageStats);
						ret = infoUrl;
					 }
				 }
		 	 	 catch (Throwable tr) {
		 	 		LogHandler.log("MobilePayClient-getNielsenInfo: RETURN_PAGESTATS", 16, tr);
		 	 	 }
				 break;
			case RETURN_URLSTATS:
				try {
					ret = clientActivity.getString(R.string.stats);
				}
	 	 	 	catch (Throwable tr) {
	 	 	 		LogHandler.log("MobilePayClient-getNielsenInfo: RETURN_URLSTATS", 16, tr);
	 	 	 	}
				break;
	 	 }
		return ret;
	}
		
	 public static String getSubscriptionChannel(Activity clientActivity) {
	 	String channel = null;
	 	try {
	 		channel = clientActivity.getString(R.string.channel);
	 	}
	 	catch (Throwable tr) {
	 		LogHandler.log("MobilePayClient-getMobilePayClientDomain", 16, tr);
	 	}
	 	return channel;
	}
	 
	 public static String getConfigurationDomain(Activity clientActivity) {
	 	String root = null;
	 	try {
	 		//la url sotto forma di stringa contenente il path fino al tag di configurazione
	 		String domain = clientActivity.getString(R.string.getConfigPath);
	 		if (domain != null && domain.length() > 0) {
	 			//estraggo la stringa relativa al dominio fino allo slash "/" successivo
	 			String temp = domain.substring(domain.indexOf("//") + 2, domain.length());
	 			if (temp != null && temp.length() > 0) {
	 				int slashIndex = temp.indexOf("/");
	 				String tempDomain = temp.substring(0, slashIndex);
	 				root = domain.substring(0, domain.indexOf("//") + 2);
	 				root += tempDomain;
	 			}
	 		}
	 	}
	 	catch (Throwable tr) {
	 		LogHandler.log("MobilePayClient-getMobilePayClientDomain", 16, tr);
	 	}
	 	return root;
	}
	 
	public static String getConfigurationPathRoot(Activity clientActivity) {
	 	//la url sotto forma di stringa contenente il path fino al tag di configurazione
	 	String root = null;
	 	try {
	 		root = clientActivity.getString(R.string.getConfigPath);
	 	}
	 	catch (Throwable tr) {
	 		LogHandler.log("MobilePayClient-getConfigurationPathRoot", 16, tr);
	 	}
	 	return root;
	}
	
	public static String getApplicationVersion(Activity clientActivity) {
        // This default is returned when the package lookup throws, so callers get this text
        // instead of an exception.
        String version = "Not found";
        try {
	        String pkg = clientActivity.getPackageName();
	        version = clientActivity.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch(Throwable tr) {
            LogHandler.log("RCSGlobalFile-testVersion", 4, tr);
        }
        return version;
    }
	 
	}
