/*
 * Loads an arrangement XML file and turns it into two maps, groups and products, each keyed by
 * name. The file comes either from a queued remote download or from a stored copy under the app's
 * files directory, which is read on a background thread. loadArrangementFile chooses the source.
 * The remote path hands connection properties to RemoteCallTask with this object set as the
 * listener, so results come back through parse and onRemoteCallComplete. onRemoteCallComplete
 * falls back to the stored copy when the HTTP status is not 200. After a parse, this object is
 * published through the static instance, and each parse clears and refills both maps in place.
 */
package com.lanretro.document;

import android.app.Activity;
import android.util.Log;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSArrangementFile implements RemoteCallListener {
	
	/**
	 * The activity is held weakly so this object does not keep it from being collected, and each
	 * use calls get() at the moment it is needed.
	 */
	private WeakReference<Activity>		clientActivity		= null;
	
	/**
	 * Parsed from the constructor string, where 0 means the value was absent or not numeric; with
	 * 0, no timeStamp property is sent.
	 */
	private	long	arrangementTimestamp	= 0;
	private String  arrangementDate			= null;
	private String	arrangementFileName		= null;
	
	/**
	 * Null until the first parse, then cleared and refilled in place, so a map obtained from a
	 * getter sees the contents of the latest parse.
	 */
	private HashMap<String,RCSArrangementGroup> 	arrangementGroups;
	private HashMap<String,RCSArrangementProduct>	arrangementProducts;
	
	// Instance
	private static RCSArrangementFile		instance	= null;

	/**
	 * Tag names are matched case-insensitively in parseArrangementFile.
	 */
	private static final String TAG_GROUP		=	"group";
	private static final String TAG_PRODUCT		=	"product";
	private static final String TAG_ITEM		=	"item";
	
	//	Group's attributes
	private static final String A_NAME			=	"name";
	private static final String A_POSITION		=	"position";
	private static final String A_TITLE			=	"title";

	//  Product's attributes
	private static final String	A_ADVNAME		= 	"advname";
	private static final String A_GROUP			=	"group";
	private static final String A_MAIN_PRODUCT	=	"mainProduct";
	private static final String A_TITLE_INSIDE_GROUP	=	"titleInsideGroup";
	private static final String A_TITLE_OUTSIDE_GROUP	=	"titleOutsideGroup";
	private static final String A_COLOR			= 	"color";
	
	/**
	 * Red, green and blue separated by commas; it is used when a product has no color attribute
	 * and is parsed by RCSArrangementProduct.
	 */
	private static final String DEFAULT_PDF_COLOR = "255,255,255";
		
	//	Item's attributes
	private static final String	A_TYPE			=	"type";
	private static final String	A_URL			=	"url";
	
	// CONSTRUCTOR
	
	public RCSArrangementFile(Activity clientActivity, String arrangementFileName, String arrangementTimestamp, String arrangementDate) {
		this.clientActivity 			= 	new WeakReference<Activity>(clientActivity) ;
		this.arrangementFileName		=	arrangementFileName;
		// For example "1700" gives 1700, while null or "abc" gives 0.
		this.arrangementTimestamp		=	getArrangementTimestamp(arrangementTimestamp);
        this.arrangementDate			=   arrangementDate;
		
	}

	// PUBLIC METHODS
	public HashMap<String, RCSArrangementGroup> getArrangementGroups() {
		return arrangementGroups;
	}
	
	public HashMap<String, RCSArrangementProduct> getArrangementProducts() {
		return arrangementProducts;
	}
	
	// STATIC

	public static RCSArrangementFile  getRCSArrangementFileInstance() {
		return 	instance;
	}

	/**
	 * Any parse failure, including a value beyond the long range, is swallowed and gives 0.
	 */
	private long getArrangementTimestamp(String timestamp) {
		long l	=	0;
	
		if(timestamp!=null) {
			try {
				l	=	Long.parseLong(timestamp);
			} catch (Throwable e) {}
		}
		
		return l;
	}

	
	/**
	 * The file name is appended straight after BASE_URL with no separator, so BASE_URL must
	 * already end with whatever separator it needs.
	 */
	private String arrangementURL () {
		
		StringBuffer ret = new	StringBuffer();
		
		ret.append(DocumentConfiguration.BASE_URL);
		ret.append(arrangementFileName);
		
		return ret.toString();
	}
	
	/**
	 * Builds the properties the connection layer reads: URL, file name, a 15000 timeout, activity,
	 * store folder, and this object as listener. timeToLive is added only when TIME_TO_LIVE is
	 * non-null; it is parsed as an int, so a non-numeric value throws here. timeStamp is added
	 * only when it is non-zero.
	 */
	private ConnectionProperties createArrangementConnectionProperties()
	{
		ConnectionProperties	arrangementConnectionProperty	=	new ConnectionProperties();
		
		arrangementConnectionProperty.addProperty("mainURL", arrangementURL());
		arrangementConnectionProperty.addProperty("fileName", arrangementFileName);
		arrangementConnectionProperty.addProperty("timeout", 15000);
		arrangementConnectionProperty.addProperty("context", clientActivity.get());
		arrangementConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		arrangementConnectionProperty.addProperty("listener", this);
		
		if(DocumentConfiguration.TIME_TO_LIVE != null)
			arrangementConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		
		if(arrangementTimestamp != 0)
			arrangementConnectionProperty.addProperty("timeStamp", arrangementTimestamp);
		
		// The cookie list is reset first so only the configured cookie is sent; version and secure
		// stay null when unset and are otherwise parsed from their strings.
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			arrangementConnectionProperty.resetCookies();
			arrangementConnectionProperty
					.setCoockiesValue(DocumentConfiguration.COOKIE_NAME,
							DocumentConfiguration.COOKIE_VALUE,
							DocumentConfiguration.COOKIE_DOMAIN,
							DocumentConfiguration.COOKIE_PATH,
							DocumentConfiguration.COOKIE_VERSION == null ? null
									: Integer
											.parseInt(DocumentConfiguration.COOKIE_VERSION),
							DocumentConfiguration.COOKIE_SECURE == null ? null
									: Boolean
											.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		return arrangementConnectionProperty;
	}
	

	/**
	 * A remote load is queued when the device is online and either needToLoad says so or no
	 * gallery index exists yet. Offline, the stored copy is read only when no gallery index
	 * exists; otherwise nothing is loaded and the current maps stay as they are.
	 */
	public void loadArrangementFile() {
		
		ConnectionProperties	globalConnectionProperty	= 	createArrangementConnectionProperties();

		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		
		if (NetworkUtilities.isOnline(clientActivity.get()) && (NetworkUtilities.needToLoad(globalConnectionProperty) || gallery == null || gallery.getIndex() == null)) {
			LogHandler.log("RCSArrangementFile-loadArrangementFile remote  file: "+arrangementFileName, Log.INFO);
			RemoteCallTask.defaultManager.push(globalConnectionProperty, ConnectionManager.DEFAULT_CONNECTION_MANAGER);

		} else if (gallery == null || gallery.getIndex() == null) {
			// The path is relative, and loadArrangementLocalFile prefixes it with the app's files
			// directory.
			loadArrangementLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/"+arrangementFileName);
		}

	}

	/**
	 * Runs on a worker thread. A missing file is skipped without a message, and any error while
	 * opening or parsing is logged and not rethrown.
	 */
	private void loadArrangementLocalFile(String arrangementName) {
		try {
			 	
	        File rootDir = clientActivity.get().getFilesDir();
	        String fullFilePath = rootDir.getAbsolutePath()+"/"+arrangementName;
	        File file = new File(fullFilePath);
	        if (file.exists()) {
	        	LogHandler.log("RCSArrangementFile-loadArrangementLocalFile: file: "+arrangementName, Log.INFO);
				InputStream inputStream = new FileInputStream(file);
				// Goes through the same callback as a download, with null properties, so local and
				// remote content are parsed and published the same way.
				parse(inputStream, null, null);
				inputStream.close();
	        }
		} catch (Throwable e) {
			LogHandler.log("RCSArrangementFile-loadArrangementLocalFile:  file: "+arrangementName,Log.INFO,e);
		}
	}

	/**
	 * Receives the content stream; a null stream is ignored and leaves instance unchanged.
	 */
	@Override
	public void parse(InputStream inputStream,
			ConnectionProperties connectionProperties, HTTPUtility httpSupport) {
		if (inputStream != null) {
			try {
				parseArrangementFile(inputStream);
				
				// parseArrangementFile catches its own errors, so this line also runs after a
				// parse that stopped partway and publishes whatever was read up to then.
				instance	=	this;
				
				LogHandler.log("RCSArrangementFile-parse", Log.INFO);
			} catch (Exception e) {
				LogHandler.log("RCSArrangementFile-parse", Log.INFO, e);
			}
		}
	}

	/**
	 * Walks pull-parser events. Group tags are stored as soon as they start. Product attributes
	 * are buffered from the start tag to the matching end tag, and an hgLogo item URL is collected
	 * in between. A repeated name replaces the earlier entry in its map.
	 */
	private void parseArrangementFile(InputStream inputStream) {
		try {
			
			RCSArrangementGroup 	groupItem				= null;
			RCSArrangementProduct	productItem				= null;
			String					productXmlAdvName		= null;
			String					productXmlGroup			= null;
			String					productXmlMainProduct	= null;
			String					productXmlName			= null;
			String					productXmlPosition		= null;
			String					productXmlTitle			= null;
			String					productXmlTitleInsideGroup	= null;
			String					productXmlTitleOutsideGroup	= null;
			String					productXmlHgLogo			= null;
			// Buffered product fields, reset after each product end tag so values from one product
			// never carry into the next.
			String					productXmlColor		= DEFAULT_PDF_COLOR;
			
			boolean				insideTagProduct	= false;
			
			XmlPullParserFactory parserCreator =  XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(inputStream, null);
		
			int parserEvent = parser.getEventType();
		
			// The maps are cleared rather than replaced, so references already handed out by the
			// getters stay live.
			if (arrangementGroups == null) {
				arrangementGroups = new HashMap<String, RCSArrangementGroup>();
			} else {
				arrangementGroups.clear();
			}
			
			if (arrangementProducts == null) {
				arrangementProducts = new HashMap<String, RCSArrangementProduct>();
			} else {
				arrangementProducts.clear();
			}
			
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_DOCUMENT:	
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.compareToIgnoreCase(TAG_GROUP)	== 	0) {
						groupItem 	=	new RCSArrangementGroup(
														parser.getAttributeValue(null, A_NAME),
														parser.getAttributeValue(null, A_POSITION),
														parser.getAttributeValue(null, A_TITLE)
														);
						arrangementGroups.put(groupItem.getName(), groupItem);
					} else if (tag.compareToIgnoreCase(TAG_PRODUCT)	== 	0) {
						productXmlAdvName 			= parser.getAttributeValue(null, A_ADVNAME);
						productXmlGroup				= parser.getAttributeValue(null, A_GROUP);
						productXmlMainProduct		= parser.getAttributeValue(null, A_MAIN_PRODUCT);
						productXmlName				= parser.getAttributeValue(null, A_NAME);
						productXmlPosition			= parser.getAttributeValue(null, A_POSITION);
						productXmlTitle				= parser.getAttributeValue(null, A_TITLE);
						productXmlTitleInsideGroup	= parser.getAttributeValue(null, A_TITLE_INSIDE_GROUP);
						productXmlTitleOutsideGroup	= parser.getAttributeValue(null, A_TITLE_OUTSIDE_GROUP);
						productXmlColor				= parser.getAttributeValue(null, A_COLOR);
						
						if (productXmlColor==null)
							productXmlColor = DEFAULT_PDF_COLOR;
						
						insideTagProduct			= true;
					} else if (tag.compareToIgnoreCase(TAG_ITEM)	== 	0) {
						// Item tags count only between a product's start and end tags, and only
						// type "hgLogo" is used; if there are several, the last URL wins.
						if (insideTagProduct) {
							String attrItem	= parser.getAttributeValue(null, A_TYPE);
							if ("hgLogo".equals(attrItem)) {
								productXmlHgLogo 	= parser.getAttributeValue(null, A_URL);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					// The product is built only at its end tag so that nested items are seen
					// first. For example, product name="A" containing item type="hgLogo" url="x"
					// yields product A with hgLogo "x".
					if (endTag.compareToIgnoreCase(TAG_PRODUCT)	== 	0) {
						productItem = new RCSArrangementProduct(
																productXmlAdvName,
																productXmlGroup,
																productXmlMainProduct,
																productXmlName,
																productXmlPosition,
																productXmlTitle,
																productXmlTitleInsideGroup,
																productXmlTitleOutsideGroup,
																productXmlHgLogo,
																productXmlColor
																);
						arrangementProducts.put(productItem.getName(), productItem);
						
						productXmlAdvName 			= null;
						productXmlGroup				= null;
						productXmlMainProduct		= null;
						productXmlName				= null;
						productXmlPosition			= null;
						productXmlTitle				= null;
						productXmlTitleInsideGroup	= null;
						productXmlTitleOutsideGroup = null;
						productXmlHgLogo			= null;
						insideTagProduct			= false;
						productXmlColor				= DEFAULT_PDF_COLOR;
						
					} else if (endTag.compareToIgnoreCase(TAG_ITEM) == 0) {
						
					}
				
					break;
				}
				
				parserEvent = parser.next();
			}
			
		} catch (Throwable e) {
			LogHandler.log("RCSArrangementFile-parseGlobalFile", Log.INFO, e);
		}
	}
	
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperties,
			HTTPUtility httpSupport) {
		try {
			// A null helper or any status other than 200 triggers a read of the stored copy; on
			// 200 this method does nothing further.
			if (httpSupport == null || httpSupport.statusCode != HttpURLConnection.HTTP_OK) {
				// The file name is taken from the returned properties rather than from the field.
				loadArrangementLocalFileOnThread(DocumentConfiguration.STORE_FOLDER	+ "/" + connectionProperties.getProperty("fileName"));
			}
		} catch (Throwable t) {
			LogHandler.log("RCSArrangementFile.onRemoteCallComplete", Log.INFO,	t);
		}
	}

	/**
	 * Returns immediately and the maps are filled later on the new thread, so callers cannot
	 * expect results when this call returns.
	 */
	private void loadArrangementLocalFileOnThread(
			final String arrangementFilePath) {
		Thread 	globalThread = new Thread(
				new Runnable() {
					
					@Override
					public void run() {
							loadArrangementLocalFile(arrangementFilePath);
					}
				}
				);
		globalThread.setPriority(Thread.NORM_PRIORITY);
		globalThread.start();
		
	}

}
