/*
 * Sends usage analytics through the ADMS_Measurement shared instance, with every public tracking
 * entry point first checking the static TraceEnabled flag. Static setters store the report suite
 * IDs, server, domain, app name and production flag. configureApp then picks the production or
 * development suite, and startActivity/stopActivity bracket an activity. trackCustomAppState
 * gathers standard variables (login and network state, app version, device, orientation and
 * profile data from the static user fields) and per-state variables read from a caller's Hashtable
 * keyed by the constants below. It then sends the hit and clears the variables. All state is
 * static and shared by every caller.
 */
package com.lansano.omnitour;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.lanretro.CommonObjects.DeviceUtil;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class TrackingHelper {
	
	/**
	 * Channel names that callers place under the CHANNEL key of the specVar table;
	 * fillspecvariables forwards that entry to setChannel.
	 */
	public static final String CHANNEL_POPUPADV = "popup adv";
	public static final String CHANNEL_HOMEPAGE = "homepage";
	public static final String CHANNEL_SFOGLIATORE = "sfogliatore";
	public static final String CHANNEL_SITO_WEB = "sito web";
	public static final String CHANNEL_ARCHIVIO = "archivio";
	public static final String CHANNEL_LOCAL = "local";
	public static final String CHANNEL_PERSONALIZZA= "personalizza";
	public static final String CHANNEL_SFOGLIA= "sfoglia";
	

	
	/**
	 * Values for the APPTYPE entry of specVar; fillspecvariables matches them to decide which
	 * variables to set, and a value outside its two lists, such as APPSTATE_ABB_PAG_INTERNE, only
	 * produces a "NO APPSTATE" log entry.
	 */
	public static final String APPSTATE_HOMEPAGE = "HOMEPAGE";
	public static final String APPSTATE_POPUPADV = "POPUPADV";
	
	public static final String APPSTATE_WEB_PAG_PRINCIPALE = "WEBPAGINAPRINCIPALE";
	public static final String APPSTATE_ARC_PAG_PRINCIPALE = "ARCPAGINAPRINCIPALE";
	public static final String APPSTATE_ART_OTT = "ARTICOLO OTTIMIZZATO";
	public static final String APPSTATE_DOPPIA = "PAGINA DOPPIA";
	public static final String APPSTATE_SINGOLA = "PAGINA SINGOLA";
	public static final String APPSTATE_FOTOGALLERY = "FOTOGALLERY";
	public static final String APPSTATE_ADINTERSTITIAL = "ADINTERSTITIAL";
	public static final String APPSTATE_VIDEO_POPUP = "VIDEO POPUP";
	public static final String APPSTATE_LOC_PAG_PRINCIPALE = "LOCPAGINAPRINCIPALE";
	public static final String APPSTATE_PER_PAG_PRINCIPALE = "PERPAGINAPRINCIPALE";
	public static final String APPSTATE_SFOGLIA = "SFOGLIA";
	
	public static final String APPSTATE_ABB_PAG_PRINCIPALE = "ABBPAGINAPRINCIPALE";
	public static final String APPSTATE_ABB_PAG_INTERNE = "ABBPAGINEINTERNE";
	public static final String APPSTATE_PRO_PAG_PRINCIPALE = "PROPAGINAPRINCIPALE";
	public static final String APPSTATE_PRO_PAG_INTERNE = "PROPAGINEINTERNE";

	public static final String APPSTATE_PRO_REGISTRAZIONE = "PROREGISTRAZIONE";
	
	/**
	 * Keys that fillspecvariables reads from the specVar Hashtable; each value is cast to String.
	 */
	public static final String EVAR1 = "EVAR1";
	public static final String HIER1 = "HIER1";
	public static final String HIER2 = "HIER2";
	public static final String APPSTATE = "APPSTATE";
	public static final String APPSTATE_TYPE = "APPTYPE";
	public static final String CHANNEL = "CHANNEL";	
	public static final String EVENT = "EVENT";	
	public static final String EVENT2VAL = "event2";
	public final static String CATEGORIA_CONTENUTO_SFOGLIATORE = "sfogliatore";
	public final static String CATEGORIA_CONTENUTO_SITO_WEB = "sito web";
	public final static String CATEGORIA_CONTENUTO_ARCHIVIO = "archivio";
	public final static String CATEGORIA_CONTENUTO_LOCAL = "local";
	public final static String CATEGORIA_CONTENUTO_SFOGLIA = "sfoglia";
	public final static String CATEGORIA_CONTENUTO_PERSONALIZZA = "personalizza";
	public final static String CATEGORIA_CONTENUTO_PROFILO = "profilo";
	public final static String CATEGORIA_CONTENUTO_ABBONAMENTO = "abbonamento";

	/**
	 * When false, startActivity, stopActivity, configureApp and both track methods do nothing.
	 */
	private static boolean TraceEnabled =false;	

	/**
	 * Chooses the report suite in configureApp: true selects TRACKING_RSID_PROD with debug logging
	 * off, false selects TRACKING_RSID_DEV with it on.
	 */
	private static boolean TRACKING_PRO =false;

	private static String TRACKING_DOMAIN = "";

	private static String TRACKING_APP = "";


	private static String TRACKING_RSID_PROD = "";
	private static String TRACKING_RSID_DEV = "";
	

	private static String TRACKING_SERVER = "";
	
	
	/**
	 * Profile values stored by the string setters; fillstdvariables sends gender, provinceid,
	 * countryid, the age from dateofborn, and gates the user ID on privacytracking.
	 */
	private static boolean privacyother =false;

	private static String username="";
	
	private static boolean privacytracking =false;

	private static String name = "";
	private static String gender = "";
	private static String surname = "";
	
	private static boolean privacyrcs =false;

	private static String provinceid = "";
	
	private static String type = "";
	private static String countryid = "";
	private static String typer = "";

	private static String dateofborn = "";
	
	private  static boolean isTraceEnabled() {
		return TraceEnabled;
	}
	
	public static void setTraceEnabled(boolean traceEnabled) {
		TraceEnabled = traceEnabled;
	}

	private static String getTRACKING_RSID_PROD() {
		return TRACKING_RSID_PROD;
	}

	public static void setTRACKING_RSID_PROD(String tRACKING_RSID_PROD) {
		TRACKING_RSID_PROD = tRACKING_RSID_PROD;
	}
	
	private  static String getTRACKING_RSID_DEV() {
		return TRACKING_RSID_DEV;
	}

	public static void setTRACKING_RSID_DEV(String tRACKING_RSID_DEV) {
		TRACKING_RSID_DEV = tRACKING_RSID_DEV;
	}

	private static String getTRACKING_SERVER() {
		return TRACKING_SERVER;
	}

	public static void setTRACKING_SERVER(String tRACKING_SERVER) {
		TRACKING_SERVER = tRACKING_SERVER;
	}	
	
	public static void setTRACKING_PRO(boolean tRACKING_PRO) {
		TRACKING_PRO = tRACKING_PRO;
	}
	private  static boolean isTRACKING_PRO() {
		return TRACKING_PRO;
	}
	
	public static void setTRACKING_DOMAIN(String sDOMAIN) {
		TRACKING_DOMAIN = sDOMAIN;
	}
	
	public static String getTRACKING_DOMAIN() {
		return TRACKING_DOMAIN;
	}
	
	public static void setTRACKING_APP(String sAPP) {
		TRACKING_APP = sAPP;
	}
	
	public static String getTRACKING_APP() {
		return TRACKING_APP;
	}
	
	/**
	 * Obtains the shared instance with the Activity, as configureApp does, while the tracking
	 * methods use the no-argument form.
	 */
	public static void startActivity(Activity activity)
	{
		if (isTraceEnabled())
		{
			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(activity);
			measurement.startActivity(activity);	
		}
	}
	
	public static void stopActivity()
	{
		if (isTraceEnabled())
		{
			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

			measurement.stopActivity();
		}
	}
	
	/**
	 * Must follow the setters for the suite IDs, server and production flag, since it reads them
	 * at configuration time.
	 */
	public static void configureApp(Activity activity)
	{
		if (isTraceEnabled())
		{
			if (isTRACKING_PRO()==true)
				TrackingHelper.configureAppMeasurement(activity);
			else
				TrackingHelper.configureAppMeasurementDevelopment(activity);			
		}		
	}
	
	/**
	 * Identical to the development variant except for the suite ID and debug logging; both use EUR
	 * and enable offline tracking, so hits made without a network are kept by the library.
	 */
	private static void configureAppMeasurement(Activity activity) {
		if (isTraceEnabled())
		{
			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(activity);		
			measurement.setCurrencyCode("EUR");	
			measurement.setDebugLogging(false);
			measurement.setOfflineTrackingEnabled(true);	
			
			measurement.configureMeasurement(getTRACKING_RSID_PROD(), getTRACKING_SERVER());
		}
	}

	private static void configureAppMeasurementDevelopment(Activity activity) {
		if (isTraceEnabled())
		{
			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(activity);		
			measurement.setCurrencyCode("EUR");	
			measurement.setDebugLogging(true);
			measurement.setOfflineTrackingEnabled(true);	
			measurement.configureMeasurement(getTRACKING_RSID_DEV(), getTRACKING_SERVER());
		}
	}		
	
	/**
	 * Sends an events hit with the standard variables only and a single placeholder context pair;
	 * no specVar data is applied and clearVars is not called afterwards.
	 */
	public static void trackCustomEvents(String events) {		
		
		if (isTraceEnabled())
		{
			Hashtable<String, Object> contextData = new Hashtable<String, Object>();
			contextData.put("contextKey", "value");

			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
			
			fillstdvariables(measurement);
			
			measurement.trackEvents(events, contextData);
		}
	}

	public static void trackCustomAppState(String appState , Hashtable<String, Object> specVar) {
		
		if (isTraceEnabled())
		{
			Hashtable<String, Object> contextData = new Hashtable<String, Object>();
			
			contextData.put("contextKey", "value");
			
			ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
			
			fillstdvariables(measurement);
			
			fillspecvariables(specVar, measurement);
			
			// track sends everything set by the two fill steps, and clearVars then resets them, so
			// the next hit does not carry these values over.
			measurement.track();
			measurement.clearVars();
		}
	}
	
	/**
	 * A null table or a missing APPTYPE entry raises a NullPointerException, which the Throwable
	 * catch logs, so nothing specific to the state is set and the hit still goes out with the
	 * standard variables.
	 */
	private static void fillspecvariables(Hashtable<String, Object> specVar, ADMS_Measurement measurement) {
		
		try {
			String sType = (String)specVar.get(APPSTATE_TYPE);
			
			// Content views (single or double page, optimized article, photo gallery, video popup,
			// interstitial) also send EVAR1 in eVar 1; the second group below omits it.
			if (sType.equals(APPSTATE_SINGOLA) || sType.equals(APPSTATE_DOPPIA) ||
					sType.equals(APPSTATE_ART_OTT) || sType.equals(APPSTATE_FOTOGALLERY) ||
					sType.equals(APPSTATE_VIDEO_POPUP) ||	sType.equals(APPSTATE_ADINTERSTITIAL))
			{
				measurement.setAppState((String)specVar.get(APPSTATE));
				measurement.setChannel((String)specVar.get(CHANNEL));				
				measurement.setEvar(1, (String)specVar.get(EVAR1));
				
				measurement.setHier(1, (String)specVar.get(HIER1));
				measurement.setHier(2, (String)specVar.get(HIER2));
				
				measurement.setEvents((String)specVar.get(EVENT));
			}
				
			else if (sType.equals(APPSTATE_ARC_PAG_PRINCIPALE) || 
					sType.equals(APPSTATE_WEB_PAG_PRINCIPALE) ||
					sType.equals(APPSTATE_LOC_PAG_PRINCIPALE) ||
					sType.equals(APPSTATE_PER_PAG_PRINCIPALE) ||
					sType.equals(APPSTATE_PRO_PAG_PRINCIPALE) ||
					sType.equals(APPSTATE_ABB_PAG_PRINCIPALE) ||
					sType.equals(APPSTATE_SFOGLIA) || 
					sType.equals(APPSTATE_PRO_REGISTRAZIONE) ||
					sType.equals(APPSTATE_PRO_PAG_INTERNE) || 		
					sType.equals(APPSTATE_HOMEPAGE)	|| 
					sType.equals(APPSTATE_POPUPADV)) {
				
				measurement.setAppState((String)specVar.get(APPSTATE));
				measurement.setChannel((String)specVar.get(CHANNEL));					
				
				measurement.setHier(1, (String)specVar.get(HIER1));
				measurement.setHier(2, (String)specVar.get(HIER2));
				
				measurement.setEvents((String)specVar.get(EVENT));
			}			
			
			else {
				LogHandler.log("TrackingHelper.fillspecvariables --> NO APPSTATE", 16);
			}
		}
		catch (Throwable e) {
			LogHandler.log("TrackingHelper.fillspecvariables", 16, e);
		}
	}

	/**
	 * Every value comes from RCSMainActivity.getActivity(), so it must return a live activity
	 * whenever tracking is enabled.
	 */
	private static void fillstdvariables(ADMS_Measurement measurement) {	
		


		// The "D=" strings are references to other variables rather than literal data; eVar 11
		// copies the page name and eVar 12 the channel.
		measurement.setEvar(11, "D=pageName");
		measurement.setEvar(12, "D=ch");
		

		String sLoginStatus;
		MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();		
		// Counts as not logged in when there is no pay client, no login item, or a login item
		// whose status is not success; only a successful login gives "logged in".
		if (mobilePayClient == null || mobilePayClient.getLoginItem() == null || 
				(mobilePayClient.getLoginItem() != null && !mobilePayClient.getLoginItem().isStatusSuccess()))
			sLoginStatus = TRACKING_NOT_LOGGED_IN;
		else
			sLoginStatus = TRACKING_LOGGED_IN;		
		measurement.setEvar(15, sLoginStatus);
		// eVar 43 carries the report suite IDs the instance was configured with, so each hit
		// records whether it went to production or development.
		measurement.setEvar(43, measurement.getReportSuiteIDs());
		

		String sOnLineStatus = TRACKING_OFFLINE;
		if (NetworkUtilities.isOnline(RCSMainActivity.getActivity()))
			sOnLineStatus = TRACKING_ONLINE;
		measurement.setEvar(51, sOnLineStatus);
		
		
		String sVersion = DeviceUtil.getApplicationVersion(RCSMainActivity.getActivity());
		String sAppName = RCSMainActivity.getActivity().getString(R.string.app_name);

		String sNomeVersApp = sAppName + " " +sVersion;
		measurement.setEvar(52, sNomeVersApp);
				
				
		String sPlatform = getDeviceName();
		measurement.setEvar(53, sPlatform);				
		measurement.setEvar(62, gender);
		String sAge =  getAge();
		measurement.setEvar(63, sAge);			
		measurement.setEvar(64, provinceid);
		
		// Stays "ND" unless the login is successful and the user allowed tracking through
		// setPrivacyTracking("true"); only then is the Runa ID sent in eVar 65.
		String sIdRuna = TRACKING_NOT_EXISTS;
		
		if (mobilePayClient == null || mobilePayClient.getLoginItem() == null || 
				(mobilePayClient.getLoginItem() != null && !mobilePayClient.getLoginItem().isStatusSuccess()))
			sIdRuna = TRACKING_NOT_EXISTS;		
		else
			if (privacytracking)
				sIdRuna = mobilePayClient.getLoginItem().getRunaID();

		measurement.setEvar(65, sIdRuna);	
		measurement.setEvar(67, countryid);
		
			// These props mirror the eVars of the same number through "D=v<n>" references, so each
			// value is set once above and reused here.
			measurement.setProp(1, "D=v1");	
			measurement.setProp(2, "D=v2");	
			measurement.setProp(3, "D=v3");	

			measurement.setProp(7, TRACKING_DOMAIN);
			
			if (RCSMainActivity.isSmartPhone())
				measurement.setProp(8, TRACKING_DEVICE_SMARTPHONE);
			else
				measurement.setProp(8, TRACKING_DEVICE_TABLET);
			
			measurement.setProp(11, "D=v11");
			measurement.setProp(12, "D=ch");
			
			measurement.setProp(15, "D=v15");
			
			
			measurement.setProp(43, "D=v43");
			
			measurement.setProp(51, "D=v51");
			measurement.setProp(52, "D=v52");		
			measurement.setProp(53, "D=v53");
			
			// Any orientation other than portrait, including undefined, is reported as landscape.
			measurement.setProp(57, "D=User-Agent");
			String sRendering;
			if (RCSMainActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				sRendering = TRACKING_PROPORTION_PORTRAIT;
			else
				sRendering = TRACKING_PROPORTION_LANDSCAPE;			
			measurement.setProp(58, sRendering);
			
			 measurement.setProp(62, "D=v62");
			 measurement.setProp(63, "D=v63");
			 measurement.setProp(64, "D=v64");
			 measurement.setProp(65, "D=v65");
			 measurement.setProp(67, "D=v67");		 		 
	}
	
	/**
	 * Returns the age as text, or "-1" when no birth date is stored, the text is not in dd/MM/yyyy
	 * form, or dateofborn is null.
	 */
	private static String getAge() {
		
		String sAge = "-1";
		try {

			if (!dateofborn.isEmpty())
			{
				SimpleDateFormat curFormater;
				curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
				
				Date dtdateofborn = curFormater.parse(dateofborn);

				Calendar calborn = Calendar.getInstance();
				calborn.setTime(dtdateofborn);
				

				Date dtnow = new Date();
				Calendar calnow = Calendar.getInstance();
				calnow.setTime(dtnow);
				
				
				int age;
				
				// Only the years are compared, so month and day are ignored: a birth date in
				// December of the year ten years back gives "10" even before the birthday.
				age = Math.abs(calnow.get(Calendar.YEAR) - calborn.get(Calendar.YEAR));
				sAge = String.valueOf(age);

			}
		}
		catch (Throwable th)
		{
			LogHandler.log("TrackingHelper.getAge", 16, th);
			sAge = "-1";
		}			
		return sAge;
	}	

	/**
	 * Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" returns "Maker M1",
	 * while model "M1" returns "Maker M1". The check is case-sensitive, so "maker M1" becomes
	 * "Maker maker M1".
	 */
	private static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return model;
		  } else {
		    return manufacturer + " " + model;
		  }
	}
	
	/**
	 * Fixed values written into the eVars and props by fillstdvariables.
	 */
	private static final String TRACKING_LOGGED_IN = "logged in";	
	private static final String TRACKING_NOT_EXISTS = "ND";
	private static final String TRACKING_NOT_LOGGED_IN = "not logged in";
	private static final String TRACKING_NOT_AGE = "-1";
	private static final String TRACKING_ONLINE = "online";
	private static final String TRACKING_OFFLINE = "offline";
	
	private static final String TRACKING_DEVICE_TABLET = "tablet";
	private static final String TRACKING_DEVICE_SMARTPHONE= "smartphone";
	
	private static final String TRACKING_PROPORTION_LANDSCAPE = "landscape";
	private static final String TRACKING_PROPORTION_PORTRAIT = "portrait";
	
	/**
	 * Only the text "true", in any letter case, sets the flag; any other text clears it, and a
	 * null argument throws a NullPointerException to the caller.
	 */
	public static void setPrivacyOther(String nextText) {
		if (nextText.equalsIgnoreCase("true"))
			privacyother =true;
		else
			privacyother =false;			
	}
	public static void setUserName(String nextText) {
		username = nextText;			
	}	
	/**
	 * Controls whether fillstdvariables sends the Runa ID of a logged-in user; any value other
	 * than "true" keeps it at "ND".
	 */
	public static void setPrivacyTracking(String nextText) {
		if (nextText.equalsIgnoreCase("true"))
			privacytracking =true;
		else
			privacytracking =false;		
	}
	public static void setName(String nextText) {
		name = nextText;			
	}		
	public static void setGender(String nextText) {
		gender = nextText;			
	}
	public static void setSurname(String nextText) {
		surname = nextText;			
	}		
	public static void setPrivacyRcs(String nextText) {
		if (nextText.equalsIgnoreCase("true"))
			privacyrcs =true;
		else
			privacyrcs =false;			
	}
	public static void setProvinceid(String nextText) {
		provinceid = nextText;			
	}
	/**
	 * Expected in dd/MM/yyyy form, which getAge parses on each tracked hit.
	 */
	public static void setDateofborn(String nextText) {
		dateofborn = nextText;			
	}
	public static void setType(String nextText) {
		type = nextText;			
	}
	public static void setCountryid(String nextText) {
		countryid = nextText;			
	}
	public static void setTyper(String nextText) {
		typer = nextText;			
	}
	/**
	 * Stored and returned here only; no tracking method in this class reads it.
	 */
	private static boolean noTraceFirstPage =false;
	
	public static void setNoTraceFirstPage(boolean value) {
		TrackingHelper.noTraceFirstPage = value;
	}	
	public static boolean isNoTraceFirstPage() {
		return noTraceFirstPage;
	}		
}
