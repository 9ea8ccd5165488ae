package com.lanretro.document;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.viewer.R;

/**
 * Holds the document engine settings as static fields read from resources. loadConfiguration fills
 * them, and any field it does not reach keeps its declared default or its earlier value.
 */
public class DocumentConfiguration {
	// global configuration
	public static String BASE_URL=null;
	
	// number of issues to keep in memory
	public static int NUMBER_OF_ISSUE=0;
	
	// index file name
	public static String INDEX_FILE_NAME=null;
	
	// local store folder
	public static String STORE_FOLDER="lanretroDocument";
	
	// page configuration
	public static String PAGE_PREFIX=null;
	public static String PAGE_FILE_EXTENSION=null;
	
	// enliven configuration
	public static String TIME_TO_LIVE=null;
	
	// page text configuration
	// page text availability
	public static boolean PAGE_NUMBER_AVAILABLE=false;
	
	// page text
	public static String PAGE_NUMBER_STRING=null;
	
	// font size
	public static int PAGE_NUMBER_SIZE;
	// font color
	public static int PAGE_NUMBER_TEXT_COLOR;
	public static int PAGE_NUMBER_BK_COLOR;
	public static Typeface PAGE_NUMBER_FONT;

	// cookie configuration
	public static boolean COOKIE_AVAILABILITY=false;
	public static String COOKIE_SECURE=null;
	public static String COOKIE_VERSION=null;
	public static String COOKIE_PATH=null;
	public static String COOKIE_DOMAIN=null;
	public static String COOKIE_VALUE=null;
	public static String COOKIE_NAME=null;

	// Gallery arrow availability
	public static boolean ADD_GALLERY_ARROW=false;
	public static Drawable LEFT_ARROW_DRAWABLE=null;
	public static Drawable RIGHT_ARROW_DRAWABLE=null;
	
	// PDF dimensions
	public static int PDF_WIDTH;
	public static int PDF_HEIGHT;
	
	// bitmap for video Enlive
	public static Bitmap VIDEO_ENLIVE=null;
	public static Bitmap GALLERY_ENLIVE=null;

	// Nielsen parameter
	public static String NIELSEN=null;

	// preferred issue loading
	public static boolean LOAD_PREISSUE=false;
	
