/*
 * Loads the product description file, an XML index naming the global, arrangement, boxes and adv
 * files, then starts loading each of those. When the device is online, loadProductFile queues a
 * remote download with this object as listener; otherwise it parses the cached copy on a
 * background thread. parseProductFile fills the four file fields, which the success path then
 * loads on the UI thread. A failed download falls back to the cached copy and shows a retry
 * dialog. Any other failure ends in CustomAlerts.endApp with the no-cache title and message.
 */
package com.lanretro.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSProductFile implements RemoteCallListener{
	private static final String TAG_PRODUCT			= "product";
	private static final String TAG_ARRANGEMENT		= "arrangement";
	private static final String TAG_BOXES			= "no_hp_android";
	private static final String TAG_ADV			= "adv";
	

	private static final String A_NAME				= "name";
	private static final String A_PRENAME			= "prename";
	private static final String A_TIMESTAMP			= "timestamp";
	private static final String A_DATE				= "date";
	
	/**
	 * The four file objects are created only by parseProductFile and only overwritten, never
	 * cleared. An object from an earlier parse stays in place when the new product file lacks that
	 * tag.
	 */
	private RCSGlobalFile globalFile;
	private RCSArrangementFile arrangementFile;
	/**
	 * Held weakly, so every get() can return null once the activity is gone. A resulting exception
	 * inside loadLocalProductFile is caught and routed to displayErrorOnMainThread.
	 */
	private WeakReference<Activity> clientActivity;
	private RCSHpFile hpFile;
	/**
	 * Built lazily by createMsgErrDownProd and reused afterwards, so its message is fixed when it
	 * is first created.
	 */
	private AlertDialog adMsgErrDownProd = null;
	private RCSAdvFile advFile = null;
	/**
	 * Reset at the start of each parse and set when the XML cannot be read. parse swallows
	 * exceptions, so callers learn about a failure only through this flag.
	 */
	private volatile boolean productParseFailed = false;
	
	public RCSProductFile(Activity clientActivity)
	{
		this.clientActivity = new WeakReference<Activity>(clientActivity);
	}
	
	public void setAdMsgErrDownProd(AlertDialog adMsgErrDownProd) {
		this.adMsgErrDownProd = adMsgErrDownProd;
	}



	public AlertDialog getAdMsgErrDownProd() {
		return adMsgErrDownProd;
	}



	public RCSAdvFile getAdvFile()
	{
		return advFile;
	}

	/**
	 * Plain concatenation with no separator added, so BASE_URL must already end where the file
	 * name begins.
	 */
	private String productURL(String productFileName)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(DocumentConfiguration.BASE_URL);
		ret.append(productFileName);
		return ret.toString();
	}
	
	public void loadProductFile(String productFileName)
	{
		//reset previous product
		if(this.getAdvFile() != null) {
			// Releases the adv file left over from the previous product before a new product file
			// replaces the fields.
			this.getAdvFile().claenup();
		}
		
		ConnectionProperties productFileConnectionProperty = createProductFileConnectionProperty(productFileName);
		// The online check only decides where the file comes from. The result then arrives in
		// onRemoteCallComplete for the remote path, or in loadLocalProductFile for the offline
		// path.
		if (NetworkUtilities.isOnline(this.clientActivity.get())) {
			LogHandler.log("RCSProductFile-loadProductFile remote  file: " + productFileName, Log.INFO);
			RemoteCallTask.defaultManager.push(productFileConnectionProperty);			
		}
		else {
			// The path is relative to the app's files directory; loadLocalProductFile prefixes it
			// with getFilesDir().
			loadLocalProductFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + productFileName);
		}
	}
	
	private ConnectionProperties createProductFileConnectionProperty(String productFileName) {
		ConnectionProperties productFileConnectionProperty = new ConnectionProperties();
		productFileConnectionProperty.addProperty("mainURL", productURL(productFileName));
		productFileConnectionProperty.addProperty("fileName", productFileName);
		productFileConnectionProperty.addProperty("timeout", 15*1000);
		productFileConnectionProperty.addProperty("context", this.clientActivity.get());
		productFileConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		productFileConnectionProperty.addProperty("listener", this);
		
		// The product file is given a time to live of 0, unlike thumbnails, which take
		// DocumentConfiguration.TIME_TO_LIVE when it is set.
		productFileConnectionProperty.addProperty("timeToLive", new Integer(0));
		
		//COOKIES
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			productFileConnectionProperty.resetCookies();
			// The optional version and secure values are passed as null when unset.
			// Integer.parseInt throws on a non-numeric version, while Boolean.parseBoolean yields
			// true only for "true", ignoring case.
			productFileConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, 
					DocumentConfiguration.COOKIE_VALUE, 
					DocumentConfiguration.COOKIE_DOMAIN, 
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION == null?null:
						Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)), 
					DocumentConfiguration.COOKIE_SECURE == null?null:
						Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE))
					);
		} 
		return productFileConnectionProperty;
	}
	
	private void loadLocalProductFileOnThread(final String productLocalPath) {
		Thread productThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				loadLocalProductFile(productLocalPath);					
			}
		});
		// Reading and parsing run off the UI thread at minimum priority; only the follow-up loads
		// and dialogs are posted back with runOnUiThread.
		productThread.setPriority(Thread.MIN_PRIORITY);
		productThread.start();
	}

	private void loadLocalProductFile(String productLocalPath) {
		try {
	        File rootDir = this.clientActivity.get().getFilesDir();
	 		String fullFilePath = rootDir.getAbsolutePath() + "/" + productLocalPath;
	        File file = new File(fullFilePath);
	        if (file.exists()) {
				LogHandler.log("RCSProductFile-loadLocalProductFile: file: " + productLocalPath, Log.INFO);
				InputStream inputStream = new FileInputStream(file);
				// parse is given no connection or HTTP objects here, since this stream comes from
				// the cached file rather than a download.
				parse(inputStream, null, null);
				inputStream.close();
				if (productParseFailed) {
					displayErrorOnMainThread();
					return;
				}
				// Arrangement and adv are loaded only if their tags were present. The global file
				// receives hpFile, which may still be null when the boxes tag is absent.
				this.clientActivity.get().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (arrangementFile != null){
							arrangementFile.loadArrangementFile();
						}
						if (globalFile != null) {
							globalFile.loadGlobalFile(hpFile);
						}
						else
						{
							// A missing product tag is fatal on the offline path, even when the
							// other files were loaded.
							displayErrorOnMainThread();
						}	
						
						if(advFile != null)
						{
							advFile.loadadvFile();
						}
					}
				});		        	
	        }
	        else {
				LogHandler.log("RCSProductFile-NO!! loadLocalProductFile  file: " + productLocalPath, Log.INFO);
				displayErrorOnMainThread();
	        }			
		}
		catch (Throwable e) {
			LogHandler.log("RCSProductFile-NO!! loadLocalProductFile  file: " + productLocalPath, Log.INFO, e);
			displayErrorOnMainThread();
		}
	}
	
	private void displayErrorOnMainThread() {
		this.clientActivity.get().runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				// Each clientActivity.get() is resolved when the runnable runs, not when it is
				// posted.
				CustomAlerts.endApp(DocumentControllerMain.getAppMessage().getNoCacheTitle(clientActivity.get()), 
						DocumentControllerMain.getAppMessage().getNoCacheMessage(clientActivity.get()), clientActivity.get());
			}
		});		        	
	}

	//on failure, load the file from the local cache if it's available
	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
		// Any status other than 200, or a null HTTP helper, counts as a failed download.
		try {
			if((httpSupport != null)
				&& (httpSupport.statusCode == 200))
			{
				//cerca di caricare il file arrangement
				if (arrangementFile != null){
					// On success the parsed fields are used directly; productParseFailed is not
					// consulted on this path.
					arrangementFile.loadArrangementFile();
				}
				
				//cerca di caricare il file indice
				if (globalFile != null){
					globalFile.loadGlobalFile(hpFile);
				}
				
				//load adv file
				if (advFile != null){
					advFile.loadadvFile();
				}
				
			}
			else {
				// Falls back to the cached copy under STORE_FOLDER, using the file name stored in
				// the connection properties, and then also shows the retry dialog.
				loadLocalProductFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + property.getProperty("fileName"));
				
				//--------------------------------------
				//Mostro messaggio errore download file
				//--------------------------------------
				showMsgErrDownProd();
				
			}
		}
		catch (Throwable e) {
			LogHandler.log("RCSProductFile.onRemoteCallComplete", Log.INFO, e);
			displayErrorOnMainThread();
		}
	}
	
	public void showMsgErrDownProd() {
		// The dialog is created at most once per instance. Later calls reuse it even if globalFile
		// has since changed its message.
		if (adMsgErrDownProd == null) {
			createMsgErrDownProd();
		}
		
		if (adMsgErrDownProd != null) {
		     //------------------------
		     //Visualizza il messaggio
		     //------------------------		
		     adMsgErrDownProd.show();
		}
	}

	public void createMsgErrDownProd() {
		String sMsgErrDownProd = "";
		if (globalFile != null) {
			sMsgErrDownProd = globalFile.getsMsgErrDownProd();
		}
		
		// Uses the message from the global file when one is present and non-empty; otherwise it
		// falls back to the string resource.
		if (sMsgErrDownProd == null || sMsgErrDownProd.isEmpty()) {
			sMsgErrDownProd = clientActivity.get().getString(R.string.MsgErrDownProd);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.clientActivity.get());
		builder.setTitle(clientActivity.get().getString(R.string.MsgErrDownProdTitle));
		builder.setMessage(sMsgErrDownProd);
		builder.setNegativeButton("CHIUDI", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {	 
	    		dialog.cancel();
	    	}
		});
		builder.setPositiveButton("RIPROVA", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// Retry reloads the product named by the productFile string resource, not
		    	// necessarily the name first passed to loadProductFile.
		    	loadProductFile(clientActivity.get().getString(R.string.productFile));
		    	dialog.dismiss();
		    }
		});
		// consumes every key press, so the dialog cannot be dismissed with the keys
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});

		adMsgErrDownProd = builder.create();
	}
	
	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
		// A null stream is ignored. Parse errors are only logged here; parseProductFile records a
		// failed parse in productParseFailed.
		if (inputStream != null) {
			try {			
				parseProductFile(inputStream);
				LogHandler.log("RCSProductFile-parse", Log.INFO);
			} catch (Exception e) {
				LogHandler.log("RCSProductFile-parse", Log.INFO, e);
			}
		}
	}
	
	private void parseProductFile(InputStream inputStream)
	{
		// Locks on this so that a background local parse and another parse cannot fill the fields
		// at the same time; the flag is reset under the same lock.
		synchronized (this) {
			productParseFailed = false;
			try {
			    XmlPullParserFactory parserCreator;
			    parserCreator = XmlPullParserFactory.newInstance();
			    XmlPullParser parser = parserCreator.newPullParser();
		        parser.setInput( inputStream, null );
		        int parserEvent = parser.getEventType();
		        String tag;
		        while (parserEvent != XmlPullParser.END_DOCUMENT){
		                switch (parserEvent) {
		                case XmlPullParser.START_TAG:
		                	tag = parser.getName();
		                	// Tag names are matched ignoring case. A repeated tag replaces the
		                	// earlier object, so the last occurrence wins.
		                	if (tag.compareToIgnoreCase(TAG_PRODUCT) == 0) { //product
		                		globalFile = new RCSGlobalFile(this.clientActivity.get(), 
		                				parser.getAttributeValue(null, A_NAME), 
		                				parser.getAttributeValue(null, A_TIMESTAMP), 
		                				parser.getAttributeValue(null, A_DATE)); 	
		                	}
		                	else if (tag.compareToIgnoreCase(TAG_ARRANGEMENT) == 0) { //arrangement
		                		// The optional prename is prepended to the name; for example,
		                		// prename "it_" and name "arr.xml" give "it_arr.xml". A missing
		                		// prename adds nothing.
		                		String spre = parser.getAttributeValue(null, A_PRENAME);
		                		if (spre == null)
		                			spre = "";
		                		
		                		arrangementFile = new RCSArrangementFile(this.clientActivity.get(), 
		                				spre + parser.getAttributeValue(null, A_NAME),
		                				parser.getAttributeValue(null, A_TIMESTAMP),
		                				parser.getAttributeValue(null, A_DATE)); 
	                	}
		                	else if (tag.compareToIgnoreCase(TAG_BOXES) == 0) { //boxes
		                		hpFile = new RCSHpFile(this.clientActivity.get(), 
		                				parser.getAttributeValue(null, A_NAME),
		                				parser.getAttributeValue(null, A_TIMESTAMP),
		                				parser.getAttributeValue(null, A_DATE)); 
	                	}
		                	else if (tag.compareToIgnoreCase(TAG_ADV) == 0) { 
		                		advFile = new RCSAdvFile(this.clientActivity.get(), 
		                				parser.getAttributeValue(null, A_NAME),
		                				parser.getAttributeValue(null, A_TIMESTAMP),
		                				parser.getAttributeValue(null, A_DATE)); 	                		
	                	}
		                	
		                	break;
		                }
		                parserEvent = parser.next();
		        }
				} catch (Exception e) {
					LogHandler.log("RCSProductFile-parseProductFile", Log.INFO, e);
					productParseFailed = true;
				}
		}
	}
	
	public RCSHpFile getHpFile() {
		return hpFile;
	}
	
}
