/*
 * Loads the advertising configuration as a map from ad-slot tag name to that slot's attributes,
 * and hands it to the MobilePayClient on the UI thread. When the device is online and the network
 * layer says a load is needed, loadADVSettings requests a remote adv.xml with this object as
 * listener. Otherwise, or when the remote call does not end with HTTP 200, it parses adv.xml from
 * the app's files directory on a new thread. The result lives in the adv field;
 * returnToMobilePayClient reports success when it is non-null and failure when it is null.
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
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSADV implements RemoteCallListener {
	
	/**
	 * Attribute names read from each slot tag. TRUE and FALSE are the normalised values stored for
	 * its boolean attributes.
	 */
	public final static String TRUE = "true";
	public final static String FALSE = "false";
	public final static String ACTIVE = "active";
	public final static String START_PAGE = "start-page";
	public final static String PATH = "path";
	public final static String STATUS = "status";
	public final static String NUMBER = "number";
	public final static String ONLINE = "online";
	public final static String STEP = "step";
	public final static String ID = "id";
	
	/**
	 * Tag names the parser recognises, compared ignoring case. Each one is also the key under
	 * which that slot's attributes are stored.
	 */
	public final static String PRINT_MULTMEDIA = "print2multimedia";
	public final static String INTERSTITIAL = "interstitial";
	public final static String LOGO = "logo";
	public final static String INTROPAGE = "intropage";
	public final static String ARTICOLO = "articolo";
	public final static String ARTICOLOBANNER = "articlebanner";
	public final static String PIEDONE = "piedone";
	public final static String AZIONE = "azione";
	public final static String TEMPORIZZATA = "temporizzata";
	public final static String FISSA = "fissa";
	public final static String RESTART = "restart-interstitial";
	
	public final static String STATIC = "static";
	public final static String PRODUCT = "product";
	public final static String VALUE = "value";
	
	/**
	 * Weak, so the activity can be collected while a load is pending; returnToMobilePayClient then
	 * reports nothing.
	 */
	private WeakReference<Activity> clientActivity = null;
	/**
	 * Parsed result keyed by tag name. It is null before any parse and after a failed one, and
	 * null makes returnToMobilePayClient report failure.
	 */
	private HashMap<String, HashMap<String, String>> adv = null;
	private MobilePayClient mobilePayClient = null;
	
	
	public RCSADV(MobilePayClient mobilePayClient, Activity clientActivity) {
		super();
		this.mobilePayClient = mobilePayClient;
		this.clientActivity = new WeakReference<Activity>(clientActivity);
	}
	
	/**
	 * Parses the ADV item's timestamp with the dateFormatConfig resource format in English locale.
	 * Any failure, including a missing timestamp, leaves 0, which createADVConnectionProperty
	 * treats as no timestamp.
	 */
	private long getADVTimestamp() {
		RCSConfigurationItem advItem = mobilePayClient.getADVItem();
		String formatDate = clientActivity.get().getString(R.string.dateFormatConfig);
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatDate, Locale.ENGLISH);
		long timeStamp = 0;
		try {
			timeStamp = dateFormat.parse(advItem.getTimeStamp()).getTime();
		} catch (Throwable e) {}
		return timeStamp;
	}
	
	private String getADVURL() {
		RCSConfigurationItem advItem = mobilePayClient.getADVItem();
		String adv_url = null;
		// A null or empty URL gives null. Math.min stops a URL shorter than four characters from
		// throwing. A value starting with http in any case, which includes https, is used as is. A
		// relative value such as /adv/adv.xml is prefixed with the configuration domain (scheme
		// and host).
		if (advItem.getUrl() != null && advItem.getUrl().length() > 0) {
			String protocol = advItem.getUrl().substring(0, Math.min(4, advItem.getUrl().length()));
			if (protocol.compareToIgnoreCase("http") == 0){
				adv_url = advItem.getUrl();
			}
			else {
				String domain = MobileInfoDevice.getConfigurationDomain(clientActivity.get());
				adv_url = domain + advItem.getUrl();
			}
		}
		return adv_url;
	}
	
	private ConnectionProperties createADVConnectionProperty(long currentTimeStamp) {
    	ConnectionProperties settingsConnectionProperty = new ConnectionProperties();
	    settingsConnectionProperty.addProperty("mainURL", getADVURL());
	    settingsConnectionProperty.addProperty("fileName", "adv.xml");  
	    settingsConnectionProperty.addProperty("timeout", 15000);
	    settingsConnectionProperty.addProperty("context", clientActivity.get()); 
	    settingsConnectionProperty.addProperty("listener", this);          
	    settingsConnectionProperty.addProperty("timeToLive", 0); 
	    // A zero timestamp, meaning none could be parsed, leaves this property out instead of
	    // sending 0.
	    if (currentTimeStamp != 0){
	    	settingsConnectionProperty.addProperty("timeStamp", currentTimeStamp); 
	    }
	    // The cookie version and secure flag are parsed from strings only when set. A non-numeric
	    // version makes parseInt throw; loadADVSettings catches and logs it, so no result is
	    // reported.
	    if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			settingsConnectionProperty.resetCookies();
			settingsConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, 
					DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION == null ? null : Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)), 
					DocumentConfiguration.COOKIE_SECURE == null ? null : Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}
	    return settingsConnectionProperty;
	}
	 
	public void loadADVSettings() {
    	try {
    		long oldTimeStamp = getADVTimestamp();
    		ConnectionProperties advConnectionProperty = createADVConnectionProperty(oldTimeStamp); 
    		// Remote loading needs a connection and a positive needToLoad result for these
    		// properties. In every other case the local adv.xml is parsed.
    		if (NetworkUtilities.isOnline(clientActivity.get())){
    			if (NetworkUtilities.needToLoad(advConnectionProperty)) {
    				LogHandler.log("ADV-loadADVSettings remote  file: " + advConnectionProperty.getProperty("mainURL"), 16); 
           			RemoteCallTask.fastManager.push(advConnectionProperty, ConnectionManager.FAST_MANAGER);
    			}
    			else {
    				//carico da file locale
    				loadADVSettingsLocalFileOnThread("adv.xml");
    			}	
    		} 
    		else {
    			//carico da file locale
    			loadADVSettingsLocalFileOnThread("adv.xml");
    		}
    	}
		catch (Throwable tr) {
			LogHandler.log("RCSADV-loadADVSettings", 16, tr); 
		}
    }
	
	private void loadADVSettingsLocalFileOnThread(final String settingsADVXml) {
        // Runs on a new maximum-priority thread, so file reading and parsing stay off the caller's
        // thread. The result is then posted back to the UI thread.
        Thread settingsThread = new Thread(new Runnable() {
            public void run() {
           		loadADVSettingsLocalFile(settingsADVXml);
            }
        });
        settingsThread.setPriority(Thread.MAX_PRIORITY);
        settingsThread.start();
    }
	
	private void loadADVSettingsLocalFile(String settingsADVXml) {
		try {
			// If the activity has been collected, this throws. The catch logs it, and
			// returnToMobilePayClient then does nothing.
			File rootDir = clientActivity.get().getFilesDir();
			String fullFilePath = rootDir.getAbsolutePath() + "/" + settingsADVXml;
			File file = new File(fullFilePath);
			//controllo preventivamente che il file sia effettivamente presente
			if (file.exists()) {
				LogHandler.log("RCSADV-loadADVSettingsLocalFile: file: " + settingsADVXml, 16); 
				InputStream in = new FileInputStream(file);
				parse(in, null, null);
				in.close();
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSADV-loadADVSettingsLocalFile: file: " + settingsADVXml, 16, tr); 
		}
		// Called outside the try, so the client hears back after success, a missing file or an
		// exception.
		returnToMobilePayClient();
	}
	 
	public void onRemoteCallComplete(ConnectionProperties connectionProperties, HTTPUtility connessione) {
    	try {
    		// Only HTTP 200 counts as success and reports the current adv map. A null connection
    		// or any other status, such as 404, falls back to the local file.
    		if (connessione != null && connessione.statusCode == HttpURLConnection.HTTP_OK) {
    			returnToMobilePayClient();
    		}
    		else {
				//carico da file locale
				loadADVSettingsLocalFileOnThread("adv.xml");
    		}
    	}
    	catch (Throwable tr) {
    		LogHandler.log("RCSADV-onRemoteCallComplete", 16, tr);  
    	}
    }
	
	private void returnToMobilePayClient() {
		Activity activity = clientActivity.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if (adv != null) {
            		mobilePayClient.advConnectionDone(adv);
    			}
    			else
    				mobilePayClient.advConnectionFail();
            }
        });		
	}

	@Override
	public void parse(InputStream in, ConnectionProperties connectionProperties, HTTPUtility connessione) {
		if (in != null){
    		try {
    			parseXMLADVSettings(in);
    			LogHandler.log("RCSADV-parse", 16);
    		} 
    		catch (Exception e) {
    			LogHandler.log("RCSADV-parse", 16, e);
    			// Any exception throws away a partial map, so the client is told of failure and
    			// never gets incomplete settings.
    			if (adv != null){
            		adv.clear();
            		adv = null;
            	} 
    		}
    	}
	}
	
	private void parseXMLADVSettings(InputStream in) {
		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(in, null);
			
			int parserEvent = parser.getEventType();
			String name = null;
	
			// Each parse starts a fresh map and replaces any earlier result. A document with no
			// recognised tags leaves an empty, non-null map, which is reported as success.
			adv = new HashMap<String, HashMap<String, String>>();
			
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						HashMap<String, String> item = null;
						// Tags match at any nesting depth and in any case. A tag seen twice keeps
						// the attributes of the later one, and unknown tags are skipped.
						if (name.compareToIgnoreCase(PRINT_MULTMEDIA) == 0) {
							item = getADVHashItem(parser, PRINT_MULTMEDIA);
							adv.put(PRINT_MULTMEDIA, item);
						}
						else if (name.compareToIgnoreCase(INTERSTITIAL) == 0) {
							item = getADVHashItem(parser, INTERSTITIAL);
							adv.put(INTERSTITIAL, item);
						}
						else if (name.compareToIgnoreCase(LOGO) == 0) {
							item = getADVHashItem(parser, LOGO);
							adv.put(LOGO, item);
						}
						else if (name.compareToIgnoreCase(INTROPAGE) == 0) {
							item = getADVHashItem(parser, INTROPAGE);
							adv.put(INTROPAGE, item);
						}
						else if (name.compareToIgnoreCase(ARTICOLO) == 0) {
							item = getADVHashItem(parser, ARTICOLO);
							adv.put(ARTICOLO, item);
						}
						else if (name.compareToIgnoreCase(ARTICOLOBANNER) == 0) {
							item = getADVHashItem(parser, ARTICOLOBANNER);
							adv.put(ARTICOLOBANNER, item);
						}
						else if (name.compareToIgnoreCase(PIEDONE) == 0) {
							item = getADVHashItem(parser, PIEDONE);
							adv.put(PIEDONE, item);
						}
						else if (name.compareToIgnoreCase(AZIONE) == 0) {
							item = getADVHashItem(parser, AZIONE);
							adv.put(AZIONE, item);
						}
						else if (name.compareToIgnoreCase(TEMPORIZZATA) == 0) {
							item = getADVHashItem(parser, TEMPORIZZATA);
							adv.put(TEMPORIZZATA, item);
						}
						else if (name.compareToIgnoreCase(FISSA) == 0) {
							item = getADVHashItem(parser, FISSA);
							adv.put(FISSA, item);
						}
						else if (name.compareToIgnoreCase(RESTART) == 0) {
							item = getADVHashItem(parser, RESTART);
							adv.put(RESTART, item);
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						break;
					default:
						break;
				}
				parserEvent = parser.next();
			}
		}
		catch (Throwable tr) {
			LogHandler.log("RCSADV-parseXMLADVSettings", 16, tr);
			// Any parse error, including malformed XML, sets adv to null so failure is reported.
			if (adv != null){
        		adv.clear();
        		adv = null;
        	} 
		}
	}
	
	private HashMap<String, String> getADVHashItem(XmlPullParser parser, String id) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(ID, id);
		// active, status and online are normalised to true or false. TRUE in any case gives true;
		// any other value, such as yes, gives false, and so does a missing attribute.
		if (parser.getAttributeValue(null, ACTIVE) != null){
			if (parser.getAttributeValue(null, ACTIVE).compareToIgnoreCase(TRUE) == 0) {
				item.put(ACTIVE, TRUE);
			}
			else {
				item.put(ACTIVE, FALSE);
			}
		}
		else {
			item.put(ACTIVE, FALSE);
		}
		
		// start-page, path, number and step are copied as they are, and only when present, so
		// readers must handle their absence.
		if (parser.getAttributeValue(null, START_PAGE) != null){
			String startPage = parser.getAttributeValue(null, START_PAGE);
			item.put(START_PAGE, startPage);
		}
		
		if (parser.getAttributeValue(null, PATH) != null){
			String path = parser.getAttributeValue(null, PATH);
			item.put(PATH, path);
		}
		
		if (parser.getAttributeValue(null, STATUS) != null){
			if (parser.getAttributeValue(null, STATUS).compareToIgnoreCase(TRUE) == 0) {
				item.put(STATUS, TRUE);
			}
			else {
				item.put(STATUS, FALSE);
			}
		}
		else {
			item.put(STATUS, FALSE);
		}
		
		if (parser.getAttributeValue(null, NUMBER) != null){
			String number = parser.getAttributeValue(null, NUMBER);
			item.put(NUMBER, number);
		}
		
		if (parser.getAttributeValue(null, ONLINE) != null){
			if (parser.getAttributeValue(null, ONLINE).compareToIgnoreCase(TRUE) == 0) {
				item.put(ONLINE, TRUE);
			}
			else {
				item.put(ONLINE, FALSE);
			}
		}
		else {
			item.put(ONLINE, FALSE);
		}
		
		if (parser.getAttributeValue(null, STEP) != null){
			String step = parser.getAttributeValue(null, STEP);
			item.put(STEP, step);
		}
		
		return item;
	}

}
