/*
 * Holds the settings for one HTTP request as a string-keyed map of objects, with the public
 * constants naming the keys, plus a list of cookies in which each cookie is its own map keyed by
 * the COOKIE_ constants. Callers reset the cookie list, add cookies one at a time, then read them
 * back by index and key, which is how HTTPSupport.executeGet reads the URL, timeout and cookies.
 * Errors in the setters and getters are logged, not thrown.
 */
package com.lanretro.CommonObjects;

import java.util.HashMap;
import java.util.Vector;

public class ConnectionProperties {

	public static final String CONNECTION_MANAGER = "connectionManager";
	public static final String MAIN_URL = "mainURL";
	public static final String CALL_PARSER = "callParse";
	public static final String LOCAL_FOLDER = "localFolder";
	public static final String FILE_NAME = "fileName";
	public static final String TIME_STAMP = "timeStamp";
	public static final String TIME_TO_LIVE = "timeToLive";
	public static final String CHECK_POINT = "checkPoint";
	/**
	 * executeGet reads the value stored under this key as a String of milliseconds.
	 */
	public static final String CONNECTION_TIMEOUT= "timeout";
	public static final String COOKIE_NAME = "cookieName";
	public static final String COOKIE_VALUE = "cookieValue";
	public static final String COOKIE_DOMAIN = "cookieDomain";
	public static final String COOKIE_PATH = "cookiePath";
	public static final String COOKIE_VERSION = "cookieVersion";
	public static final String COOKIE_SECURE = "cookieSecure";
	public static final String COOKIE_PROPERTIES = "cookieProperties";
	public static final String CONTEXT= "context";
	public static final String REMOTE_LISTENER= "listener";
	public static final String USER_AGENT= "userAgent";
	
	private HashMap<String, Object> connectionProperties;
	/**
	 * One map per cookie, kept in the order added; stays null until resetCookies is first called.
	 */
	private Vector<HashMap<String, Object>> cookiesProperties;
	
	/**
	 * Set true by a successful setCoockiesValue and false when it fails; executeGet builds a
	 * cookie store only when it is true.
	 */
	public boolean isCookiesAvailable;
	
	public ConnectionProperties()
	{
		connectionProperties = new HashMap<String, Object>();
	}
	
	public boolean isCookiesAvailable()
	{
		return isCookiesAvailable;
	}
	
	public int getCookieCount()
	{
		return cookiesProperties!=null?cookiesProperties.size():0;
	}
	
	/**
	 * Empties the cookie list, creating it on first use; it does not change isCookiesAvailable.
	 */
	public void resetCookies()
	{		
		if(cookiesProperties!=null)
		{
			cookiesProperties.clear();
		}else
		{
			cookiesProperties = new Vector<HashMap<String, Object>>();
		}
	}
	
	/**
	 * Each cookie map holds only the non-null arguments, so an absent property reads back as null.
	 * resetCookies must have created the list first; otherwise the add throws, the error is logged
	 * and isCookiesAvailable becomes false.
	 */
	public void setCoockiesValue(String argCookieName, String argCookieValue, String argCookieDomain,
			String argCookiePath, Integer argCookieVersion, Boolean argCookieSecure)
	{
		HashMap<String, Object> currentCookieProperties = new HashMap<String, Object>();
		try {
			if(argCookieName!=null)
			{
      			currentCookieProperties.put(COOKIE_NAME, argCookieName);
			}
			if(argCookieValue!=null)
			{
      			currentCookieProperties.put(COOKIE_VALUE, argCookieValue);				
			}
			if(argCookieDomain!=null)
			{
      			currentCookieProperties.put(COOKIE_DOMAIN, argCookieDomain);
			}
			if(argCookiePath!=null)
			{
				currentCookieProperties.put(COOKIE_PATH, argCookiePath);
			}
			if(argCookieVersion!=null)
			{
				currentCookieProperties.put(COOKIE_VERSION, argCookieVersion);
			}
			if(argCookieSecure!=null)
			{
				currentCookieProperties.put(COOKIE_SECURE, argCookieSecure);
			}
			
			cookiesProperties.add(currentCookieProperties);			
			// The same list object is stored under COOKIE_PROPERTIES, so getProperty also sees
			// cookies added later.
			connectionProperties.put(COOKIE_PROPERTIES, cookiesProperties);
			
			isCookiesAvailable = true;
			
		}catch(Throwable tr) 
		{
			LogHandler.log("ConnectionProperties.setCoockiesValue", 2, tr);
			isCookiesAvailable = false;
		}		
	}
	
	public Object getCoockiesProperty(int argCoockieIndex, String argPropertyKey)
	{
		try {
			// An index outside the list or a missing list throws; the error is logged and null is
			// returned, just as for a missing key.
			return cookiesProperties.elementAt(argCoockieIndex).get(argPropertyKey);			
		}catch(Throwable tr) 
		{
			LogHandler.log("ConnectionProperties.getCoockiesProperty", 2, tr);
			return null;
		}
	}
	
	public void addProperty(String argPropertyKey, Object argPropertyValue)
	{
		try {
			connectionProperties.put(argPropertyKey, argPropertyValue);
		}catch(Throwable tr) 
		{
			LogHandler.log("ConnectionProperties.addProperty", 2, tr);
		}
	}
	
	public Object getProperty(String argPropertyKey)
	{
		try {
			return connectionProperties.get(argPropertyKey);
		}catch(Throwable tr) 
		{
			LogHandler.log("ConnectionProperties.getProperty", 2, tr);
			return null;
		}
	}
	
	public void clear()
	{
		try {			
			// The map is emptied first, so it is cleared even when no cookie list exists and the
			// next line throws.
			connectionProperties.clear();
			cookiesProperties.clear();
		}catch(Throwable tr) 
		{
			LogHandler.log("ConnectionProperties.clear", 2, tr);
		}
	}
	
}
