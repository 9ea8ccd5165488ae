/*
 * Handles a user's login: it restores a saved login from a private XML file, queues a login
 * request, parses the XML reply into loginItem, and reports the result to MobilePayClient on the
 * UI thread. runStartLogin starts this on a background thread, runLogin queues the request, and
 * the reply comes back through parse and then onRemoteCallComplete. A successful reply is written
 * back to UserID.xml and any failure deletes that file. Deleting the saved login also nulls
 * loginItem, and that null is what turns the final report into loginFail.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;
import android.util.Xml;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSStartMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RCSLogin implements RemoteCallListener{
	
	/**
	 * parseXMLLogin fills this object in place, so credentials given to the constructor stay
	 * unless the reply has its own username or password elements. It becomes null when parsing
	 * fails or the saved login is deleted.
	 */
	private RCSLoginItem loginItem=null;
	private RCSOmnitour omnitur;
	
	/**
	 * Both references are held weakly, but every use calls get() with no null check.
	 */
	private WeakReference<Activity> clientActivity;
    private WeakReference<MobilePayClient> mobilePayClient;

	private static final String ROOT = "root";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String NAME = "name";
	private static final String SURNAME = "surname";
	private static final String RUNAID = "runaid";
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "desc";
	private static final String TOKEN = "token";
	private static final String EXPIRE = "expire";
	
	
	public RCSLogin(MobilePayClient mpc, Activity clientActivity){
		
		this.mobilePayClient= new WeakReference<MobilePayClient>(mpc);
		this.clientActivity= new WeakReference<Activity>(clientActivity);
		this.loginItem=new RCSLoginItem();
		omnitur=new RCSOmnitour();
		
	}
	
	public RCSLogin(MobilePayClient mpc, Activity clientActivity, String userName, String password){
		
		this.mobilePayClient= new WeakReference<MobilePayClient>(mpc);
		this.clientActivity= new WeakReference<Activity>(clientActivity);
		
		this.loginItem=new RCSLoginItem();
		this.loginItem.setUserName(userName);
		this.loginItem.setPassword(password);
		omnitur=new RCSOmnitour();
		
	}
	
	
	/**
	 * Every login request uses a timeout value of 15000 and a timeToLive of 0. Registering this
	 * object as listener sends the reply to parse and onRemoteCallComplete. When cookies are
	 * enabled, the configured cookie replaces any others, and a null version or secure setting
	 * stays null instead of being parsed.
	 */
	private ConnectionProperties createLoginConnectionProperty(String url){
				
		ConnectionProperties loginConnectionProperty=new ConnectionProperties();	
		loginConnectionProperty.addProperty("mainURL", url);
		loginConnectionProperty.addProperty("timeout", 15000 );
		loginConnectionProperty.addProperty("context", this.clientActivity.get() );
		loginConnectionProperty.addProperty("listener", this );
		loginConnectionProperty.addProperty("timeToLive", 0 );

		if(DocumentConfiguration.COOKIE_AVAILABILITY){
			loginConnectionProperty.resetCookies();
			loginConnectionProperty.setCoockiesValue(
					DocumentConfiguration.COOKIE_NAME, 
					DocumentConfiguration.COOKIE_VALUE,
					DocumentConfiguration.COOKIE_DOMAIN, 
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION==null?null:Integer.parseInt(DocumentConfiguration.COOKIE_VERSION), 
					DocumentConfiguration.COOKIE_SECURE==null?null:Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE) );
		}
		
		return loginConnectionProperty;
				
	}
	
	
	/**
	 * A null or empty url does nothing, and no callback follows. When online, the request is
	 * queued without persistence and the result arrives later. When offline, no request is made:
	 * the profile is loaded and checkSubscription(true, false) is called at once, with no
	 * loginSuccess or loginFail. Any throwable is only logged.
	 */
	public void runLogin(String url){
		   
		try{
			if(url!=null&&url.length()>0){
				if(NetworkUtilities.isOnline(this.clientActivity.get())){	
					ConnectionProperties configurationFileConnectionProperty = createLoginConnectionProperty(url);
					RemoteCallTask.notPersistManager.push(configurationFileConnectionProperty, ConnectionManager.NOT_PERSIST);
					LogHandler.log("Login.runLogin - load remote: "+url, 4);
				}else{
					getuserprofile();
					mobilePayClient.get().checkSubscription(true, false);
				}
			}
		}catch(Throwable tr){
			LogHandler.log("Login.runLogin", 4);
		}
		
	}
	
	private void getuserprofile(){
		
		if(omnitur!=null){
			omnitur.loaduserprofile();
		}
	}
	
	public void runLogout(){
		
		deleteLocalLoginInformation("UserID.xml");
		
	}
	
	
	/**
	 * Only an HTTP 200 reply whose item is marked successful saves the login. Every other case,
	 * including a null httpSupport or a thrown error, deletes the file and with it loginItem, so
	 * the report that follows is loginFail.
	 */
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectProperty, HTTPUtility httpSupport) {
      try{
    	if(httpSupport!=null&&httpSupport.statusCode==HttpURLConnection.HTTP_OK){
    		if(loginItem!=null&&loginItem.isStatusSuccess()){
    			saveLoginInformation("UserID.xml");
    			returnToMobilePayClient();
    		}else{
    			deleteLocalLoginInformation("UserID.xml");
    			returnToMobilePayClient();
    		}
    	}else{
    		deleteLocalLoginInformation("UserID.xml");
    		returnToMobilePayClient();
    	}
    	
      }catch(Throwable tr){
    	LogHandler.log("Login-onRemoteCallComplete", 4, tr);
    	deleteLocalLoginInformation("UserID.xml");
    	returnToMobilePayClient();
      }

	}
	
	/**
	 * loginItem is read only when the posted task runs on the UI thread, so the outcome reflects
	 * its state at that moment. On success, the profile is loaded after loginSuccess.
	 */
	private void returnToMobilePayClient(){
		
		this.clientActivity.get().runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if(loginItem!=null&&loginItem.isStatusSuccess()){
						mobilePayClient.get().loginSuccess(loginItem);
						getuserprofile();
				}else{
					mobilePayClient.get().loginFail();
				}
			}
		});
		
	}

	/**
	 * A null stream leaves loginItem as it is. An exception drops the item, so a malformed reply
	 * ends as a failed login.
	 */
	@Override
	public void parse(InputStream inputStream, ConnectionProperties connectionProperty, HTTPUtility httpSupport) {
		if(inputStream!=null){
			try{
				this.parseXMLLogin(inputStream);
				LogHandler.log("Login-parse", 4);
			}catch(Exception e){
				LogHandler.log("Login-parse", 4, e);
				if(this.loginItem!=null){
					this.loginItem.clean();
					this.loginItem=null;
				}
			}
		}
		
	}
	
	
	/**
	 * Tag names are matched without regard to case, and unknown elements are skipped. A runaid
	 * element marks success and an error element marks failure, so the later one decides:
	 * <root><runaid>7</runaid><error/></root> ends with status false.
	 */
	private void parseXMLLogin(InputStream inputStream){
		try {

			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(inputStream, null);

			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {

				case XmlPullParser.START_TAG:

					String theElement =parser.getName();
					if (theElement.compareToIgnoreCase(RUNAID)==0)
					{
						loginItem.setRunaID(parser.nextText());
						loginItem.setStatusSuccess(true);
					}else if (theElement.compareToIgnoreCase(NAME)==0)
					{
						loginItem.setName(parser.nextText());
					}else if (theElement.compareToIgnoreCase(USERNAME)==0)
					{
						loginItem.setUserName(parser.nextText());
					}else if (theElement.compareToIgnoreCase(PASSWORD)==0)
					{
						loginItem.setPassword(parser.nextText());
					}else if (theElement.compareToIgnoreCase(SURNAME)==0)
					{
						loginItem.setSurname(parser.nextText());
					}else if (theElement.compareToIgnoreCase(TOKEN)==0)
					{
						// The expire attribute is read before nextText, because attributes can
						// only be read while the parser sits on the start tag.
						if(parser.getAttributeValue(null, EXPIRE)!=null){
							loginItem.setExpireToken(parser.getAttributeValue(null, EXPIRE));
						}
						loginItem.setToken(parser.nextText());
					}else if (theElement.compareToIgnoreCase(ERROR)==0)
					{
						loginItem.setStatusSuccess(false);
					}else if (theElement.compareToIgnoreCase(CODE)==0)
					{
						loginItem.setErrorCode(parser.nextText());
					}else if (theElement.compareToIgnoreCase(DESCRIPTION)==0)
					{
						loginItem.setErrorDescription(parser.nextText());
					}
					break;
				}
				parserEvent = parser.next();
			} 

		} catch(Throwable tr) {
			if(loginItem!=null){
				loginItem.clean();
				loginItem=null;
			}
			LogHandler.log("Login.parseXMLLogin",16,tr);
		}
	}
	
	
	/**
	 * The popup check runs right after loadLocalLoginXML returns. Any login request that
	 * loadLocalLoginXML posted to the UI thread has not completed at that point.
	 */
	public void runStartLogin(){
		
		Thread loginThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				loadLocalLoginXML();
				if(loginItem==null||!loginItem.isStatusSuccess()){
					clientActivity.get().runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							RCSStartMessage.showRegistrationPopup();
						}
					});
					
				}
									
			}
		});
		loginThread.setPriority(Thread.MAX_PRIORITY);
        loginThread.start();
	}
	
	/**
	 * Reads the file that saveLoginInformation writes, using the same parser as a server reply. If
	 * an item is parsed, the client gets it, a login to the settings' login-url is posted, and the
	 * method returns. If parsing drops the item, the file is deleted. A missing file throws and
	 * clears the client's item. Both of these paths end in returnToMobilePayClient.
	 */
	private void loadLocalLoginXML(){
		try {
			InputStream inputStream=this.clientActivity.get().openFileInput("UserID.xml");
			if(inputStream!=null){
				this.parse(inputStream, null, null);
				inputStream.close();
				if(loginItem!=null){
					this.mobilePayClient.get().setLoginItem(this.loginItem);
					this.clientActivity.get().runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							String url= RCSLogin.this.mobilePayClient.get().createPathFromHashItem((HashMap)RCSLogin.this.mobilePayClient.get().getSettings().get("login-url"));
							runLogin(url);
						}
					});
					return;
				}else{
					deleteLocalLoginInformation("UserID.xml");
				}
			}
		}catch(Throwable tr) {
			if(this.mobilePayClient.get().getLoginItem()!=null){
				this.mobilePayClient.get().getLoginItem().clean();
				this.mobilePayClient.get().setLoginItem(null);
			}
			LogHandler.log("Login.loadLocalLoginXML",16,tr);
		}
		returnToMobilePayClient();
	}
	
	
	/**
	 * loginItem is cleaned and nulled before the file is touched. The path is the app's files
	 * directory, where openFileInput also reads. A missing file is skipped, and a failed delete is
	 * only logged.
	 */
	private void deleteLocalLoginInformation(String fName) {

		if(loginItem!=null){
			loginItem.clean();
			loginItem=null;
		}

		File pathFilesDir = this.clientActivity.get().getFilesDir();
		String fullPath=pathFilesDir.getAbsolutePath()+"/"+fName;
		File loginFile = new File(fullPath);
		if(loginFile.exists()){
			
			if(loginFile.delete()){
				LogHandler.log("Login.deleteLocalLoginInformation DELETE LOGIN FILE", 16);
			}else{
				LogHandler.log("Login.deleteLocalLoginInformation NO DELETE LOGIN FILE", 16,true);
			}
		}
		
	}
	
	
	/**
	 * A null field is written as an empty element. Error code and description are not saved.
	 * FileOutputStream replaces any earlier contents, and createNewFile returns false when the
	 * file already exists. A failed step is logged and stops the save.
	 */
	private void saveLoginInformation(String fName) {

		File pathFilesDir = this.clientActivity.get().getFilesDir();

		String fullPath=pathFilesDir.getAbsolutePath()+"/"+fName;
		File newXMLFile = new File(fullPath);
		try {
			newXMLFile.createNewFile();
		}catch(Throwable tr) {
			LogHandler.log("Login.saveLoginInformation",16,tr);
			return;
		}
		
		FileOutputStream fileos =null;
		try {
			fileos = new FileOutputStream(newXMLFile);
		}catch(Throwable tr) {
			LogHandler.log("Login.saveLoginInformation",16,tr);
			return;
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		
		try {
			
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true); 
			serializer.startTag(null, ROOT);
			
			serializer.startTag(null, USERNAME);
			if(this.loginItem.getUserName()!=null){
				serializer.text(this.loginItem.getUserName());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, USERNAME);	
			
			serializer.startTag(null, PASSWORD);
			if(this.loginItem.getPassword()!=null){
				serializer.text(this.loginItem.getPassword());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, PASSWORD);	
			
			// This element is always written, even when empty, so reading the file back marks the
			// item successful.
			serializer.startTag(null, RUNAID);
			if(this.loginItem.getRunaID()!=null){
				serializer.text(this.loginItem.getRunaID());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, RUNAID);	

			serializer.startTag(null, NAME);
			if(this.loginItem.getName()!=null){
				serializer.text(this.loginItem.getName());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, NAME);	
			
			serializer.startTag(null, SURNAME);
			if(this.loginItem.getSurname()!=null){
				serializer.text(this.loginItem.getSurname());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, SURNAME);	

			serializer.startTag(null, TOKEN);
			if(this.loginItem.getExpireToken()!=null){
				serializer.attribute("", EXPIRE, this.loginItem.getExpireToken());
			}
			if(this.loginItem.getToken()!=null){
				serializer.text(this.loginItem.getToken());
			}else{
				serializer.text("");
			}
			serializer.endTag(null, TOKEN);	
			
			serializer.endTag(null, ROOT);
			
			serializer.endDocument();

			serializer.flush();

			fileos.close();

		} catch(Throwable tr) {
			LogHandler.log("Login.saveLoginInformation",16,tr);
		}
		
	}
	
}
