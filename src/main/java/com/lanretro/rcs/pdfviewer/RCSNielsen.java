/*
 * Sends one page-view tracking request per call to pageStats and keeps two tracking cookies, V5
 * and IMRID, across requests. pageStats fills two templates from MobileInfoDevice.getNielsenInfo,
 * attaches the cookies held in the static nielsenCookies array (slot 0 V5, slot 1 IMRID) and
 * pushes the request to the tracking manager from a low-priority thread. When the response
 * arrives, parse hands its cookies to persistNielsenCookies, which replaces the in-memory copies.
 * It also writes them to SharedPreferences while needToSave is set. getNielsenCookies must have
 * created the array first, otherwise updateCookie throws and the throwable is only logged.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.SharedPreferences;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.subscription.MobileInfoDevice;
import com.lanretro.rcs.viewer.R;

import java.io.InputStream;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class RCSNielsen implements RemoteCallListener 
{
	private static final String COOKIE_V5 = "V5";
	private static final String COOKIE_IMRID = "IMRID";
	private static final String KEY_NAME = "name";
	private static BasicClientCookie[] nielsenCookies = null;
	/**
	 * Set whenever the array is created or a slot is reloaded from preferences, and cleared after
	 * a response is handled, so only the first response after such a reload is written to
	 * preferences.
	 */
	private static boolean needToSave = false;
    private static final String KEY_VALUE = "value";
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_PATH = "path";
	private static final int CONNECTION_TIMEOUT = 3000; // 3 secondi
	
	/**
	 * Only the response cookies are used; the body stream is ignored.
	 */
	@Override
	public void parse(InputStream inputStream, ConnectionProperties connectionProperty, HTTPUtility support) 
	{		
		persistNielsenCookies(support.cookies);
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperty, HTTPUtility support) {}
	
	public static void pageStats(int pageNum, String date, String publication)
	{
		Thread nielsenThread = new Thread(new Runnable() 
		{			
			@Override
			public void run() 
			{			
				if(isNielsenEnabled() && NetworkUtilities.isOnline(RCSMainActivity.getActivity()))
				{
					// Gives an integer from 0 to 999999 that replaces RANDOM in the outer
					// template.
					double random = Math.random()*1000000;
					int nRandom = (int)Math.floor(random);
					
					String pageStats = MobileInfoDevice.getNielsenInfo(0, RCSMainActivity.getActivity());
					String stats = MobileInfoDevice.getNielsenInfo(1, RCSMainActivity.getActivity());
					
					if(pageStats != null && stats != null)
					{
						// An empty template from either source skips the request entirely.
						if(pageStats.length() != 0 && stats.length() != 0) 
        				{
							// replaceAll treats its first argument as a pattern and gives '$' and
							// backslash in the replacement text a special meaning, so publication
							// and date values containing them change the output.
							pageStats = pageStats.replaceAll("PUBLICATION", publication);
							pageStats = pageStats.replaceAll("DATE", date);
							pageStats = pageStats.replaceAll("PAGENUM", String.valueOf(pageNum));
							
							// RANDOM is substituted before PAGESTATS is inserted, so any "RANDOM"
							// text inside the filled page template stays as is.
							stats = stats.replaceAll("RANDOM", String.valueOf(nRandom)).replaceAll("PAGESTATS", pageStats);
            			
							ConnectionProperties itemConnectionProperty = new ConnectionProperties();
	        				itemConnectionProperty.addProperty("mainURL", stats);						
	        				itemConnectionProperty.addProperty("timeout", 15000);
	        				itemConnectionProperty.addProperty("listener", RCSMainActivity.getActivity().getNielsen());
	        				itemConnectionProperty.addProperty("context", RCSMainActivity.getActivity());
	        				itemConnectionProperty.addProperty("timeout", CONNECTION_TIMEOUT);
	        				
	        				// Fills any empty cookie slot from preferences before the cookies are
	        				// copied into the request.
	        				getNielsenCookies();
	                		if(nielsenCookies != null)
	                		{
	                			itemConnectionProperty.resetCookies();
	                			
	                			for(int i = 0; i < nielsenCookies.length; i++)
	                			{
	                				BasicClientCookie cookie = nielsenCookies[i];
	                				if(cookie != null)
	                				{
	                					itemConnectionProperty.setCoockiesValue(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(), null, null);
	                				}
	                			}
	                		}
                		
	        				RemoteCallTask.trackingManager.push(itemConnectionProperty, ConnectionManager.TRACKING_MANAGER);
        				}
					}
				}
			}
		});
		
		nielsenThread.setPriority(Thread.MIN_PRIORITY);
		nielsenThread.start();	
	}
	
	/**
	 * Returns true only when the nielsen string resource reads "true" or "yes" in any case; any
	 * exception while reading it yields false.
	 */
	private static boolean isNielsenEnabled()
	{
		boolean isEnabled = false;
		try 
		{
			String nielsenFlag = String.valueOf(RCSMainActivity.getActivity().getString(R.string.nielsen));
			
			if(nielsenFlag != null)
			{
				if(nielsenFlag.equalsIgnoreCase("true") || nielsenFlag.equalsIgnoreCase("yes"))
					isEnabled = true;
			}
		} 
		catch (Throwable tr) { }
		
		return isEnabled;
	}
	
	
	/**
	 * Stores a copy holding only name, value, domain and path, so the other attributes of the
	 * response cookie are not kept.
	 */
	private static void updateCookie(int cookieIndex, BasicClientCookie cookie)
	{
		BasicClientCookie basicCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
		basicCookie.setDomain(cookie.getDomain());
		basicCookie.setPath(cookie.getPath());
		
		nielsenCookies[cookieIndex] = basicCookie;
	}
	
	private static void persistNielsenCookies(List<Cookie> cookies)
	{
		try
		{
			// Cookie names are matched ignoring case; a cookie that is not a BasicClientCookie
			// makes the cast throw. That ends the loop, and needToSave keeps its value.
			for(int i = 0; i < cookies.size(); i++)
			{
				if(cookies.get(i).getName() != null && cookies.get(i).getName().equalsIgnoreCase(COOKIE_V5))
				{
					updateCookie(0, (BasicClientCookie)cookies.get(i));
					
					if(needToSave) persistNielsenCokie((BasicClientCookie)cookies.get(i), COOKIE_V5);
				}
				else if(cookies.get(i).getName() != null && cookies.get(i).getName().equalsIgnoreCase(COOKIE_IMRID))
				{
					updateCookie(1, (BasicClientCookie)cookies.get(i));
					
					if(needToSave) persistNielsenCokie((BasicClientCookie)cookies.get(i), COOKIE_IMRID);
				}
			}
			
			needToSave = false;
		}
		catch(Throwable tr)
		{
			LogHandler.log("RCSNielsen.persistNielsenCookie", 16, tr);
		}
	}
	
	/**
	 * Each cookie type has its own preferences file named after the type, written in private mode
	 * with a synchronous commit.
	 */
	private static void persistNielsenCokie(BasicClientCookie cookie, String cookieType)
	{
		SharedPreferences settings = RCSMainActivity.getActivity().getSharedPreferences(cookieType, 0);
		SharedPreferences.Editor settings_editor = settings.edit();
		
		settings_editor.putString(KEY_NAME, cookie.getName()); 
		settings_editor.putString(KEY_VALUE, cookie.getValue());
		settings_editor.putString(KEY_DOMAIN, cookie.getDomain());
		settings_editor.putString(KEY_PATH, cookie.getPath()); 
		
		settings_editor.commit();
	}
	
	private static void getNielsenCookies()
	{
		try
		{
			// needToSave is raised even when the preferences hold nothing, so the next response's
			// cookies are saved.
			if(nielsenCookies == null)
			{
				nielsenCookies = new BasicClientCookie[2];
				needToSave = true;
			}
			
			if(nielsenCookies[0] == null) 
			{
				nielsenCookies[0] = getNielsenCookie(COOKIE_V5);
				needToSave = true;
			}
			
			if(nielsenCookies[1] == null) 
			{
				nielsenCookies[1] = getNielsenCookie(COOKIE_IMRID);
				needToSave = true;
			}
		}
		catch(Throwable tr)
		{
			LogHandler.log("NielsenStats.getNielsenCookies", 16, tr);
		}
	}
	
	/**
	 * Returns null when no name was stored for this type or when reading fails, which leaves the
	 * slot empty for the next call.
	 */
	private static BasicClientCookie getNielsenCookie(String cookieType)
	{
		try
		{
			SharedPreferences settings = RCSMainActivity.getActivity().getSharedPreferences(cookieType, 0);
			
			String name = settings.getString(KEY_NAME, null);
			
			if(name != null)
			{
				String value = settings.getString(KEY_VALUE, null);
				String domain = settings.getString(KEY_DOMAIN, null);
				String path = settings.getString(KEY_PATH, null);
				
				BasicClientCookie cookie = new BasicClientCookie(name, value);
				cookie.setDomain(domain);
				cookie.setPath(path);
				
				return cookie;
			}
		}
		catch(Throwable tr)
		{
			LogHandler.log("RCSNielsen.getNielsenCookie", 16, tr);
		}
		
		return null;
	}

}
