/*
 * Reads an XML index of an issue's files, either fetched remotely or read from the app's local
 * files directory, and queues background downloads for the images it lists. loadfilesIndex is the
 * entry point. When online and needToLoad agrees, it queues a request with this object as its
 * listener, and onRemoteCallComplete then acts on the reply. Otherwise, or when the reply is not
 * status 200, the copy under the issue's local folder is parsed on a new thread. Parsing adds to
 * imgsNat one ImageNativa per FILE entry whose name starts with "TH2_" or "Icon", and LoadImages
 * queues each one on the background manager.
 */
package com.lanretro.document;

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
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FilesIndexNativa implements RemoteCallListener{

	/**
	 * Both prefixes are matched case-sensitively against the start of the nomefile attribute, and
	 * entries with other names are skipped.
	 */
	private static final String TH2			= "TH2_";
	private static final String ICON		= "Icon";
	
	/**
	 * The tag name is compared ignoring case, but the attribute names are looked up exactly as
	 * written here, with no namespace.
	 */
	private static final String TAG_FILE		="FILE";

	private static final String A_NOMEFILE		="nomefile";
	private static final String A_PATH			="path";
	private static final String A_TIMESTAMP		="timestamp";

	private ConfigNativa configNat=null;

	private String name="";
	private String path="";
	/**
	 * Holds 0 when the constructor string is null or not a number, and is sent as the "timeStamp"
	 * property of the index request.
	 */
	private long timeStamp=0;

	/**
	 * Turns true after a status-200 reply or after a local index file is read, and in the second
	 * case it is written from the loader thread.
	 */
	private boolean bFilesIndexNativa=false;

	private FilesIndexNativa instance;

	
  	/**
  	 * Stays null until a parse finds a qualifying entry. Every parse appends, so resetimgsNat must
  	 * run before re-parsing or the same images are listed twice.
  	 */
  	private Vector<ImageNativa> imgsNat=null;


	public FilesIndexNativa(ConfigNativa config, String name,String path,String timeStamp) {
		this.configNat					= config;
		this.name						= name;
		this.path						= path;
		setTimeStamp(timeStamp);

		instance=this;
		bFilesIndexNativa = false;
	}
	
	/**
	 * For example, "1700" gives 1700 and null gives 0, while "abc" makes parseLong throw
	 * NumberFormatException, which is caught and also gives 0.
	 */
	private void setTimeStamp(String timeStamp) {
		try {
			if (timeStamp==null) {
				this.timeStamp=0;
			} else {
				this.timeStamp = Long.parseLong(timeStamp);
			}
		} catch (Throwable e) {
			this.timeStamp=0;
		}
	}
	
	/**
	 * Empties and drops the list so that the next parse starts a fresh vector. When the list is
	 * already null nothing happens.
	 */
	public void resetimgsNat() {
		 try {
				if(imgsNat!=null)
				{
					imgsNat.removeAllElements();
					imgsNat=null;
					System.gc();
				}
		 } catch (Throwable t) {
			LogHandler.log("FilesIndexNativa-parse file: "+path, 4,t);
		 }
	}

	//fine del file index
	public void onRemoteCallComplete(ConnectionProperties property,HTTPUtility httpSupport) {

		// Runs as the listener of the index request queued by loadfilesIndex. property must be
		// non-null, because its fileName is read for the log.
		LogHandler.log("FilesIndexNativa-onRemoteCallComplete -end file: "+property.getProperty("fileName"),
								4);

		//è il caso di caricare le immagini da filesindex
		if ( httpSupport!=null && httpSupport.statusCode == 200) {
			// Only status 200 counts as success, and then the images already held in imgsNat are
			// queued. A null helper or any other status falls back to issue folder + "/" + path.
			LoadImages();
			bFilesIndexNativa=true;
		} else {
			//emesso caricare da file locale xml
			loadLocalfilesIndexOnThread(configNat.getIssueLocalFolder()+"/"+path);
		}
		
	}
	public boolean isbFilesIndexNativa(){
		return bFilesIndexNativa;
	}
	
	//mette a caricare le immagini in background
	private void LoadImages(){

		// Nothing is queued while the list is null, that is, before a parse has found a TH2_ or
		// Icon entry, or after resetimgsNat.
		if(imgsNat==null)
			return;
		
		for (int i = 0; i < imgsNat.size(); i++) {
			imgsNat.elementAt(i).loadPageInBackground();
		}
		
	}
	
	/**
	 * One image listed by the index. It acts as the listener of its own download, and since both
	 * callbacks are empty, a finished download changes nothing in this class.
	 */
	private class ImageNativa implements RemoteCallListener{

		private ConfigNativa configNat			= null;

		private String path						= "";
		private String name						= "";
		private long timeStamp					= 0;
		
		public ImageNativa(ConfigNativa config, String name,String temppath,String timeStamp) {
			this.configNat						= config;
			this.name							= name;
			this.path							= temppath;
			setTimeStamp(timeStamp);
		}
		
		/**
		 * Uses the same rule as the outer class: a null or unparseable string gives 0.
		 */
		private void setTimeStamp(String timeStamp) {
			try {
				if (timeStamp==null)
					this.timeStamp=0;
				else
					this.timeStamp = Long.parseLong(timeStamp);

			} catch (Throwable e) {
				this.timeStamp=0;
			}
		}
	
		
		public void loadPageInBackground() { 
			// The properties are built first because needToLoad inspects them. The image is queued
			// only when the device is online and needToLoad agrees; otherwise nothing is done and
			// there is no local fallback.
			ConnectionProperties imgConnectionProperty = this.createImgConnectionPropertyObject(this);
			
			if (NetworkUtilities.isOnline(configNat.getIndex().getClientActivity())
					&& NetworkUtilities.needToLoad(imgConnectionProperty)) {
				LogHandler.log("Img-loadPage " + "remote file: "+name,
							   4);
				RemoteCallTask.backgroundManager.push(imgConnectionProperty,ConnectionManager.BACKGROUND_MANAGER);
			}
		}


		public void onRemoteCallComplete(ConnectionProperties property,HTTPUtility httpSupport) {
			
		}

		public void parse(InputStream inputStream,ConnectionProperties property,HTTPUtility httpSupport) {

		}
		
		/**
		 * For example, base "B", path "img" and name "TH2_1.jpg" give "Bimg/TH2_1.jpg", so any
		 * separator between the base and the path must already be in one of them.
		 */
		private String getImgURL() {
			StringBuffer ret = new StringBuffer();
			ret.append(configNat.getIssueBaseURL());
			ret.append(path);
			ret.append("/");
			ret.append(name);
			return ret.toString();
		}

	
		public ConnectionProperties createImgConnectionPropertyObject(RemoteCallListener remoteCallListener) {

			ConnectionProperties pageConnectionProperty = new ConnectionProperties();
			pageConnectionProperty.addProperty("mainURL", getImgURL());
			pageConnectionProperty.addProperty("fileName", name);
			pageConnectionProperty.addProperty("localFolder", configNat.getIssueLocalFolder());
			pageConnectionProperty.addProperty("timeout", 15000);
			pageConnectionProperty.addProperty("context", configNat.getIndex().getClientActivity());
			pageConnectionProperty.addProperty("listener", remoteCallListener);
			// The image itself is passed as the listener, so its completion goes to the empty
			// ImageNativa methods rather than to the index.
			pageConnectionProperty.addProperty("callParse", false);
			// settaggio dei cookies
			if (DocumentConfiguration.COOKIE_AVAILABILITY) {
				pageConnectionProperty.resetCookies();
				// The cookie version and secure flag are optional: null stays null, otherwise the
				// string is parsed. A non-numeric version makes Integer.parseInt throw out of this
				// method.
				pageConnectionProperty.setCoockiesValue(	DocumentConfiguration.COOKIE_NAME,
															DocumentConfiguration.COOKIE_VALUE,
															DocumentConfiguration.COOKIE_DOMAIN,
															DocumentConfiguration.COOKIE_PATH,
															(DocumentConfiguration.COOKIE_VERSION==null)?
																null:
																Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
															(DocumentConfiguration.COOKIE_SECURE==null)?
																null:
																Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
			}
			pageConnectionProperty.addProperty("timeStamp", timeStamp);
			if (DocumentConfiguration.TIME_TO_LIVE!=null)
				pageConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
			
			return pageConnectionProperty;
		}
	}
	
	   /**
	    * A null stream is ignored, and any parse error is logged with the path and swallowed, so
	    * callers such as loadLocalfilesIndex cannot tell whether the parse failed.
	    */
	   public  void parse(InputStream inputStream,ConnectionProperties property,HTTPUtility httpSupport) {
			if (inputStream != null) {
				try {
					parsefilesIndex(inputStream);
					LogHandler.log("FilesIndexNativa-parse file: "+path, 4);
				} catch (Throwable t) {
					LogHandler.log("FilesIndexNativa-parse file: "+path, 4,t);
				}
			}
		}
	   
		private  void parsefilesIndex(InputStream inputStream) 
		{
			// Locking on this keeps a parse on the local loader thread and any other parse from
			// interleaving their appends to imgsNat.
			synchronized (this) {
				try {
					String name="";
					String temppath="";
					String timeStamp="";
					
					XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
					XmlPullParser parser = parserCreator.newPullParser();
					parser.setInput(inputStream, null);

					int parserEvent = parser.getEventType();
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						switch (parserEvent) {
						//<FILE nomefile="..." path="..." timestamp="..."/>
						case XmlPullParser.START_TAG:
							// Only FILE start tags are read. A missing nomefile returns null, so
							// the startsWith call throws; the catch logs it and parsing stops,
							// keeping the entries already added.
							if (parser.getName().compareToIgnoreCase(TAG_FILE)==0) {
								name=parser.getAttributeValue(null,A_NOMEFILE);
								temppath=parser.getAttributeValue(null,A_PATH);
								timeStamp=parser.getAttributeValue(null,A_TIMESTAMP);
								
								// "TH2_01.jpg" and "Icon.png" are kept, but "th2_01.jpg" is
								// dropped because startsWith is case-sensitive.
								if(name.startsWith(TH2)||name.startsWith(ICON))
								{
									ImageNativa imgNat= new ImageNativa( configNat,name ,temppath,timeStamp);
									if (imgsNat==null)
									{
										imgsNat= new Vector<ImageNativa>();
									}
									imgsNat.add(imgNat);
								}
								
								LogHandler.log("FilesIndexNativa parsefilesIndex"+path, 4);
							}
							break;
						default:
							break;
						}
						parserEvent = parser.next();
					}
				} catch (Throwable t) {
					LogHandler.log("FilesIndexNativa-parsefilesIndex", 4,t);
				}
			}
		}
	    
		/**
		 * Unlike getImgURL, no "/" is inserted, so the result is just the base followed by path.
		 */
		private String getfilesIndexURL() {
	    	StringBuffer ret = new StringBuffer();
	    	ret.append(configNat.getIssueBaseURL());
	    	ret.append(path);
	    	return ret.toString();
	    }


	    private ConnectionProperties createIssueConnectionProperty() {
	    	ConnectionProperties indexConnectionProperty = new ConnectionProperties();
	    	indexConnectionProperty.addProperty("mainURL", getfilesIndexURL());
			indexConnectionProperty.addProperty("fileName", path);
			indexConnectionProperty.addProperty("timeout", 15000);
			indexConnectionProperty.addProperty("context", configNat.getIndex().getClientActivity());
	    	indexConnectionProperty.addProperty("localFolder", configNat.getIssueLocalFolder());
	    	indexConnectionProperty.addProperty("listener", this);
			if (DocumentConfiguration.TIME_TO_LIVE!=null)
				indexConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
			// Together with the optional timeToLive, this timestamp is among the properties that
			// needToLoad inspects in loadfilesIndex.
			indexConnectionProperty.addProperty("timeStamp", timeStamp);
			if (DocumentConfiguration.COOKIE_AVAILABILITY) {
				indexConnectionProperty.resetCookies();
				indexConnectionProperty.setCoockiesValue(	DocumentConfiguration.COOKIE_NAME,
				        									DocumentConfiguration.COOKIE_VALUE,
				        									DocumentConfiguration.COOKIE_DOMAIN,
				        									DocumentConfiguration.COOKIE_PATH,
				        									(DocumentConfiguration.COOKIE_VERSION==null)?
				        										null:
				        											Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
				        									(DocumentConfiguration.COOKIE_SECURE==null)?
				        										null:
				        											Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
			}

			return indexConnectionProperty;
		}

	  //chiede il file in remoto
		public void loadfilesIndex() {

			// The index goes to defaultManager, whereas images go to backgroundManager. The
			// properties are built before the online check because needToLoad needs them.
			ConnectionProperties issueConnectionProperty=createIssueConnectionProperty();

			if (NetworkUtilities.isOnline(configNat.getIndex().getClientActivity())) {
				if (NetworkUtilities.needToLoad(issueConnectionProperty)) {
					LogHandler.log("loadfilesIndex " + "file: "+path,
								   4);
					RemoteCallTask.defaultManager.push(issueConnectionProperty);
				} else {
					//prova a caricare l'index dal file locale
					loadLocalfilesIndexOnThread(configNat.getIssueLocalFolder()+"/"+path);
				}
			} else {
				//prova a caricare l'index dal file locale
				//non c'è la connessione
				loadLocalfilesIndexOnThread(configNat.getIssueLocalFolder()+"/"+path);
				}
			
		}
		

		
		// carica il file locale in una thread separata
		private void loadLocalfilesIndexOnThread(String fileName) {
			
			// The read runs off the caller's thread. The flag is set before LoadImages, so it
			// becomes true once the file is read even if no image qualifies.
			Thread issueThread = new Thread(new Runnable() {
				public void run() {
					boolean loadissue=loadLocalfilesIndex(fileName);
					if (loadissue) {
						bFilesIndexNativa = true;
						LoadImages();
					}
				}
			});
			issueThread.setPriority(Thread.NORM_PRIORITY);
			issueThread.start();
		}
		
		//carica il file locale
		private boolean loadLocalfilesIndex(String fileName){
			try {
				// The full path is the app files directory + "/" + fileName, where callers pass
				// issue folder + "/" + path. For example, "/d", "iss" and "index.xml" give
				// "/d/iss/index.xml".
				File rootDir=configNat.getIndex().getClientActivity().getFilesDir();
				String fullFilePath=rootDir.getAbsolutePath()+"/"+fileName;
				File file=new File(fullFilePath);
				if (file.exists()) {
						LogHandler.log("FilesIndexNativa-loadLocalfilesIndex: file: "+fileName,
											 4);
						InputStream inputStream =new FileInputStream(file);
						// Because parse swallows its own errors, true only means the file existed
						// and was opened and closed. An exception while opening or closing gives
						// false.
						parse(inputStream, null,null);
						inputStream.close();
						return true;
				}else {
					LogHandler.log("FilesIndexNativa-NO!! loadLocalfilesIndex  file: "+fileName,
							4);
				}
			} catch (Throwable t) {
				LogHandler.log("FilesIndexNativa-NO!! loadLocalfilesIndex  file: "+fileName,
									 4,t);
		}
		return false;
	}

}//fine classe FilesIndexNativa
