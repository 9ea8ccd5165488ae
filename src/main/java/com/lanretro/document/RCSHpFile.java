/*
 * Loads a home-page layout XML, either freshly downloaded or from the app's local store, into maps
 * of RCSBox and RCSGalleryBox keyed by their "pos" attribute. It then reports start, success or
 * failure to the home-page delegate on the UI thread. The main issue and, when LOAD_PREISSUE is
 * on, a local-edition issue are loaded first. A counter advanced by didloadissue decides when the
 * XML itself is fetched. The box with pos "0" and gallery boxes of type "pre" get their images and
 * links from those issues, so the issues must be set before parsing.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSApplication;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSHpFile implements RemoteCallListener, IRCSHpFile{
	private static final String TAG_BOX = "box";
	private static final String TAG_GALLERY = "gallerybox";

	public static final String TYPE_URL = "url";
	public static final String TYPE_PRE = "pre";
	public static final String TYPE_PDF = "pdf";
	public static final String TYPE_IMG = "img";
	public static final String HP_IMAGES_FOLDER = "hpimages";
	public static final String DEFAULT_PREFERED_EDITION = "CORRIEREFC_MILANO_WEB";
	
	/**
	 * Threshold for canloadhpFile: the home-page XML is requested only when the counter reaches
	 * exactly 2.
	 */
	public static final int MAX_LOADED_ISSUE = 2; 
	
	private static final String A_POS = "pos";
	private static final String A_TYPE = "type";
	private static final String A_COVERP = "coverP";
	private static final String A_COVERL = "coverL";
	private static final String A_LINK = "link";
	private static final String A_TITLE = "title";
	private static final String A_PRODUCT = "product";
	private static final String A_COVER = "cover";
	private static final String A_SHOWLAYERNEW = "showLayerNew";
	private static final String A_COVERLAYERNEW = "coverLayerNew";
	private static final String A_URL = "url";
	private static final String A_TIMESTAMP = "timestamp";
	private static final String A_DISABLEBOX = "disableBox";
	private static final String A_URL_IMGPROD = "url_imgprod";
	private static final String A_URL_PRODTYPE = "prodType";
	
	public static final String PRODTYPE_NIL = "0";
	public static final String PRODTYPE_TITLE = "1";
	public static final String PRODTYPE_IMG = "2";
	
	/**
	 * Shared last-loaded object: parsehpFile and firefail both set it, so getRCShpFileInstance
	 * returns null until one of them has run.
	 */
	private static RCSHpFile instance = null;
	/**
	 * The Activity is held weakly; its files dir and context are read through get() for paths,
	 * network checks and connection properties.
	 */
	private WeakReference<Activity> clientActivity;
	private String hpFileName;
	private long hpTimestamp;
	private String hpDate;
	private HashMap<Integer, RCSBox> boxes;
	private HashMap<Integer, RCSGalleryBox> galleryboxes;
	/**
	 * True from firestartdownload until the next success or failure; on success it causes the
	 * local image folder to be wiped.
	 */
	private boolean bdownloading;
	private HPIssue hpMainIssue;
	private HPIssue hpPreIssue;
	private String hpTitle = "";
	private int canloadhpFile; //serve per caricare hpfile alla fine dell'intero caricamento delle edizioni
	public static final String PREFERED_LOCAL_EDITION_HOME = "PreferedLocalEditionHome";
	public static final String LOCAL_EDITION_NAME_HOME = "localEditionNameHome";
	public static final String LOCAL_EDITON_TITLE_HOME = "localEditonTitleHome";
    /**
     * With a pre-issue the counter starts at 0, so two didloadissue calls (main, then pre) are
     * needed before the XML loads; without one it starts at 1 and one call suffices.
     */
    public RCSHpFile(Activity cl, String boxesFileName,  String boxesTimestamp, String boxesDate){
    	clientActivity =  new WeakReference<Activity>(cl);
    	hpFileName = boxesFileName;
    	hpTimestamp = gethpTimestamp(boxesTimestamp);
    	hpDate = boxesDate;
    	bdownloading = false;
    	hpMainIssue = new HPIssue("", "", clientActivity.get(), null);
    	if(DocumentConfiguration.LOAD_PREISSUE){
    		canloadhpFile = 0;
    		hpPreIssue = new HPIssue("", "", clientActivity.get(), null);
    	}
    	else
    		canloadhpFile = 1;
    	
    }
    public HashMap<Integer, RCSBox> getBoxes() {
		return boxes;
	}
    public HashMap<Integer, RCSGalleryBox> getGalleryboxes() {
		return galleryboxes;
	}
    public String getHpTitle() {
		return hpTitle;
	}
    
    /*
     * forzo il caricamento di hpFile indipendentemente dal fatto che siano stati scaricati tutti le issue
     */
    public void retryload(){
    	// Resetting the counter before didloadglobal replays the same issue-then-XML sequence as
    	// the first load.
    	if(DocumentConfiguration.LOAD_PREISSUE){
    		canloadhpFile = 0;
    	}
    	else
    		canloadhpFile = 1;
    	didloadglobal();
    	
    }
    /**
     * Starting the counter at 1 means the single didloadissue that follows this main-issue load
     * reaches 2 and fetches the XML, with no pre-issue step.
     */
    public void relaodJustIssue(Issue issue){
    	hpMainIssue.set(issue.getIssueName(), issue.getIssueTitle(), this);
    	hpTitle = issue.getIssueTitle();
		canloadhpFile = 1; //per essere sicuro...
		hpMainIssue.loadIssue(issue.getProduct());
    }
    public static RCSHpFile getRCShpFileInstance(){
    	return instance;
    }
    /**
     * A null or non-numeric string yields 0, which createhpConnectionProperties treats as "no
     * timestamp".
     */
    private long gethpTimestamp(String arrangementTimestamp){
    	if (arrangementTimestamp != null) {
    		try {
    			return Long.parseLong(arrangementTimestamp);
    		}
    		catch (Throwable e){
    		}
    	}
    	return 0;
    }
    
    public RCSBox getBox(int pos){
    	RCSBox b = null;
    	try {
    		// The lookup is by key, so a position passing the 0..size-1 range check can still
    		// return null if the XML left a gap in its pos values.
    		if (boxes == null || pos < 0 || pos >= boxes.size())
    			return b;
    		b =  boxes.get(pos);
    	}
    	catch (Throwable tw){
    		LogHandler.log("RCSHpFile-getBox: " + pos, 4, tw);
    	}
    	
    	return b;
    }
    
    public RCSGalleryBox getGalleryBox(int pos){
    	RCSGalleryBox b = null;
    	try {
    		if (galleryboxes == null || pos < 0 || pos >= galleryboxes.size())
    			return b;
    		b =  galleryboxes.get(pos);
    	}
    	catch (Throwable tw){
    		LogHandler.log("RCSHpFile-RCSGalleryBox: " + pos, 4, tw);
    	}
    	
    	return b;
    }
    public void clearboxes(){
    	try {
    		if (boxes != null)
    			boxes.clear();
    		if (galleryboxes != null)
    			galleryboxes.clear();
    	}
    	catch (Throwable tw){
    		LogHandler.log("RCSHpFile-clearboxes ", 4, tw);
    	}
    }
    
    /**
     * Also publishes this object as the static instance, so the delegate's finishwitherror
     * receives it even when parsing never completed.
     */
    private void firefail(){
		bdownloading = false;
		instance = this;
    	final IHomePage testHp = DocumentControllerMain.getHpDelegate();
    	if (testHp != null)
         	RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
         		public void run() {
         			testHp.finishwitherror(instance);
         		}
         	});
    	
    }
    private void firesuccess(){
    	// Only a run that began with a remote download clears the cached image folder; loads from
    	// the local file keep existing images.
    	if (bdownloading){
    		clearlocalimages();
    	}
		bdownloading = false;
		
    	final IHomePage testHp = DocumentControllerMain.getHpDelegate();
    	// Delegate callbacks are posted to the main activity's UI thread because this method may
    	// run on the local-file worker thread.
    	if (testHp != null)
         	RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
         		public void run() {
         			testHp.finishwithsuccess(instance);
         		}
         	});
    	
    }
    private void firestartdownload(){
		bdownloading = true;
    	final IHomePage testHp = DocumentControllerMain.getHpDelegate();
    	if (testHp != null)
         	RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
         		public void run() {
         			testHp.startdownload();
         		}
         	});
    	
    }
    private void clearlocalimages(){
    	
    	String imagesFolderName = getlocalfolderimages();
    	File imagesFolder = new File(imagesFolderName);
    	Utilities.deleteDirectory(imagesFolder);
    	
    }
    private String getlocalfolderimages(){
    	// Resolves to <filesDir>/hpimages; the same path is handed to every parsed box as its
    	// image folder.
    	return  new StringBuilder().append(clientActivity.get().getFilesDir().getAbsolutePath()).append("/").append(HP_IMAGES_FOLDER).toString();
    }
	private String hpURL(){
		StringBuffer ret = new StringBuffer();
		// Plain concatenation, so BASE_URL must already end with any separator hpFileName needs.
		ret.append(DocumentConfiguration.BASE_URL).append(hpFileName);
		return ret.toString();
	}
	private ConnectionProperties createhpConnectionProperties(){
		ConnectionProperties boxesConnectionProperty = new ConnectionProperties();
		boxesConnectionProperty.addProperty("mainURL", hpURL());
		boxesConnectionProperty.addProperty("fileName", hpFileName);
		boxesConnectionProperty.addProperty("timeout", 30000);
		boxesConnectionProperty.addProperty("context", clientActivity.get());
		boxesConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		boxesConnectionProperty.addProperty("listener", this);
		boxesConnectionProperty.addProperty("callParse", Boolean.TRUE);
			
    	if (DocumentConfiguration.TIME_TO_LIVE != null){
    			// A non-numeric TIME_TO_LIVE throws here; the exception reaches loadhpFile's catch
    			// and ends in firefail.
    			boxesConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
    	}
    	// The timestamp property is added only for a non-zero value parsed in the constructor.
    	if (hpTimestamp != 0)
    		boxesConnectionProperty.addProperty("timeStamp", hpTimestamp);

		if (DocumentConfiguration.COOKIE_AVAILABILITY){
			boxesConnectionProperty.resetCookies();
			boxesConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME,
													DocumentConfiguration.COOKIE_VALUE,
													DocumentConfiguration.COOKIE_DOMAIN,
													DocumentConfiguration.COOKIE_PATH,
													DocumentConfiguration.COOKIE_VERSION == null ? null: Integer.parseInt(DocumentConfiguration.COOKIE_VERSION),
													DocumentConfiguration.COOKIE_SECURE != null ? Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE): null);
		}
		
		return boxesConnectionProperty;
	}
	private void loadhpFile(){
		try{
			ConnectionProperties globalConnectionProperty = createhpConnectionProperties();
			DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
			// When online, or when the gallery has no index yet, needToLoad decides between a
			// remote fetch and reading the stored copy; offline with an existing gallery index, no
			// load is started here.
			if (NetworkUtilities.isOnline(clientActivity.get()) || gallery.getIndex() == null){
				if (NetworkUtilities.needToLoad(globalConnectionProperty)){
					firestartdownload();
					LogHandler.log("RCSBoxesFile-boxesFileName remote  file: " + hpFileName, 4);
					
					// The remote task receives this object as listener; its result arrives through
					// parse and onRemoteCallComplete.
					RemoteCallTask.defaultManager.push(globalConnectionProperty, ConnectionManager.DEFAULT_CONNECTION_MANAGER);
					return;
				}
				else {
					loadhpLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + hpFileName);
					return;
				}
			}
			if (gallery.getIndex() == null){
				loadhpLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + hpFileName);
			}
		}
		catch (Throwable tr){
			LogHandler.log("RCSBoxesFile-loadhpFile: " + hpFileName, 4, tr);
			firefail();
		}
	}
	private void loadhpLocalFile(String boxesFileName){
		try {
	    	File rootDir = clientActivity.get().getFilesDir();
	    	// The name passed in already starts with STORE_FOLDER, so the file is read from
	    	// <filesDir>/<STORE_FOLDER>/<hpFileName>.
	    	String fullFilePath = new StringBuilder().append(rootDir.getAbsolutePath()).append("/").append(boxesFileName).toString();
			File file = new File(fullFilePath);
			if (file.exists()){
				LogHandler.log("RCSBoxesFile-loadBoxesLocalFile: file: " + boxesFileName, 4);
				InputStream stream = new FileInputStream(file);
		    	parse(stream, null, null);
		    	stream.close();
			}
			else
				firefail();
		}
		catch (Throwable tr){
			LogHandler.log("RCSBoxesFile-loadBoxesLocalFile:  file: " + boxesFileName, 4, tr);
			firefail();
		}
		
	}

	@Override
	public void parse(InputStream stream, ConnectionProperties connectionProperties, HTTPUtility httpSupport) {
		// A null stream returns silently, without a success or failure callback.
		if (stream != null)
		try{
			parsehpFile(stream);
			LogHandler.log("RCSBoxesFile-parse", 4);
		}
		catch (Exception ex){
			LogHandler.log("RCSBoxesFile-parse", 4, ex);
			firefail();
		}
	}
	private void parsehpFile(InputStream stream){
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, null);
			
			int eventType = parser.getEventType();
			// Maps are reused and cleared rather than replaced, so references handed out by
			// getBoxes and getGalleryboxes see the new content.
			if (boxes == null)
				boxes = new HashMap<Integer, RCSBox>();
			else 
				boxes.clear();
			if (galleryboxes == null)
				galleryboxes = new HashMap<Integer, RCSGalleryBox>();
			else 
				galleryboxes.clear();
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						// Tag names match case-insensitively, so "Box" and "BOX" are also
						// accepted.
						if (tag.compareToIgnoreCase(TAG_BOX) == 0){
							RCSBox box = new RCSBox(parser.getAttributeValue(null, A_POS),
							 parser.getAttributeValue(null, A_TYPE),   
							 parser.getAttributeValue(null, A_COVERP),
							 parser.getAttributeValue(null, A_COVERL),
							 parser.getAttributeValue(null, A_LINK),
							 parser.getAttributeValue(null, A_DISABLEBOX),
							 parser.getAttributeValue(null, A_TIMESTAMP),
							 getlocalfolderimages());
							// A box without a pos attribute throws here; the catch below turns
							// that into firefail.
							if (box.getPos().equals("0")){ // l'ultimo uscito
								box.setImageNames(hpMainIssue.getImageURL());
								String edition = RCSMainActivity.getActivity().getString(R.string.protocolName) + "://sfoglia" + "/" + hpMainIssue.getIssueName() + "/"+ hpMainIssue.getProductName() + "/";
								box.setLink(edition);
							}
							
							// A non-numeric pos aborts the whole parse through the catch; a
							// repeated pos replaces the earlier box.
							boxes.put(Integer.parseInt(box.getPos()), box);
						}else if (tag.compareToIgnoreCase(TAG_GALLERY) == 0){
							RCSGalleryBox gallery = new RCSGalleryBox(parser.getAttributeValue(null, A_POS),
							 parser.getAttributeValue(null, A_TYPE),   
							 parser.getAttributeValue(null, A_COVER),
							 parser.getAttributeValue(null, A_SHOWLAYERNEW),
							 parser.getAttributeValue(null, A_COVERLAYERNEW),
							 parser.getAttributeValue(null, A_URL),
							 parser.getAttributeValue(null, A_LINK),
							 parser.getAttributeValue(null, A_DISABLEBOX),
							 parser.getAttributeValue(null, A_TIMESTAMP),
							 getlocalfolderimages(),
							 parser.getAttributeValue(null, A_PRODUCT),
							 parser.getAttributeValue(null, A_TITLE),
							 parser.getAttributeValue(null, A_URL_IMGPROD),
							 parser.getAttributeValue(null, A_URL_PRODTYPE)
							);
							// The pre-issue override only applies when the constructor created
							// hpPreIssue, i.e. with LOAD_PREISSUE enabled.
							if (gallery.getType().equals(TYPE_PRE) && hpPreIssue != null){
								gallery.setTitle(hpPreIssue.getIssueFullName());
								gallery.setImagesName(hpPreIssue.getImageURL());
								String edition = RCSMainActivity.getActivity().getString(R.string.protocolName) + "://sfoglia" + "/" + hpPreIssue.getIssueName() + "/"+ hpPreIssue.getProductName() + "/";
								gallery.setLink(edition);
								
							}
							galleryboxes.put(Integer.parseInt(gallery.getPos()), gallery);
							
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
			// Published before firesuccess because the UI-thread callback reads the static field,
			// not this.
			instance = this;
			firesuccess();
			
		}
		catch (Throwable tr){
			LogHandler.log("RCSBoxesFile-parseBoxesFile", 4, tr);
			firefail();
		}
		
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperties, HTTPUtility httpSupport) {
		try {
			// A missing response or any status other than 200 falls back to the stored copy; a 200
			// needs no action here.
			if (httpSupport == null || httpSupport.statusCode != HttpURLConnection.HTTP_OK){
				loadhpLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + connectionProperties.getProperty("fileName"));
			}
		}
		catch (Throwable tr){
			LogHandler.log("RCSHpFile.onRemoteCallComplete", 4, tr);
			firefail();
		}
		
	}
	/**
	 * Runs loadhpLocalFile on a new thread so file reading and XML parsing stay off the caller's
	 * thread.
	 */
	private void loadhpLocalFileOnThread(final String boxesFileName){
		Thread glob = new Thread(new Runnable() {
            public void run() {
            	loadhpLocalFile(boxesFileName);
            }
        });
		glob.setPriority(Thread.NORM_PRIORITY);
		glob.start();
		
	}
	@Override
	public void didloadglobal() {
		Vector<RCSProductIssue> prodIssues = RCSMainActivity.getActivity().getRCSController().getProductIssues();
		// Only the first product issue is used; an empty or missing list leaves everything
		// unchanged and fires no callback.
		if (prodIssues != null && prodIssues.isEmpty() == false){
			RCSProductIssue pIssue = prodIssues.elementAt(0);
			if (pIssue != null && pIssue.isEmpty() == false){
				hpTitle = pIssue.getTitle();
				
				hpMainIssue.set(pIssue.getName(), pIssue.getTitle(), this);
				hpMainIssue.loadIssue(pIssue.elementAt(0));
			}
		}
		
	}
	/**
	 * Issues are scanned in order, and the first one holding a product whose name matches preName
	 * (ignoring case) is returned, or null if none matches or an exception is logged.
	 */
	private RCSProductIssue getFirstPreIssueProduct(String preName, Vector<RCSProductIssue> preissues){
		RCSProductIssue g = null;
		boolean bfound = false;
		try {
			for (int i = 0; i < preissues.size(); i++){
				Iterator<RCSProduct> it = preissues.elementAt(i).iterator();
				while (it.hasNext()){
					RCSProduct product = it.next();
					if (product.getName().equalsIgnoreCase(preName)){
						bfound = true;
						break; // scelgo il primo anche se ne possono essere disponibili piu di uno
					}
				}
				if (bfound){
					g = preissues.elementAt(i);
					break;
				}
			}
		}
		catch (Throwable tr){
			LogHandler.log("RCSHpFile.getFirstPreIssueProduct", 4, tr);
		}
		return g;
	}
	public static void setPreferedLocalEditionHome(Activity act, String localEditionName){
		SharedPreferences settings = act.getSharedPreferences(PREFERED_LOCAL_EDITION_HOME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCAL_EDITION_NAME_HOME, localEditionName);
    	// commit writes synchronously and returns a result that is ignored here.
    	editor.commit();
	}
	public static String getPreferedLocalEditionNameHome(Activity act){
		SharedPreferences settings = act.getSharedPreferences(PREFERED_LOCAL_EDITION_HOME, Context.MODE_PRIVATE);
		return settings.getString(LOCAL_EDITION_NAME_HOME, null);
	}
	/**
	 * Both a missing and an empty stored preference fall back to DEFAULT_PREFERED_EDITION.
	 */
	private String gethpPreferedLocalEditionName(){
		
		String preferedLocalEditionName = RCSApplication.getPreferedLocalEditionName(clientActivity.get());
		if (preferedLocalEditionName == null)
			preferedLocalEditionName = DEFAULT_PREFERED_EDITION;
		if (preferedLocalEditionName.isEmpty())
			preferedLocalEditionName = DEFAULT_PREFERED_EDITION;
		
		return preferedLocalEditionName;
	}
	@Override
	public void didloadissue() {
		// Synchronized so two issue completions arriving together each count once; e.g. starting
		// at 0, the main issue makes 1 and starts the pre-issue, and the pre-issue makes 2 and
		// loads the XML.
		synchronized (this){
			canloadhpFile++;
			if (canloadhpFile == MAX_LOADED_ISSUE)
				loadhpFile();
			else
				loadPreIssue();
		}
		
	}
	private void loadPreIssue(){
		Vector<RCSProductIssue> prodIssues = RCSMainActivity.getActivity().getRCSController().getProductIssues();
		if (prodIssues == null || prodIssues.isEmpty())
			return;
		RCSProductIssue prodIssu = prodIssues.elementAt(0);
		if (prodIssu != null && prodIssu.isEmpty() == false){
			hpTitle = prodIssu.getTitle();
			
			String localEditionName = gethpPreferedLocalEditionName();
			RCSProductIssue g = getFirstPreIssueProduct(localEditionName, prodIssues);
			// No issue offering the preferred edition ends the whole home-page load with an error.
			if (g == null){
				firefail();
				return;
			}
			hpPreIssue.set(g.getName(), g.getTitle(), this);
			// Its completion calls didloadissue again, which is what advances the counter to 2.
			hpPreIssue.loadIssue(g, localEditionName);
			LogHandler.log("RCSHpFile.getFirstPreIssueProduct" + g.getTitle(), 4);
		}
		
	}
	public void relaodPreIssue() {
		String oldPreEditionName = RCSHpFile.getPreferedLocalEditionNameHome(clientActivity.get());
		String newPreEditionName = gethpPreferedLocalEditionName();
		// A reload happens only when no home edition was saved or the saved one differs from the
		// current preference, default included.
		if (oldPreEditionName == null || oldPreEditionName.equals(newPreEditionName) == false){
			String preferedCustomLocalEditionName = RCSApplication.getPreferedLocalEditionName(clientActivity.get());
			// With no custom preference the default edition name is what gets saved as the home
			// edition.
			if (preferedCustomLocalEditionName == null)
				preferedCustomLocalEditionName = newPreEditionName;
			RCSHpFile.setPreferedLocalEditionHome(clientActivity.get(), preferedCustomLocalEditionName);
			canloadhpFile = 1; //inizializzo a 1 perche tanto la issue principale e gia stata caricata
			loadPreIssue();
		}
		
	}
}