	/**
	 * Only "true" or "yes", in any letter case, set the flag. Any other text, including an empty
	 * string, clears it.
	 */
	private void loadPreferredIssueConfiguration(Activity activity) {
		String s=activity.getResources().getString(R.string.loadPreIssue);
		
		if (s.compareToIgnoreCase("true")==0 || s.compareToIgnoreCase("yes")==0) {
			LOAD_PREISSUE=true;
		} else
			LOAD_PREISSUE=false;
	}

	
	private void loadGalleryConfiguration(Activity activity) {
		// load arrow availability
		String s=activity.getResources().getString(R.string.addGalleryArrows);
	
		if (s.compareToIgnoreCase("true")==0 || s.compareToIgnoreCase("yes")==0) {
			ADD_GALLERY_ARROW=true;
		} else
			ADD_GALLERY_ARROW=false;

		// The arrow drawables load only when arrows are enabled. Otherwise they keep their earlier
		// value, which is null on the first load.
		if (ADD_GALLERY_ARROW) {
			LEFT_ARROW_DRAWABLE=activity.getResources().getDrawable(R.drawable.scroll_sx);
			RIGHT_ARROW_DRAWABLE=activity.getResources().getDrawable(R.drawable.scroll_dx);
		}
	}

	
	/**
	 * An empty cookie name turns cookies off and leaves the other cookie fields untouched. Each
	 * optional part is stored only when its string is non-empty, so an empty resource keeps the
	 * earlier value.
	 */
	private void loadCookieConfiguration(Activity activity) {
		// load the cookie configuration
		String tmp=activity.getResources().getString(R.string.cookie_name);
		
		if (tmp.length()>0) {
			COOKIE_AVAILABILITY=true;
			COOKIE_NAME=tmp;

			// load domain
			tmp=activity.getResources().getString(R.string.cookie_domain);
			if (tmp.length()>0)
				COOKIE_DOMAIN=tmp;
			
			// load path
			tmp=activity.getResources().getString(R.string.cookie_path);
			if (tmp.length()>0)
				COOKIE_PATH=tmp;
			
			// load secure
			tmp=activity.getResources().getString(R.string.cookie_secure);
			if (tmp.length()>0)
				COOKIE_SECURE=tmp;
			
			// load value
			tmp=activity.getResources().getString(R.string.cookie_value);
			if (tmp.length()>0)
				COOKIE_VALUE=tmp;
			
			// load version
			tmp=activity.getResources().getString(R.string.cookie_version);
			if (tmp.length()>0)
				COOKIE_VERSION=tmp;
				
		} else {
			// disable cookie availability
			COOKIE_AVAILABILITY=false;
		}
	}
	
	
	/**
	 * A non-numeric pageTextSize makes parseInt throw. The throw is caught here, so the later page
	 * text settings keep their previous values and the outer configuration load goes on.
	 */
	private void loadPageTextConfiguration(Activity activity) {
		try {
			// load page availability
			String tmp=activity.getResources().getString(R.string.pageNumberAvailable);
			
			if (tmp.compareToIgnoreCase("true")==0 || tmp.compareToIgnoreCase("yes")==0) {
				PAGE_NUMBER_AVAILABLE=true;
			} else
				PAGE_NUMBER_AVAILABLE=false;

			if (PAGE_NUMBER_AVAILABLE) {	
				// load the text
				PAGE_NUMBER_STRING=activity.getResources().getString(R.string.pageTextString);
		
				// load font size		
				PAGE_NUMBER_SIZE=Integer.parseInt(activity.getResources().getString(R.string.pageTextSize));
	
				// load text color
				PAGE_NUMBER_TEXT_COLOR=activity.getResources().getColor(R.color.pageTextColor);

				// load text background  color
				PAGE_NUMBER_BK_COLOR=activity.getResources().getColor(R.color.pageTextBackGround);
				// A missing or unreadable font asset only sets PAGE_NUMBER_FONT to null. The size
				// and colors loaded above stay as they are.
				try {
					// load optional font
					String font=activity.getResources().getString(R.string.pageTextFont);
					PAGE_NUMBER_FONT= Typeface.createFromAsset(activity.getAssets(),font);
				} catch (Throwable tr) {
					LogHandler.log("DocumentControllerMain.loadPageTextConfiguration FONT", 4, tr);
					PAGE_NUMBER_FONT=null;
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.loadPageTextConfiguration", 4, tr);
		}
	}

	/**
	 * Steps run in order inside one try. The first failure, such as a non-numeric pdf_width or
	 * numberOfIssue, skips every later step, including the page text, gallery, cookie and
	 * preferred issue settings, and those keep their previous values.
	 */
	public void loadConfiguration(Activity activity) {
		try {
			// load base url
			DocumentConfiguration.BASE_URL=activity.getResources().getString(R.string.baseurlsynd);
			
			// load index file name
			INDEX_FILE_NAME=activity.getResources().getString(R.string.indexFile);
	
			// load time to live parameter
			DocumentConfiguration.TIME_TO_LIVE=activity.getResources().getString(R.string.timeToLive);
			
			// load nielsen parameter
			DocumentConfiguration.NIELSEN=activity.getResources().getString(R.string.nielsen);
	
			// load PDF render dimension
			DocumentConfiguration.PDF_WIDTH=Integer.parseInt(activity.getResources().getString(R.string.pdf_width));
			DocumentConfiguration.PDF_HEIGHT=Integer.parseInt(activity.getResources().getString(R.string.pdf_height));
	
			// create bitmap icon for pdf view
			VIDEO_ENLIVE=BitmapFactory.decodeResource(activity.getResources(), R.drawable.enliveicon);
			GALLERY_ENLIVE=BitmapFactory.decodeResource(activity.getResources(), R.drawable.enliveiconimagegallery);
	
			// load page name prefix
			PAGE_PREFIX=activity.getResources().getString(R.string.pagePrefix);
			
			// load page file extension
			PAGE_FILE_EXTENSION=activity.getResources().getString(R.string.pageFileExtension);
			
			// load the number of issue to keep in memory
			NUMBER_OF_ISSUE=Integer.parseInt(activity.getResources().getString(R.string.numberOfIssue));
			
			// load page number configuration
			loadPageTextConfiguration(activity);
	
			// load gallery configuration
			loadGalleryConfiguration(activity);
			
			// load cookie configuration
			loadCookieConfiguration(activity);
			
			// load preferred issue configuration
			loadPreferredIssueConfiguration(activity);
			
		} catch (Throwable tr) {
			LogHandler.log("Configuration parameters not correct", 4, tr);
		}
	}

	/**
	 * Overwrites the width loaded from resources until the next loadConfiguration call.
	 */
	public static void setWidth(int nPageWidth) {
		PDF_WIDTH=nPageWidth;
	}

	public static void setHeight(int nPageHeight) {
		PDF_HEIGHT=nPageHeight;
	}
}
