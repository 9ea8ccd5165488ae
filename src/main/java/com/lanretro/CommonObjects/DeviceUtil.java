/*
 * Static helpers that read device and package details from an Activity and the platform Build
 * fields, and delete a directory tree. getUDID combines telephony, settings, Wi-Fi and build
 * values into one string, hashed with MD5 into lowercase hex.
 */
package com.lanretro.CommonObjects;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtil {

	public static String getUDID(Activity clientActivity){

		String imei=null;
		String validIMEI=null;
		String androidID=null;
		String pseudoID=null;
		String WLAN_MAC_ID =null;
		String combinationID=null;
		String uniqueID=null;
		
		TelephonyManager tm=(TelephonyManager)clientActivity.getSystemService(Context.TELEPHONY_SERVICE);
        imei=tm.getDeviceId();
        // An IMEI counts as valid only when it has more than 12 characters and no run of thirteen
        // zeros. Otherwise the raw value, possibly null, goes into the combined string below.
        if(imei!=null && imei.length()>12 && (imei.indexOf("0000000000000")<0))
        {
        	validIMEI = imei;	
        }
                	
        // Each digit after the leading "35" is one Build field's length mod 10, so a MODEL of
        // length 14 gives 4. Thirteen fields make the result 15 digits long.
        pseudoID = "35"+Build.BOARD.length()%10+Build.BRAND.length()%10+Build.CPU_ABI.length()%10+Build.DEVICE.length()%10+Build.DISPLAY.length()%10
        +Build.HOST.length()%10+Build.ID.length()%10+Build.MANUFACTURER.length()%10+Build.MODEL.length()%10+Build.PRODUCT.length()%10+Build.TAGS.length()%10+Build.TYPE.length()%10 +Build.USER.length()%10;
        androidID=Settings.Secure.getString(clientActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
    	WifiManager wm =(WifiManager) clientActivity.getSystemService(Context.WIFI_SERVICE);
        WLAN_MAC_ID = wm.getConnectionInfo().getMacAddress();
        
        if(validIMEI!=null)
        {
        	combinationID= validIMEI;	
        }else
        {
            // String concatenation turns any null part into the text "null", so combinationID is
            // never null here.
            combinationID= imei + pseudoID + androidID + WLAN_MAC_ID; 
        }
                    
        MessageDigest m=null;
		try {
			m = MessageDigest.getInstance("MD5");			
		}catch(NoSuchAlgorithmException notSupported){
        	
        	if(WLAN_MAC_ID!=null)
        	{
        		LogHandler.log("ERROR - UDID WLAN_MAC_ID: "+WLAN_MAC_ID, 1);
                return WLAN_MAC_ID;
        	}else if(androidID!=null)
        	{
        		LogHandler.log("ERROR - UDID androidID: "+androidID, 1);
        		return pseudoID;
        	}else if(pseudoID!=null)
        	{
        		LogHandler.log("ERROR - UDID pseudoID: "+pseudoID, 1);
        		 return androidID;
        	}
        }      
        
        // MD5 of the combined identifiers as a lowercase hex string
        m.update(combinationID.getBytes(),0,combinationID.length());
        byte p_md5Data[] = m.digest();
        uniqueID=new String();
        int v;
        // Each byte is masked to 0..255 and written as two hex digits, with a zero added below 16.
        // Byte -1 becomes 255, "ff", and byte 10 becomes "0a", so the 16 digest bytes give 32
        // characters.
        for (int i=0;i<p_md5Data.length;i++) {
            v = ((int)p_md5Data[i])&0xFF;
            if (v<16) uniqueID += "0";
            uniqueID += Integer.toHexString(v);
        }
	        
        uniqueID = uniqueID.toLowerCase();
        LogHandler.log("UDID uniqueID: "+uniqueID, 1);
        
        return uniqueID;
    }
	
	public static String getApplicationVersion(Activity clientActivity){
	 													
		
		// This default is returned when the package lookup throws.
		String versionName = "1.0";
		try {
			 										
			 String thePackage = clientActivity.getPackageName();			 
			 PackageInfo packageInfo = clientActivity.getPackageManager().getPackageInfo(thePackage, 0);											    
			 versionName = packageInfo.versionName;
		    
		} catch (Throwable tr) {
			LogHandler.log("DeviceUtil.getApplicationVersion", 1, tr);
		}
		
		return versionName;
	}
	
	public static String getDeviceDescription(){
	 													
		
		String deviceDescription = "Android";
		try {
			
			String brand = Build.BRAND;
			String model = Build.MODEL;
			String product = Build.PRODUCT;
			// Brand, product and model are joined by single spaces; "Android" remains only if
			// reading them throws.
			deviceDescription = brand+" "+product+" "+model;
						
		    
		} catch (Throwable tr) {
			LogHandler.log("DeviceUtil.getApplicationVersion", 1, tr);
		}
		
		return deviceDescription;
	}
	
	/**
	 * Deletes depth-first: the files and subdirectories inside are removed before path itself. The
	 * return value comes only from the final delete of path, so a path that does not exist returns
	 * false.
	 */
	public static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	    	
	    	LogHandler.log("DeviceUtil.deleteDirectory - path:"+path, 1);
	    	
	      File[] files = path.listFiles();
	      if(files != null) {
	        for(int i=0; i<files.length; i++) {
	           if(files[i].isDirectory()) {
	             deleteDirectory(files[i]);
	           }
	           else {
	             files[i].delete();
	           }
	        }
	      }
	    }
	    return( path.delete() );
	  }
}
