/*
 * Gets a zipped advertising package and turns its index into settings for each product.
 * loadadvFile chooses between a remote download, queued on the background manager with a result
 * that arrives in onRemoteCallComplete, and a copy already saved in the store folder, which is
 * read on a new thread. Both paths meet in Unzip, which unpacks the archive and reads
 * advIndex.xml. parseindex turns that file into the nested map read by getAdv. bPresent, adv and
 * advProduct are shared by these steps, and claenup resets all three.
 */
package com.lanretro.document;

import android.app.Activity;
import android.util.Log;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSAdvFile implements RemoteCallListener {

	/**
	 * Name of the index file that unpacking places in the store folder next to the archive.
	 */
	private final static String ADVIDENX = "advIndex.xml";
	/**
	 * Added in front of the configured file name, so "adv.zip" becomes "and-adv.zip" both locally
	 * and in the URL.
	 */
	private final static String AND_PREFIX = "and-";
	/**
	 * Holds the activity weakly so this object does not keep it alive; each use goes through
	 * get().
	 */
	private WeakReference<Activity> clientActivity;
	private String advFileName;
	private String advDate;
	private long advTimestamp;
	/**
	 * Becomes true once the archive file is found on disk, whether or not unpacking then works;
	 * claenup sets it back to false.
	 */
	private AtomicBoolean bPresent = new AtomicBoolean(false);
	/**
	 * Slot map of the product whose static element is being parsed; it is replaced at each static
	 * tag that has a product attribute.
	 */
	private HashMap<String, HashMap<String,String>> adv;
	/**
	 * Maps product name to slot name to attribute map; a product stays mapped to null until its
	 * closing static tag is reached.
	 */
	private HashMap<String, HashMap<String,HashMap<String,String>>> advProduct;
	
	
	private static RCSAdvFile instance;
	
	/**
	 * A null or non-numeric timestamp becomes 0, and then no timeStamp property is sent with the
	 * connection.
	 */
	public RCSAdvFile(Activity context, String advfileName, String timeStamp, String creationDate) {
		clientActivity = new WeakReference<Activity>(context);
		this.advFileName = AND_PREFIX + advfileName;
		this.advTimestamp = getadvTimestamp(timeStamp);
		this.advDate = creationDate;
	}
	
	/**
	 * Returns null before any parse, after claenup, for an unknown product, or for a product whose
	 * static element never closed; otherwise it returns the internal map itself.
	 */
	public HashMap<String, HashMap<String,String>> getAdv(String productname)
	{
		HashMap<String, HashMap<String,String>> ret = null;
		
		try {
			
			if (advProduct!=null) 
			{
				if (advProduct.containsKey(productname))
					ret = advProduct.get(productname);
			}
		}
		catch (Exception e) {
			LogHandler.log("getAdv-loadadvFile: " + advFileName, Log.INFO, e);
		}
		
		return ret;
	}
	
	/**
	 * Drops all parsed data so that getAdv returns null until the next successful parse.
	 */
	public void claenup() 
	{
		try {
			bPresent.set(false);
			if (adv != null) {
				adv.clear();
				adv = null;
			}
			if (advProduct != null) {
				advProduct.clear();
				advProduct = null;
			}
		}
		catch (Exception e) {
			LogHandler.log("RCSAdvFile-claenup ", Log.INFO, e);
		}
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static RCSAdvFile getRCSAdvFileInstance()
	{
		return instance;
	}
	
	private long getadvTimestamp(String advTimestamp)
	{
		// Any parse failure is swallowed, so for example "abc" yields 0, the same as a missing
		// timestamp.
		long deltaTime = 0;
		try {
			
			if (advTimestamp!=null)
				deltaTime = Long.parseLong(advTimestamp);
		}
		catch (Throwable tr) {
			
		}
		
		return deltaTime;
	}

	private String advURL() {
		
		// Plain concatenation with no separator added between the base URL and the file name.
		StringBuffer ret = new StringBuffer();
		ret.append(DocumentConfiguration.BASE_URL);
		ret.append(advFileName);
		
		return ret.toString();
	}

	/**
	 * Builds the request that the connection layer uses; "listener" routes the results back to
	 * onRemoteCallComplete.
	 */
	private ConnectionProperties createadvConnectionProperties() {
		ConnectionProperties advConnectionProperty = new ConnectionProperties();
		
		advConnectionProperty.addProperty("mainURL", advURL());
		advConnectionProperty.addProperty("fileName", advFileName);
		advConnectionProperty.addProperty("timeout", 30000);
		advConnectionProperty.addProperty("context",clientActivity.get());
		advConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		advConnectionProperty.addProperty("listener", this);
		advConnectionProperty.addProperty("callParse", true);
		
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			// TIME_TO_LIVE is parsed as an integer here; a non-numeric value throws, and
			// loadadvFile catches it, so no load happens.
			advConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		}
		if (advTimestamp!=0)
			advConnectionProperty.addProperty("timeStamp", advTimestamp);
		
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			advConnectionProperty.resetCookies();
			// A cookie version or secure flag that is not configured is passed as null rather than
			// parsed.
			advConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, 
					DocumentConfiguration.COOKIE_VALUE, 
					DocumentConfiguration.COOKIE_DOMAIN, 
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION == null? null : Integer.parseInt(DocumentConfiguration.COOKIE_VERSION), 
					DocumentConfiguration.COOKIE_SECURE == null? null :Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		
		return advConnectionProperty;
	}
	
	/**
	 * Only starts the work; data shows up in getAdv later, on another thread or in the remote
	 * callback.
	 */
	public void loadadvFile() {
		
		try {
			ConnectionProperties advConnectionProperty = createadvConnectionProperties();
			if (NetworkUtilities.isOnline(clientActivity.get())) {
				//decido ognivolta se usare l'online o l'offline
				boolean boolOnline = NetworkUtilities.needToLoad(advConnectionProperty);
				if (boolOnline)
				{
					LogHandler.log("RCSAdvFile-boxesFileName remote  file: " + advFileName, Log.INFO);
					// The download runs in the background manager's queue and reports back through
					// onRemoteCallComplete.
					RemoteCallTask.backgroundManager.push(advConnectionProperty, ConnectionManager.BACKGROUND_MANAGER);
				}
				else
					loadadvLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + advFileName);
					
			}
			else {
				loadadvLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + advFileName);	
			}
		}
		catch(Throwable tr) {
			LogHandler.log("RCSAdvFile-loadadvFile: " + advFileName, Log.INFO, tr);
		}
	}

	
	/**
	 * Runs the local load on a new thread and returns at once, giving the caller no handle to wait
	 * on.
	 */
	private void loadadvLocalFileOnThread(final String advFilePath){
			Thread globalThread = new Thread (new Runnable() {
			@Override
			public void run() {
				loadadvLocalFile(advFilePath);
			}
		});
		globalThread.setPriority(Thread.NORM_PRIORITY);
		globalThread.start();
	}
	
	
	private void loadadvLocalFile(String advFilePath) {
		try {
			File rootDir = clientActivity.get().getFilesDir();
			// Builds the same path as Unzip (files dir, store folder, prefixed name); this check
			// only decides whether to call Unzip.
			String fullFilePath = rootDir.getAbsolutePath() + "/" + advFilePath;
			
			File file = new File(fullFilePath);
			
			if (file.exists()) {
				LogHandler.log("RCSAdvFile-loadadvLocalFile: file: " + advFilePath, Log.INFO);
				Unzip();
			}
		}
		catch (Throwable e) {
			LogHandler.log("RCSAdvFile-loadadvLocalFile: " + " file: " + advFilePath, Log.INFO, e);
		}
	
	}
	
	
	/**
	 * Left empty; the results are handled in onRemoteCallComplete, which reads the archive from
	 * the store folder.
	 */
	@Override
	public void parse(InputStream inputStream, ConnectionProperties connectionProperties, HTTPUtility httpSupport) {
		
	}
	
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperties, HTTPUtility httpSupport) {
		// STAMPA A FINE ELABORAZIONE
		LogHandler.log("RCSAdvFile-onRemoteCallComplete -end file: " + connectionProperties.getProperty("fileName"), Log.INFO);
		
		// Only HTTP 200 leads to unpacking; any other status or a null helper is just logged, and
		// earlier parsed data stays in place.
		if(httpSupport!=null && (httpSupport.statusCode == 200)){
			LogHandler.log("RCSAdvFile-onRemoteCallComplete -OK file: " + connectionProperties.getProperty("fileName"), Log.INFO);
			Unzip();
		}
		else{
			LogHandler.log("RCSAdvFile-onRemoteCallComplete -KO file: " + connectionProperties.getProperty("fileName"), Log.INFO);
		}
	}
	
	private void Unzip() {
		File rootDir = clientActivity.get().getFilesDir();
		
		String fullFilePath = rootDir.getAbsolutePath() + "/" + DocumentConfiguration.STORE_FOLDER + "/" + advFileName;
		String sPathToUnzip = rootDir.getAbsolutePath() + "/" + DocumentConfiguration.STORE_FOLDER + "/";

		File fZip = new File(fullFilePath);
		if (fZip.exists()) {
			bPresent.set(true);
			// The index is read only when unpackZip reports success; on failure bPresent is still
			// true.
			boolean bUnzipDone = Utilities.unpackZip(sPathToUnzip, advFileName);
			
			if (bUnzipDone)
			{
				readadvindex();			
			}
		}
	}

	private void readadvindex() {
		try {
			File rootDir = clientActivity.get().getFilesDir();
			// The index is expected at the root of the store folder, next to the archive it came
			// from.
			String fullFilePath = rootDir.getAbsolutePath() + "/" + DocumentConfiguration.STORE_FOLDER + "/" + ADVIDENX;
			File file = new File(fullFilePath);
			
			if (file.exists()) {
				LogHandler.log("RCSAdvFile-readadvindex: file: " + fullFilePath, Log.INFO);
				
				InputStream inputStream = null;
				inputStream = new FileInputStream(file);
				parseindex(inputStream);
				inputStream.close();
			}
			else{
				LogHandler.log("RCSAdvFile-readadvindex non esiste file: " + fullFilePath, Log.INFO);
			}
		}
		catch (Throwable e) {
			LogHandler.log("RCSAdvFile-readadvindex: ", Log.INFO, e);
		}
	}
	
	
	/**
	 * Replaces advProduct with a new map first, so products from an earlier parse are dropped. For
	 * example, <static product="A"><logo active="true"/></static> gives A -> logo -> {id=logo,
	 * active=true, status=false, online=false}. Each known tag is stored under its lowercase name,
	 * and a repeated tag inside one product overwrites the earlier one.
	 */
	private void parseindex(InputStream inputStream) {
        
        try {
        	XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance(); 
			XmlPullParser parser = parserCreator.newPullParser(); 
			parser.setInput(inputStream, null);
			int parserEvent = parser.getEventType();
			String tag;
			HashMap<String,String> item;
			advProduct = new HashMap<String, HashMap<String,HashMap<String,String>>>();
			String valueProduct = "";
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				
			    switch (parserEvent) { 
			    	case XmlPullParser.START_DOCUMENT: break;
			    	case XmlPullParser.START_TAG:
			            tag = parser.getName();
			            if(tag.compareToIgnoreCase("static") == 0 ) {
			            	
			            	// A static tag without a product attribute keeps the current adv map
			            	// and product name, so the slots that follow join the previous
			            	// product.
			            	if (parser.getAttributeValue(null, "product")!=null)
			            	{
			            		adv = new HashMap<String, HashMap<String,String>>();
			            		valueProduct = parser.getAttributeValue(null, "product");
			            		advProduct.put(valueProduct, null);
			            	}
			           
			            	break;
			            }
			            
			            if(tag.compareToIgnoreCase("print2multimedia") == 0 ) {
			            	 // A slot tag that comes before any product-bearing static finds adv
			            	 // null; the exception that follows ends the parse in the catch block.
			            	 item = getADVHashItem(parser, "print2multimedia");
							 adv.put("print2multimedia", item);
							 break;
						 }
			            
			            if(tag.compareToIgnoreCase("interstitial") == 0) {
			            	 item = getADVHashItem(parser, "interstitial");
							 adv.put("interstitial", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("logo") == 0) {
			            	 item = getADVHashItem(parser, "logo");
							 adv.put("logo", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("intropage") == 0) {
			            	 item = getADVHashItem(parser, "intropage");
							 adv.put("intropage", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("articolo") == 0) {
			            	 item = getADVHashItem(parser, "articolo");
							 adv.put("articolo", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("articlebanner") == 0) {
			            	 item = getADVHashItem(parser, "articlebanner");
							 adv.put("articlebanner", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("piedone") == 0) {
			            	 item = getADVHashItem(parser, "piedone");
							 adv.put("piedone", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("azione") == 0) {
			            	 item = getADVHashItem(parser, "azione");
							 adv.put("azione", item);
							 break;
			            }
			            
			            if(tag.compareToIgnoreCase("temporizzata") == 0) {
			            	item = getADVHashItem(parser, "temporizzata");
							adv.put("temporizzata", item);
							break;
			            }
			            
			            if(tag.compareToIgnoreCase("fissa") == 0) {
			            	item = getADVHashItem(parser, "fissa");
							adv.put("fissa", item);
							break;
			            }
			            
			            if(tag.compareToIgnoreCase("restart-interstitial") == 0) {
			            	 item = getADVHashItem(parser, "restart-interstitial");
							 adv.put("restart-interstitial", item);
							 break;
			            }

			            break;

			        case XmlPullParser.END_TAG:
			        	// Clearing valueProduct makes a second closing static tag do nothing,
			        	// instead of storing the same map again.
			        	if(parser.getName().compareToIgnoreCase("static") == 0 && !valueProduct.isEmpty() )
				        {
			        		advProduct.put(valueProduct, adv);
			        		valueProduct="";
			        		break;
				        }
			        	break; 
			        
			        default:
			            break;
			    } // end switch
			    parserEvent = parser.next();
			} // end while
		} catch (Throwable tr) {
			 // Products stored before the failure stay in advProduct; the half-built slot map is
			 // cleared only if no product holds it.
			 LogHandler.log("RCSADV-parseXMLADVSettings", 16, tr);
			 if (adv != null) {
				 if (advProduct == null || !advProduct.containsValue(adv))
					 adv.clear();
				 adv = null;
			 }
		}
	}

	
	/**
	 * Boolean attributes (active, status, online) become "true" only for a case-insensitive "true"
	 * and default to "false"; start-page, path, number and step are copied as given, and only when
	 * present.
	 */
	private HashMap<String, String> getADVHashItem(XmlPullParser parser, String key)
	{
		HashMap<String, String> item = new HashMap<String, String>(); 
		item.put("id", key);
		
		if(parser.getAttributeValue(null, "active")!=null)
		{
			if (parser.getAttributeValue(null, "active").compareToIgnoreCase("true") == 0)
				item.put("active", "true");
			else
				item.put("active", "false");
		}
		else
			item.put("active", "false");
		
		if(parser.getAttributeValue(null, "start-page")!=null)
		{
			String value = parser.getAttributeValue(null, "start-page");
			item.put("start-page", value);
		}
		
		if(parser.getAttributeValue(null, "path")!=null)
		{
			String value = parser.getAttributeValue(null, "path");
			item.put("path", value);
		}
		
		if(parser.getAttributeValue(null, "status")!=null)
		{
			if (parser.getAttributeValue(null, "status").compareToIgnoreCase("true") == 0)
				item.put("status", "true");
			else
				item.put("status", "false");
		}
		else
			item.put("status", "false");
		
		if(parser.getAttributeValue(null, "number") != null)
		{
			String value = parser.getAttributeValue(null, "number");
			item.put("number", value);
		}
		
		if(parser.getAttributeValue(null, "online")!=null)
		{
			if (parser.getAttributeValue(null, "online").compareToIgnoreCase("true") == 0)
				item.put("online", "true");
			else
				item.put("online", "false");
		}
		else
			item.put("online", "false");
		
		if(parser.getAttributeValue(null, "step") != null)
		{
			String value = parser.getAttributeValue(null, "step");
			item.put("step", value);
		}
		
		return item;
	}

	/**
	 * Returns the live flag object, so callers see later changes.
	 */
	public AtomicBoolean getbPresent() {
		return bPresent;
	}

	/**
	 * Replaces the flag object; later calls to Unzip and claenup then update the new object, not
	 * the old one.
	 */
	public void setbPresent(AtomicBoolean bPresent) {
		this.bPresent = bPresent;
	}
	
	
}//END CLASS
