/*
 * Fetches an XML reply describing a popup and passes the parsed RCSOggiPerTeItem to
 * MobilePayClient. runRequest queues the request, parse builds the item, and onRemoteCallComplete
 * hands it over after an HTTP 200. A failed, offline or empty-url request reports nothing.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSOggiPerTeInfo implements RemoteCallListener{
	
	/**
	 * The item is replaced only when a reply contains a popup element. If a later 200 reply has
	 * none, the earlier item is reported again.
	 */
	private RCSOggiPerTeItem oggiPerTeItem;
	
	private WeakReference<Activity> clientActivity;
    private WeakReference<MobilePayClient> mobilePayClient;


    private static final String TAG_POPUP = "popup";
    private static final String TAG_ACTION = "action";
    private static final String A_ACTIVE = "active";
    private static final String A_URL = "url";
    private static final String A_OPEN = "open";
	
	
	public RCSOggiPerTeInfo(MobilePayClient mpc, Activity clientActivity){
		
		this.mobilePayClient= new WeakReference<MobilePayClient>(mpc);
		this.clientActivity= new WeakReference<Activity>(clientActivity);

	}
	
	
	/**
	 * Uses the same settings as the login request: a timeout of 15000, a timeToLive of 0, this
	 * object as listener, and the configured cookie when cookies are enabled.
	 */
	private ConnectionProperties createPopupConnectionProperty(String url){
				
		ConnectionProperties popupConnectionProperty=new ConnectionProperties();	
		popupConnectionProperty.addProperty("mainURL", url);
		popupConnectionProperty.addProperty("timeout", 15000 );
		popupConnectionProperty.addProperty("context", this.clientActivity.get() );
		popupConnectionProperty.addProperty("listener", this );
		popupConnectionProperty.addProperty("timeToLive", 0 );

		if(DocumentConfiguration.COOKIE_AVAILABILITY){
			popupConnectionProperty.resetCookies();
			popupConnectionProperty.setCoockiesValue(
					DocumentConfiguration.COOKIE_NAME, 
					DocumentConfiguration.COOKIE_VALUE,
					DocumentConfiguration.COOKIE_DOMAIN, 
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION==null?null:Integer.parseInt(DocumentConfiguration.COOKIE_VERSION), 
					DocumentConfiguration.COOKIE_SECURE==null?null:Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE) );
		}
		
		return popupConnectionProperty;
				
	}
	
	
	/**
	 * Nothing happens for a null or empty url or when offline; there is no offline fallback.
	 * Errors are only logged.
	 */
	public void runRequest(String url){
		   
		try{
			if(url!=null&&url.length()>0){
				if(NetworkUtilities.isOnline(this.clientActivity.get())){	
					ConnectionProperties configurationFileConnectionProperty = createPopupConnectionProperty(url);
					RemoteCallTask.notPersistManager.push(configurationFileConnectionProperty, ConnectionManager.NOT_PERSIST);
					LogHandler.log("RCSOggiPerTeInfo.runRequest - load remote: "+url, 4);
				}
			}
		}catch(Throwable tr){
			LogHandler.log("RCSOggiPerTeInfo.runRequest", 16);
		}
		
	}
	
	
	
	/**
	 * A null httpSupport or a non-200 status is ignored. The client is called directly on this
	 * callback's thread, not through runOnUiThread.
	 */
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectProperty, HTTPUtility httpSupport) {
      try{
    	if(httpSupport!=null&&httpSupport.statusCode==HttpURLConnection.HTTP_OK){
    		if(oggiPerTeItem!=null){
    			this.mobilePayClient.get().OggiPerTeSuccess(oggiPerTeItem);
    		}
    	}
    	
      }catch(Throwable tr){
    	LogHandler.log("RCSOggiPerTeInfo-onRemoteCallComplete", 4, tr);
      }

	}

	@Override
	public void parse(InputStream inputStream, ConnectionProperties connectionProperty, HTTPUtility httpSupport) {
		if(inputStream!=null){
			try{
				this.parseXMLOggiPerTe(inputStream);
				LogHandler.log("RCSOggiPerTeInfo-parse", 16);
			}catch(Exception e){
				LogHandler.log("RCSOggiPerTeInfo-parse", 16, e);
			}
		}
		
	}
	
	
	/**
	 * Each popup element builds a new item from its active and url attributes, so the last popup
	 * wins. An action element sets open on the current item. An action with no popup before it
	 * fails on the null item; the throwable is caught and the item is dropped, as with any parse
	 * error.
	 */
	private void parseXMLOggiPerTe(InputStream inputStream){
		try {

			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(inputStream, null);

			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {

				case XmlPullParser.START_TAG:

					String theElement =parser.getName();
					if (theElement.compareToIgnoreCase(TAG_POPUP)==0)
					{
						this.oggiPerTeItem=new RCSOggiPerTeItem(parser.getAttributeValue(null, A_ACTIVE), parser.getAttributeValue(null, A_URL));
					}else if (theElement.compareToIgnoreCase(TAG_ACTION)==0)
					{
						this.oggiPerTeItem.setOpen(parser.getAttributeValue(null, A_OPEN));
					}
					break;
				}
				parserEvent = parser.next();
			} 

		} catch(Throwable tr) {
			if(oggiPerTeItem!=null){
				oggiPerTeItem=null;
			}
			LogHandler.log("RCSOggiPerTeInfo-parseXMLOggiPerTe",16,tr);
		}
	}
	
}
