/*
 * Loads a global XML catalogue of issues and their products, either by queuing a remote download
 * or by reading the stored copy on a background thread. Parsing fills productIssues (re-sorted by
 * issue name, descending), the set of accepted app versions, the grace period in days and a
 * persisted error message. It then prunes stored issue folders that the catalogue no longer lists.
 * Once parsing is done, loadIndex checks the installed app version, publishes this object as the
 * static instance, builds a DocumentIndex and opens the first product of the first issue. A failed
 * remote load falls back to the local file, and a missing local file ends the app.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.DeviceUtil;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSGlobalFile implements RemoteCallListener {


	/*constant block - begin*/
	private static final String VALUE_ANDROID_VERSION					= "AndroidVersion";
	/**
	 * Together with VALUE_ANDROID_VERSION, these are Descr values matched ignoring case on item
	 * elements; VALUE_MSG_ERR_DOWN_PROD is also used as both the SharedPreferences file name and
	 * its key.
	 */
	private static final String VALUE_ANDROID_GIORNI_CAMBIO_VERSIONE	= "AndroidGiorniCambioVersione";
	private static final String VALUE_MSG_ERR_DOWN_PROD					= "MsgErrDownProd";
	
	/**
	 * Tag names are compared ignoring case, but attribute names are looked up exactly as written
	 * here; product attributes are passed to RCSProduct as raw strings.
	 */
	private static final String TAG_PRODUCT		 = "product";
	private static final String A_NAME			 = "name";
	private static final String A_TITLE			 = "title";
	private static final String A_TYPE			 = "type";
	private static final String A_DAYS_PUBB		 = "days_pubb";
	private static final String A_TIMESTAMP		 = "timestamp";
	private static final String A_PRIORITY		 = "priority";
	private static final String A_NO_PUBBL		 = "no_pubbl";
	private static final String A_TIPOEDIC		 = "tipoedic";
	
	private static final String TAG_ISSUE		 = "issue";
	
	/**
	 * Attribute names of item elements: Descr selects which setting the element carries and Value
	 * holds it.
	 */
	private static final String A_DESCR			 = "Descr";
	private static final String A_VALUE	 		 = "Value";
	/*constant block - end*/
	
	
	/*local var block - begin*/
	private int dayLifeChangeVersion = 2;//valore a 2 in quanto mi aspetto che lo recuperi dal tag GlobalFile
	
	/**
	 * Zero when the constructor got null or an unparsable string; zero means no timeStamp property
	 * is sent with the request.
	 */
	private long				globalTimestamp;
	/**
	 * Rebuilt on each parse, and sortVectorIssue replaces it with a new Vector, so a reference
	 * taken earlier from getProductIssues ends up cleared.
	 */
	private Vector<RCSProductIssue>	productIssues;
	private DocumentIndex				index;
	/**
	 * Held weakly so this object does not keep the activity alive.
	 */
	private WeakReference<Activity>		clientActivity;
	/**
	 * Relative name used both for the remote URL (BASE_URL + name) and for the local path
	 * STORE_FOLDER/name under the app's files directory.
	 */
	private String				globalFileName;
	private String 				globalDate;
	/*local var block - end*/
	
	private HashMap<String,String> applicationVersions;
	
	
	
	/**
	 * Reads the last saved message, or the R.string.MsgErrDownProd resource if none was ever
	 * saved, so it works without a network.
	 */
	public String getsMsgErrDownProd()
	{				
		SharedPreferences settings = clientActivity.get().getSharedPreferences(VALUE_MSG_ERR_DOWN_PROD, 0);		
		String sMsgErrDownProd = settings.getString(VALUE_MSG_ERR_DOWN_PROD, clientActivity.get().getString(R.string.MsgErrDownProd));		
		return sMsgErrDownProd;

	}
	
	private void persistMsgErrDownProd(String sMess)
	{
		// Null or empty messages are skipped, so a catalogue without this item keeps the
		// previously saved text; commit writes synchronously.
		if( sMess != null && !sMess.isEmpty() )
		{
			//salvo questo messaggio d'errore in quanto la versione dell'app potrebbe cambiare ma non ho copertura di rete per leggerlo
			SharedPreferences settings = clientActivity.get().getSharedPreferences(VALUE_MSG_ERR_DOWN_PROD, 0);
			SharedPreferences.Editor			settings_editor = settings.edit();
			settings_editor.putString(VALUE_MSG_ERR_DOWN_PROD, sMess);
			settings_editor.commit();
		}
	}
	
	
	/* delegate  - begin*/
	private static IRCSHpFile hpFileDelegate;
	/**
	 * Set only in loadIndex after the version check passes.
	 */
	private static RCSGlobalFile instance = null;
	
	private static IRCSHpFile getHpDelegate()
	{
		return hpFileDelegate;
	}
	

	
	// il viewer e` singleton (unico instance runtime)
	public static RCSGlobalFile getRCSGlobalFileInstance()
	{
		// Returns null until a load has passed the version check.
		return instance;
	}
	/* delegate  - end*/
	

	public synchronized Vector<RCSProductIssue> getProductIssues()
	{
		// Returns the live vector, not a copy.
		return productIssues;
	}
	
	
	public RCSGlobalFile(Activity clientActivity,String globalFileName, String globalTimestamp, String globalDate)
	{
		this.clientActivity     = new WeakReference<Activity>(clientActivity);
		this.globalFileName		= globalFileName;
		// Parse failures give 0; for example "abc" or null both leave globalTimestamp at 0.
		this.globalTimestamp	= globalTimestamp(globalTimestamp);
		this.globalDate         = globalDate; 
	}
	
	/*private methods - begin*/
	private long globalTimestamp(String globalTimestamp)
	{
		long timestamp = 0;
		if(globalTimestamp != null)
			try
			{
				timestamp = Long.parseLong(globalTimestamp);
				
			}
			catch (Throwable e)
			{			
			}
		return timestamp;
	}
	
	/**
	 * The base URL and the file name are joined directly, with no separator added between them.
	 */
	private String globalURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(DocumentConfiguration.BASE_URL);
		ret.append(globalFileName);

		return ret.toString();
	}
	
	/**
	 * Posted to the UI thread because it touches the gallery's wait view and shows the alert that
	 * ends the app.
	 */
	private void displayErrorOnMainThread()
	{
		clientActivity.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
				if (gallery != null) {
					gallery.hideWaitView();
				}
				
				CustomAlerts.endApp(DocumentControllerMain.getAppMessage().getNoCacheTitle(clientActivity.get()),
									DocumentControllerMain.getAppMessage().getNoCacheMessage(clientActivity.get()),
									clientActivity.get());

				
			}
		});
	}
	
	/* public methods - begin*/
	/* loading */
	public void loadGlobalFile(IRCSHpFile hpFile) {
		
		// A null argument keeps any delegate already set by an earlier call.
		if(hpFile!=null)
			hpFileDelegate = hpFile;		
				
		ConnectionProperties globalConnectionProperty = createGlobalConnectionProperties();
		
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		
		// Loads remotely when online and either the connection layer reports that a load is needed
		// or no gallery or index exists yet. Otherwise the local copy is read only when there is
		// no index, so an online device with an up-to-date cache and an existing index does
		// nothing.
		if (NetworkUtilities.isOnline(clientActivity.get()) && (NetworkUtilities.needToLoad(globalConnectionProperty) || gallery == null || (gallery.getIndex() == null))) {				
			if (gallery != null) {
				gallery.displayWaitView();
			}
			
			LogHandler.log("RCSGlobalFile-loadGlobalFile remote  file: " + this.globalFileName, 4);
			// The result comes back asynchronously through this object, which is registered as
			// "listener" in the properties.
			RemoteCallTask.defaultManager.push(globalConnectionProperty, ConnectionManager.DEFAULT_CONNECTION_MANAGER);
		} else if (gallery == null || gallery.getIndex()==null) {
			if (gallery != null) {
				gallery.displayWaitView();
			}
			// This path is relative to the files directory; loadGlobalLocalFile resolves it.
			loadGlobalLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + globalFileName);
		}
	}
	
	private ConnectionProperties createGlobalConnectionProperties() {
		ConnectionProperties globalConnectionProperty = new ConnectionProperties();
		

		globalConnectionProperty.addProperty("mainURL", globalURL());
		globalConnectionProperty.addProperty("fileName", globalFileName);
		// The timeout is in milliseconds (15 s).
		globalConnectionProperty.addProperty("timeout", 15000);
		globalConnectionProperty.addProperty("context", clientActivity.get());
		globalConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		globalConnectionProperty.addProperty("listener", this);
		
		// TIME_TO_LIVE is a string; Integer.valueOf throws NumberFormatException if it is not
		// numeric.
		if(DocumentConfiguration.TIME_TO_LIVE != null)
			globalConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		
		if(globalTimestamp!=0)
			globalConnectionProperty.addProperty("timeStamp", globalTimestamp);
		
		if(DocumentConfiguration.COOKIE_AVAILABILITY)
		{
			// Unset cookie version or secure flag is passed as null; a set value is parsed from
			// its string.
			globalConnectionProperty.resetCookies();
			
			globalConnectionProperty.setCoockiesValue(
										DocumentConfiguration.COOKIE_NAME, 
										DocumentConfiguration.COOKIE_VALUE, 
										DocumentConfiguration.COOKIE_DOMAIN, 
										DocumentConfiguration.COOKIE_PATH, 
										(DocumentConfiguration.COOKIE_VERSION == null ? null : Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
										(DocumentConfiguration.COOKIE_SECURE  == null ? null : Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE))
												 );
		}
		
		return globalConnectionProperty;
	}
	
	/**
	 * Keeps file I/O and XML parsing off the UI thread; loadGlobalLocalFile posts loadIndex back
	 * to the UI thread.
	 */
	private void loadGlobalLocalFileOnThread(final String globalFilePath) {
		Thread globalThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				loadGlobalLocalFile(globalFilePath);				
			}
		});
		globalThread.setPriority(Thread.NORM_PRIORITY);
		globalThread.start();
	}
	
	private void loadGlobalLocalFile(String globalFilePath) {
		try {
			File rootDir = clientActivity.get().getFilesDir();
			String fullFilePath = rootDir.getAbsolutePath() + "/" + globalFilePath;
			File file = new File(fullFilePath);
			// Without a stored catalogue there is nothing to show, so the no-cache alert ends the
			// app.
			if(file.exists())
			{
				LogHandler.log("RCSGlobalFile-loadGlobalLocalFile: file: " + globalFilePath, 4);
				InputStream inputStream = new FileInputStream(file);
				// parse logs and swallows its own errors, so a corrupt file still reaches
				// loadIndex with whatever productIssues holds.
				parse(inputStream, null, null);
				inputStream.close();
				clientActivity.get().runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						loadIndex();
					}
				});
			}
			else
				displayErrorOnMainThread();
		} catch (Throwable t) {
			LogHandler.log("RCSGlobalFile-loadGlobalLocalFile:  file: " + globalFilePath, 4, t);
			displayErrorOnMainThread();
		}
	}
	
	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport)
	{
		boolean errFile = false; 
		try
		{
			// The remote result is rejected when there is no response, the status is not 200, or
			// parsing left no issues. In that case the stored copy is tried, which ends the app if
			// it is absent.
			if(  httpSupport == null || httpSupport.statusCode != 200 || productIssues == null || productIssues.size() <= 0)
				errFile = true;
			
			if(errFile)
				loadGlobalLocalFileOnThread(DocumentConfiguration.STORE_FOLDER + "/" + property.getProperty("fileName"));
			else
			{
				// Called directly on the callback's thread, whereas the local path posts loadIndex
				// to the UI thread.
				loadIndex();
			}
		}
		catch (Throwable t) 
		{
			LogHandler.log("RCSProductFile.onRemoteCallComplete", 4, t);
			displayErrorOnMainThread();
		}
		
	}
	
	private void loadIndex()
	{
		
		// A false result shows the old-version alert, which ends the app.
		boolean testVersion = testVersion();
		if(!testVersion)
		{
			//viene segnalato che la versione e` vecchia e termina in modo definitivo l'app
			//si richiama il metodo endApp che termina l'app
			{												
				CustomAlerts.endApp(DocumentControllerMain.getAppMessage().getOldVersionTitle(clientActivity.get()),DocumentControllerMain.getAppMessage().getOldVersionMessage(clientActivity.get()),clientActivity.get());
				DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
				if (gallery != null) {
					gallery.displayWaitView();
				}				
			}
		}
		else
		{
			//si salva in variabile globale 'instance' il puntatore a questa istanza del viaweer
			instance = this;						
			// The delegate is told before the index is built.
			if(hpFileDelegate!=null)
				hpFileDelegate.didloadglobal();				
			// createIndex must run first because loadFirstProductFirstIssue reads the index it
			// creates.
			createIndex();
			loadFirstProductFirstIssue();
		}
	}
	
	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
		// A null stream is ignored. Because a parse error skips deleteOldIssues, stored folders
		// are pruned only after a full, successful parse.
		if (inputStream != null) {
			try {
				parseGlobalFile(inputStream);
				LogHandler.log("RCSGlobalFile-parse", 4);
				deleteOldIssues();
			} catch (Exception e) {
				LogHandler.log("RCSGlobalFile-parse", 4, e);
			}
		}
	}
	
	//eliminazioni dei products a livello interno al prodotto
	private void deleteOldIssues()
	{
		// Makes two passes over STORE_FOLDER. The first deletes each issue subfolder of a product
		// folder unless isOldIssue finds that issue listing that product. The second deletes
		// product folders left with no subdirectory.
		String[] fileList;
		try 
		{
			LogHandler.log("RCSGlobalFile-deleteOldIssues", 4);
			fileList = this.clientActivity.get().fileList();	
			if(fileList != null)
			{
				for(int n = 0; n < fileList.length; n++)
				{
					
					File pathFilesDir = this.clientActivity.get().getFilesDir();
					File fileOrDir = new File(pathFilesDir, fileList[n]);

					if(fileOrDir.isDirectory())//controllare che sia la cartella di base
					{
						// Only the top-level entry equal to STORE_FOLDER, ignoring case, is
						// scanned; a STORE_FOLDER containing a path separator would never match a
						// fileList name.
						if(fileList[n].compareToIgnoreCase(DocumentConfiguration.STORE_FOLDER) == 0)
						{
							File[] productFileList = fileOrDir.listFiles();
							if (productFileList != null)
							{
								for(int j = 0; j < productFileList.length; j++)
								{
									File productDir = new File(pathFilesDir, DocumentConfiguration.STORE_FOLDER + "/" + productFileList[j].getName());
									if(productDir.isDirectory())
									{	
										File[] issueList = productDir.listFiles();
										// listFiles returns null on an I/O error, and the whole
										// product folder is then deleted.
										if(issueList == null)
											DeviceUtil.deleteDirectory(productDir);
										else
										{
											for(int i = 0; i < issueList.length; i++)
											{
												// Plain files inside a product folder are left alone
												// in this pass.
												if(issueList[i].isDirectory())//guardare in productIssues se c'e' questo nome con questo title
												{
													if(isOldIssue(productFileList[j].getName(), issueList[i].getName()))
													{
														DeviceUtil.deleteDirectory(issueList[i]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}										
			}
			
			//terminate di eliminare le cartelle di prodotto che sono state svuotate totalmente
			fileList = this.clientActivity.get().fileList();	
			// The directory is listed again so the second pass sees the state left by the
			// deletions above.
			if(fileList != null)
			{
				for(int n = 0; n < fileList.length; n++)
				{
					
					File pathFilesDir = this.clientActivity.get().getFilesDir();
					File fileOrDir = new File(pathFilesDir, fileList[n]);

					if(fileOrDir.isDirectory())//controllare che sia la cartella di base
					{
						if(fileList[n].compareToIgnoreCase(DocumentConfiguration.STORE_FOLDER) == 0)
						{
							File[] productFileList = fileOrDir.listFiles();
							if (productFileList != null)
							{
								for(int j = 0; j < productFileList.length; j++)
								{
									File productDir = new File(pathFilesDir, DocumentConfiguration.STORE_FOLDER + "/" + productFileList[j].getName());
									if(productDir.isDirectory())
									{
										//se la cartella del prodotto non ha piu' alcun numero al suo interno viene eliminata
										File[] subFileList = productDir.listFiles();
										// A product folder is deleted when it holds no
										// subdirectory; plain files alone do not keep it.
										if(subFileList == null)
										{
											DeviceUtil.deleteDirectory(productDir);
										}
										else
										{
											boolean delete = true;
											for(int i = 0; i < subFileList.length; i++)
											{
												if(subFileList[i].isDirectory())
												{
													delete = false;
													break;
												}
											}
											if(delete)
												DeviceUtil.deleteDirectory(productDir);
										}
									}
								}
							}
						
						}
					}
				}										
			}
		}
		catch (Throwable t) 
		{
			LogHandler.log("RCSGlobalFile-deleteOldIssues", 4, t);
		}		
	}
	
	/**
	 * Folder names are matched ignoring case. A folder is old unless an issue with that name
	 * contains a product with that name. An empty list marks every folder as old, and an exception
	 * keeps the folder by returning false.
	 */
	private boolean isOldIssue( String dirNameProduct, String dirNameIssue ) {
		boolean result = true;
		try 
		{
			LogHandler.log("RCSGlobalFile-isOldIssue", 4);
			if( productIssues != null ) {
				for (int i=0; i<productIssues.size(); i++) {
					RCSProductIssue issueTemp = productIssues.elementAt(i);
					if(issueTemp == null) {
						LogHandler.log("RCSGlobalFile-isOldIssue - " + dirNameIssue + " " + dirNameProduct + " OLD", 4);
						// A null entry ends the search early and counts as old, even if a later
						// entry would match.
						return result;
					}
					if(issueTemp.getName().equalsIgnoreCase(dirNameIssue))
					{
						for(int j=0; j<issueTemp.size(); j++)
						{
							RCSProduct productTemp = issueTemp.elementAt(j);
							if(productTemp.getName().equalsIgnoreCase(dirNameProduct)) {
								LogHandler.log("RCSGlobalFile-isOldIssue - " + dirNameIssue + " " + dirNameProduct + " not OLD", 4);
								return false;
							}
						}
					}
				}
				LogHandler.log("RCSGlobalFile-isOldIssue - " + dirNameIssue + " " + dirNameProduct + " OLD", 4);
			}
			else
				LogHandler.log("RCSGlobalFile-isOldIssue - empty issues", 4);	
		} catch( Throwable t ) {
			LogHandler.log("RCSGlobalFile-isOldIssue", 4, t);
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns the position of the first issue whose name sorts below the given name, so inserting
	 * there keeps descending order. Example: names [C, A] with "B" gives 1, resulting in [C, B,
	 * A]; equal names insert after each other; a null vector gives 0.
	 */
	private int getIssueIndex(Vector<Issue> issues, String name) {
		if (issues!=null) {
			for (int i=0; i<issues.size(); i++) {
				if (issues.elementAt(i).getIssueName().compareTo(name)<0) {
					return i;
				}
			}
			return issues.size();
		}
		return 0;
	}
	
	private void createIndex() {
		
		
		// With no issues, index is not replaced and keeps its previous value, which is null on the
		// first load.
		if(productIssues != null && productIssues.size() > 0)
		{
			index = new DocumentIndex(clientActivity.get());
	
			Vector<Issue> issues = new Vector<Issue>();
			for (int i=0; i<productIssues.size(); i++) {
				Issue currentIssue = new Issue(productIssues.elementAt(i).getName(), productIssues.elementAt(i).getTitle(), index);
				int issueIndex = getIssueIndex(issues, productIssues.elementAt(i).getName());
				issues.insertElementAt(currentIssue, issueIndex);
			}
			index.setIssues(issues);
		}
	}
	
	/**
	 * Opens the index's first issue, the highest name, with the first product of productIssues[0];
	 * both lists are sorted descending by name, so they normally refer to the same issue.
	 */
	private void loadFirstProductFirstIssue() {

		if (productIssues != null && productIssues.size() > 0) {
			RCSProductIssue firstProductIssue = productIssues.elementAt(0);
			if (firstProductIssue != null && firstProductIssue.size() > 0) {
				RCSProduct firstProduct = firstProductIssue.elementAt(0);
				if (index != null && index.getIssues() != null) {
					Issue issue = (Issue) index.getIssues().elementAt(0);
					index.loadIssueOnGallery(issue.getIssueName(), firstProduct, null);
				}
			}
		}
	}
	
	/**
	 * issueNumber indexes productIssues directly, where 0 is the highest issue name, and an
	 * out-of-range number throws ArrayIndexOutOfBoundsException. A null product opens the issue's
	 * first product.
	 */
	public void loadProductOnIssue(RCSProduct product, int issueNumber, IIssueDelegate issueDelegate) {
		if( productIssues!=null && productIssues.size()>0 && index!=null && index.getIssues()!=null ) {
			RCSProductIssue productIssue = productIssues.elementAt(issueNumber);
			if ( productIssue!=null && productIssue.size()>0 ) {
				if( product==null ) {
					index.loadIssueOnGallery( productIssue.getName(), productIssue.elementAt(0), issueDelegate );
				} else {
					index.loadIssueOnGallery( productIssue.getName(), product, issueDelegate );
				}
			}
		}
	}
	
	/*parsing routine*/
	private void parseGlobalFile(InputStream inputStream) {
		try {
			
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(inputStream, null);
			int parserEvent = parser.getEventType();
			
			//publications
			if (productIssues==null) {
				productIssues = new Vector<RCSProductIssue>();
			} else {
				productIssues.clear();
			}
			
			// Both collections are reset on each parse so a reload does not keep entries from an
			// earlier catalogue.
			if( applicationVersions==null ) {
				applicationVersions = new HashMap<String, String>();
			} else {
				applicationVersions.clear();
			}
			
			RCSProductIssue currentProductIssue = null;
			
			
			// Only START_TAG events are handled. Each product attaches to the most recent issue
			// element, so products before any issue, or after an issue with an empty name, are
			// dropped.
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.compareToIgnoreCase("item") == 0) {						
							
							String descr = parser.getAttributeValue(null,A_DESCR);
							if(descr != null && descr.compareToIgnoreCase(RCSGlobalFile.VALUE_ANDROID_VERSION) == 0) {
								String value = parser.getAttributeValue(null,A_VALUE);
								// Stored as both key and value; testVersion checks only whether
								// the key is present.
								applicationVersions.put(value, value);
							} 
							else if( descr != null && descr.compareToIgnoreCase(RCSGlobalFile.VALUE_ANDROID_GIORNI_CAMBIO_VERSIONE) == 0)
							{
								String value = parser.getAttributeValue(null,A_VALUE);
								// A non-numeric or missing Value throws NumberFormatException
								// (String.valueOf(null) yields "null"), which aborts the whole
								// parse through the catch below.
								dayLifeChangeVersion = Integer.valueOf( String.valueOf(value ));
							}
							else if( descr != null && descr.compareToIgnoreCase(RCSGlobalFile.VALUE_MSG_ERR_DOWN_PROD) == 0)
							{
								String sMsgErrDownProd = parser.getAttributeValue(null,A_VALUE);
								if(sMsgErrDownProd != null)
									sMsgErrDownProd = sMsgErrDownProd.replace("\r", "\n");							
								persistMsgErrDownProd( sMsgErrDownProd );
									
							}
						}
						else if (tag.compareToIgnoreCase(TAG_ISSUE) == 0) {
							
							//l'issue di default per tutti i prodotti che non sono tagliati
							String   name = parser.getAttributeValue(null, A_NAME);
							String title = parser.getAttributeValue(null, A_TITLE);
							String no_pubbl = parser.getAttributeValue(null, A_NO_PUBBL);
													
							if (name != null && name.length() > 0) {
																
								currentProductIssue = new RCSProductIssue(name,title,no_pubbl);
								productIssues.add(currentProductIssue);
								
							} else {
								currentProductIssue = null;
							}
							
						} else if (tag.compareToIgnoreCase(TAG_PRODUCT) == 0 && currentProductIssue != null) {
							String   name = parser.getAttributeValue(null, A_NAME);
							String  title = parser.getAttributeValue(null, A_TITLE);
							String   type = parser.getAttributeValue(null, A_TYPE);
					        String days_pub = parser.getAttributeValue(null, A_DAYS_PUBB);
					        String timestamp = parser.getAttributeValue(null, A_TIMESTAMP);
					        String priority = parser.getAttributeValue(null, A_PRIORITY);
					        String no_pubbl = parser.getAttributeValue(null, A_NO_PUBBL);
					        String tipoedic = parser.getAttributeValue(null, A_TIPOEDIC);
					        
							if (name != null && name.length() > 0) {
								
								RCSProduct product = new RCSProduct(name, title, type, days_pub, timestamp, priority, no_pubbl, tipoedic);
								currentProductIssue.add(product);
							}
						}
						break;
				}
				parserEvent = parser.next();
			}
			
			if(productIssues != null)
			{
				// Reorders issues by name, descending.
				sortVectorIssue();
			}
		} 
		catch (Throwable t) 
		{
			LogHandler.log("RCSGlobalFile-parseGlobalFile", 4, t);
			// Rethrown so the caller's catch in parse sees it; productIssues keeps whatever was
			// read before the failure.
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Marker file named after the installed version name, stored in the files directory, holding
	 * the time in milliseconds when this version was first found unsupported.
	 */
	private File tsFile( String versionName ) {
		File pathFilesDir = this.clientActivity.get().getFilesDir();
		return new File(pathFilesDir.getAbsolutePath(),versionName);
	}
	
	/**
	 * Returns true when no versions are listed or the installed version is listed. Otherwise a
	 * grace period applies: the first check writes the marker and passes, and later checks pass
	 * while within dayLifeChangeVersion days of it. Example: 2 days gives 48 hours, which is
	 * 172,800,000 ms after the marker time.
	 */
	private boolean testVersion()
	{
		// Used if the package lookup fails; control then falls through to the grace-period check.
		String versionName = "1.0";
	    try 
	    {
		    String packageName = this.clientActivity.get().getPackageName();
		    //se non lo trova viene lanciata una eccezzione PackageManagerNameNotFound
		    versionName = this.clientActivity.get().getPackageManager().getPackageInfo(packageName, 0).versionName;
		    
		    // do the verifies on app version
		    if( applicationVersions==null || applicationVersions.size()==0 ) {
		    	return true;
		    }
		    
		    if(applicationVersions.get(versionName) != null) {
		    	return true;
		    }
		    
		    
	    } 
	    catch (Throwable t) 
	    {
	    	LogHandler.log("RCSGlobalFile-testVersion", 4, t);
	    }
	    
	    // verifico eventualmente l'aver ritardato l'aggiornamento necessario dell'app
	    boolean result = false;
	    // converto i giorni in ore di ritardo rispetto all'uscita della nuova versione
	    int hourLifeChangeVersion = dayLifeChangeVersion * 24;
	    
	    File tsFile = tsFile( versionName );
	    if( !tsFile.exists() ) {
	    	try {
	    	FileWriter ts = new FileWriter( tsFile );
	    		ts.write(String.valueOf(System.currentTimeMillis()));
	    		ts.close();
	    	}
	    	catch (Throwable t) 
	    	{
	    		LogHandler.log("RCSGlobalFile-testVersion", 4, t);
	    	}
	    	
	    	result = true;
	    } else {
	    	// calcolo l'intervallo di ritardo
	    	try {
	    		LineNumberReader ts = new LineNumberReader(
	    		                   new FileReader(tsFile));
				String timeStamp = ts.readLine();
	    		ts.close();
	    		
		    	// An empty or unreadable marker throws here, and the catch treats it as still
		    	// within the grace period.
		    	Long longTimeStamp = Long.valueOf(timeStamp);
		    	if( longTimeStamp!=null ) {
		    		long lTimeStamp = longTimeStamp;
		    		// The 60L forces long arithmetic so the millisecond product does not overflow
		    		// int.
		    		result = (lTimeStamp + hourLifeChangeVersion * 60L * 60 * 1000) >= System.currentTimeMillis();
		    	} else {
		    		result = true;
		    	}
	    	} catch ( Throwable t ) {
	    		LogHandler.log("RCSGlobalFile-testVersion", 4, t);
	    		result = true;
	    	}
	    }
	    	
	    return result;	    
	}
	
	/*private methods - end*/
	class ReverseStringComparator implements Comparator<Object> {

	        @Override
	        public int compare(Object obj1, Object obj2) {
	            // Reverses natural String order; if either side is null, the two compare as equal.
	            int ret = 0;
	            if (obj1 != null && obj2 != null) {
	                String str1 = (String) obj1;
	                String str2 = (String) obj2;
					ret = str2.compareTo(str1);
	            }
	            
	            return ret;
	        }

	}
	
	private void sortVectorIssue()
	{
		try 
		{
			// Keyed by issue name, so issues sharing a name collapse into one, keeping the later
			// issue's object.
			TreeMap<String, RCSProductIssue> dayProducts = new TreeMap<String, RCSProductIssue>(new ReverseStringComparator());  
		    
			//mette in un treemap per poi riordinarli per data
			for(int i = 0; i < productIssues.size(); i++)
				dayProducts.put(productIssues.get(i).getName(), productIssues.elementAt(i));
			
			if(dayProducts.size() > 0)
			{
				// The old vector is cleared before replacement, so references handed out earlier
				// become empty.
				if(productIssues != null)
					productIssues.clear();
				productIssues = new Vector<RCSProductIssue>(dayProducts.values());
			}
		}
		catch (Throwable t) 
		{
			// On failure productIssues keeps its parsed order.
			LogHandler.log("RCSGlobalFile-sortVectorIssue", 4, t);
			
		}	
	}
}
