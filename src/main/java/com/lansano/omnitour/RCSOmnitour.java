/*
 * Reports app screens to TrackingHelper and copies a user profile into it. init() reads string
 * resources for the enabled flag, the production flag, the report-suite IDs, the server, the
 * domain and the app name, stores them in TrackingHelper, then calls configureApp; start() and
 * stop() wrap activity start and stop. Each static screen method fills a Hashtable with APPTYPE,
 * APPSTATE, CHANNEL, HIER1, HIER2, EVENT and sometimes EVAR1, then calls trackCustomAppState with
 * the APPSTATE string as the state name. The instance side gets the profile XML: it queues a
 * remote call when online and reads the stored copy on a worker thread when offline or when the
 * call fails. Both paths end in parseuserprofile, which passes matching tag values to
 * TrackingHelper setters.
 */
package com.lansano.omnitour;

import android.app.Activity;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.subscription.MobileInfoDevice;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.pdfviewer.subscription.RCSLoginItem;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSOmnitour implements RemoteCallListener {

	/**
	 * Name of the stored profile file. It is sent as the "fileName" connection property and is
	 * also joined to STORE_FOLDER to build the offline fallback path.
	 */
	private static final String	 USERPROFILE	   = "userprofile.xml";
    /**
     * Element names for the profile XML. parseuserprofile compares each start tag with these
     * ignoring case, and each one maps to its own TrackingHelper setter.
     */
    private static final String	 NAME	           = "name";
    private static final String	 USERNAME	       = "username";
    private static final String	 SURNAME     	   = "surname";
    private static final String	 GENDER 	       = "gender";
    private static final String	 DATEOFBORN	       = "dateofborn";
    private static final String	 TYPE	           = "type";
    private static final String	 TYPER	           = "typer";
    private static final String	 PROVINCEID	       = "provinceid";
    private static final String	 COUNTRYID	       = "countryid";
    private static final String	 PRIVACY_RCS	   = "privacy_rcs";
    private static final String	 PRIVACY_OTHER	   = "privacy_other";
    private static final String	 PRIVACY_TRACKING  = "privacy_tracking";

    /**
     * Placeholders in the R.string.userprofile URL template, replaced by getUserProfileUrl. They
     * are passed to replaceAll as patterns, and '#' and letters have no special meaning there, so
     * they match literally.
     */
    private static final String APPIDVAL   = "#appidval#";
    private static final String USERIDVAL  = "#useridval#";
    private static final String TOKENVAL   = "#tokenval#";
    
    /**
     * Builds the profile URL only when a MobilePayClient exists and its login item reports
     * success; in every other case it returns "". Example: a template ending
     * "/#useridval#/#tokenval#", with runa ID 42 and token abc, becomes "/42/abc". Any exception,
     * including getActivity() returning null, is logged at level 4 and also gives "".
     */
    private  String getUserProfileUrl() {
    	String      sProfileUrl = "";
    	MobilePayClient mobilePayClient = null;
    	try {
			mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			if(mobilePayClient!=null && mobilePayClient.getLoginItem()!=null && 
						mobilePayClient.getLoginItem().isStatusSuccess()) {
				RCSLoginItem loginItem = mobilePayClient.getLoginItem();
				sProfileUrl = RCSMainActivity.getActivity().getString(R.string.userprofile);
        	    // The three placeholders are distinct, so the order of the replacements does not
        	    // change the result.
        	    sProfileUrl = sProfileUrl.replaceAll(USERIDVAL, loginItem.getRunaID());
    		    sProfileUrl = sProfileUrl.replaceAll(APPIDVAL, MobileInfoDevice.ApplicationID);
    		    sProfileUrl = sProfileUrl.replaceAll(TOKENVAL, loginItem.getToken());
			}
		} catch (Exception e) {
			LogHandler.log("RCSOmnitour-getUserProfileUrl: ", 4, e);
			sProfileUrl = "";
		}
    	
    	return sProfileUrl;
    }
	
	/**
	 * Must run before the screen methods, because they build APPSTATE and HIER1 from the app name
	 * and domain stored here. configureApp is called last, so any setting it reads from
	 * TrackingHelper is already in place.
	 */
	public static void init()
	{
		// Tracing is only ever switched on here. When the resource is false, setTraceEnabled is
		// not called at all, so a flag that was set to true earlier stays true.
		if( isEnabled() ) {
			TrackingHelper.setTraceEnabled(true);
		}
		
		// The production flag, unlike the trace flag, is written on every call, as either true or
		// false.
		TrackingHelper.setTRACKING_PRO(isProduction());
		
		String sRSID_PROD           = RCSMainActivity.getActivity().getString(R.string.TRACKING_RSID_PROD);
		TrackingHelper.setTRACKING_RSID_PROD(sRSID_PROD);
		String sRSID_DEV            = RCSMainActivity.getActivity().getString(R.string.TRACKING_RSID_DEV);
		TrackingHelper.setTRACKING_RSID_DEV(sRSID_DEV);
		String sSERVER              = RCSMainActivity.getActivity().getString(R.string.TRACKING_SERVER);
		TrackingHelper.setTRACKING_SERVER(sSERVER);
		String sDOMAIN              = RCSMainActivity.getActivity().getString(R.string.TRACKING_DOMAIN);
		TrackingHelper.setTRACKING_DOMAIN(sDOMAIN);
		String sAPP                 = RCSMainActivity.getActivity().getString(R.string.TRACKING_APP);
		TrackingHelper.setTRACKING_APP(sAPP);
				
		// configureApp
		TrackingHelper.configureApp(RCSMainActivity.getActivity());
	}
	
	/**
	 * Forwards the activity to TrackingHelper; pair each call with stop() when that activity
	 * stops.
	 */
	public static void start(Activity activity) {
		TrackingHelper.startActivity(activity);
	}
	
	public static void stop() {
		TrackingHelper.stopActivity();
	}
	
	/**
	 * Returns true only when the omnitour string resource equals "true" or "yes", ignoring case.
	 * For example, "YES" gives true, while "1" or "on" give false. A missing resource or a null
	 * activity throws inside the try block, and the catch turns that into false.
	 */
	private static boolean isEnabled() {
		boolean bEnabled = false;
		
		try {
			String sEnabled	= String.valueOf( RCSMainActivity.getActivity().getString(R.string.omnitour) );
			if( sEnabled != null ) {
				if( (sEnabled.equalsIgnoreCase("true")) || (sEnabled.equalsIgnoreCase("yes")) ) {
					bEnabled = true;
				}
			}
		} catch (Throwable t) {
			// non fa nulla
		}

		return bEnabled;
	}
	
	/**
	 * Same rule as isEnabled, applied to TRACKING_PRO: only "true" or "yes", in any case, select
	 * production, and any failure means non-production.
	 */
	private static boolean isProduction() {
		boolean bPRO = false;
		
		try {
			String sPRO	= String.valueOf( RCSMainActivity.getActivity().getString(R.string.TRACKING_PRO) );
			if( sPRO != null ) {
				if( (sPRO.equalsIgnoreCase("true")) || (sPRO.equalsIgnoreCase("yes")) ) {
					bPRO = true;
				}
			}
		} catch (Throwable t) {
			// non fa nulla
		}

		return bPRO;
	}

	
	/**
	 * Of the methods in this class, only PaginaSingola checks this flag; every other screen method
	 * tracks without checking it.
	 */
	public static void setNoTraceFirstPage(boolean noTrace) {
		TrackingHelper.setNoTraceFirstPage(noTrace);
	}
	
	/**
	 * Tracks one single page. The whole call is skipped while the no-trace-first-page flag is set.
	 * Example: app "app", title "T", issue "I" and page 3 give APPSTATE "app/T/I/pagina 3".
	 * titleName must not be null, because Hashtable rejects null values and the EVAR1 put would
	 * throw NullPointerException. A null issueName only shows up as the text "null".
	 */
	public static void PaginaSingola(int iPage, String issueName, String titleName) {
		
		if( !TrackingHelper.isNoTraceFirstPage() ) {
			Hashtable<String, Object> specVar = new Hashtable<String, Object>();
			
			// APPTYPE
			specVar.put("APPTYPE", "PAGINA SINGOLA");
			
			// APPSTATE
			String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + titleName + "/" +  issueName + "/pagina " + String.valueOf(iPage);
			specVar.put("APPSTATE", sAppStateValue);
			
			// CHANNEL
			String sChannelValue = "sfogliatore";
			specVar.put("CHANNEL", sChannelValue);
			
			// EVAR1
			String sEvar1Val = titleName;
			specVar.put("EVAR1", sEvar1Val);
			
			// HIER1
			String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + titleName ;
			specVar.put("HIER1", sHier1Val);
			
			// HIER2
			String sHier2Val = "sfogliatore," + titleName ;
			specVar.put("HIER2", sHier2Val);
			
			// EVENT
			String sEvent = "event2";
			specVar.put("EVENT", sEvent);
			
			// track
			TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
		}
	}
	
	/**
	 * Tracks a spread of two facing pages, iPage and iPage+1. For example, iPage 5 ends APPSTATE
	 * with "pagina 5-6". Unlike PaginaSingola, it never checks the no-trace-first-page flag. As
	 * there, a null titleName makes the EVAR1 put throw.
	 */
	public static void PaginaDoppia(int iPage, String issueName, String titleName) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "PAGINA DOPPIA");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + titleName + "/" +  issueName + "/pagina " + String.valueOf(iPage) + "-" + String.valueOf(iPage+1);
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfogliatore";
		specVar.put("CHANNEL", sChannelValue);
		
		// EVAR1
		String sEvar1Val = titleName;
		specVar.put("EVAR1", sEvar1Val);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + titleName ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfogliatore," + titleName ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}

	/**
	 * Tracks an article view. prodName fills the role that titleName has in the page methods, in
	 * EVAR1 and both hierarchies. The article title appears only at the end of APPSTATE, e.g.
	 * "app/P/I/articolo/Headline". prodName must not be null because of the Hashtable EVAR1 put.
	 */
	public static void ArticoloOttimizzato(String issueName, String prodName, String title) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "ARTICOLO OTTIMIZZATO");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + prodName + "/" + issueName + "/articolo/" + title;
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfogliatore";
		specVar.put("CHANNEL", sChannelValue);
		
		// EVAR1
		String sEvar1Val = prodName;
		specVar.put("EVAR1", sEvar1Val);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + prodName ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfogliatore," + prodName ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Tracks one photo in a gallery popup. The gallery name and photo id are added to APPSTATE, so
	 * each photo gives its own state, e.g. "app/P/I/gallery_popup/g1/7". Channel and hierarchy
	 * match ArticoloOttimizzato.
	 */
	public static void FotoGallery(String issueName, String prodName, String nomegallery, String idfoto) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "FOTOGALLERY");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + prodName + "/" + issueName + "/gallery_popup/" + nomegallery + "/" + idfoto;
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfogliatore";
		specVar.put("CHANNEL", sChannelValue);
		
		// EVAR1
		String sEvar1Val = prodName;
		specVar.put("EVAR1", sEvar1Val);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + prodName ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfogliatore," + prodName ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Tracks a video popup. The video title is added after "video_popup" in APPSTATE only, while
	 * EVAR1 and the hierarchies use prodName.
	 */
	public static void VideoPopup(String issueName, String prodName, String sTitoloVideo) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "VIDEO POPUP");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + prodName + "/" + issueName + "/video_popup/" + sTitoloVideo;
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfogliatore";
		specVar.put("CHANNEL", sChannelValue);
		
		// EVAR1
		String sEvar1Val = prodName;
		specVar.put("EVAR1", sEvar1Val);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + prodName ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfogliatore," + prodName ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * A section-level screen with no product, so EVAR1 is left out and HIER1 has only three parts,
	 * e.g. "d,digital edition,archivio". SitoWeb, Local, Personalizza, Profilo, Abbonamento,
	 * Sfoglia and HomePage follow the same pattern with their own fixed words.
	 */
	public static void Archivio() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "ARCPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/archivio";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "archivio";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,archivio";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "archivio";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}

	/**
	 * Same layout as Archivio. The fixed word contains a space, so APPSTATE becomes "app/sito web"
	 * and HIER1 ends with ",sito web".
	 */
	public static void SitoWeb() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "WEBPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/sito web";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sito web";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,sito web";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sito web";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Same layout as Archivio, with "local" as the channel, the second hierarchy level and the
	 * APPSTATE suffix.
	 */
	public static void Local() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "LOCPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/local";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "local";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,local";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "local";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Same layout as Archivio, with "personalizza" as the fixed word.
	 */
	public static void Personalizza() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "PERPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/personalizza";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "personalizza";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,personalizza";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "personalizza";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Main profile screen. Registrazione and ProfiloPagineInterne reuse its CHANNEL, HIER1 and
	 * HIER2 and differ only in APPTYPE and the APPSTATE suffix.
	 */
	public static void Profilo() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "PROPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + "profilo";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "profilo";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "profilo";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "profilo";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Same layout as Archivio, with "abbonamento" as the fixed word.
	 */
	public static void Abbonamento() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "ABBPAGINAPRINCIPALE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + "abbonamento";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "abbonamento";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "abbonamento";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "abbonamento";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Same layout as Archivio, with "sfoglia" as the fixed word. Its channel is "sfoglia", not the
	 * "sfogliatore" used by the page methods, so the two appear as separate channels.
	 */
	public static void Sfoglia() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "SFOGLIA");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/sfoglia";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfoglia";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,sfoglia";
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfoglia";
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Tracks one registration step under the profile section. For example, step "dati" gives
	 * APPSTATE "app/profilo/dati" with APPTYPE PROREGISTRAZIONE. step is only concatenated, so a
	 * null step shows up as "null".
	 */
	public static void Registrazione(String step) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();

		// APPTYPE
		specVar.put("APPTYPE", "PROREGISTRAZIONE");

		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + "profilo" + "/" + step;
		specVar.put("APPSTATE", sAppStateValue);

		// CHANNEL
		String sChannelValue = "profilo";
		specVar.put("CHANNEL", sChannelValue);

		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "profilo";
		specVar.put("HIER1", sHier1Val);

		// HIER2
		String sHier2Val = "profilo";
		specVar.put("HIER2", sHier2Val);

		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);

		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}

	/**
	 * Same shape as Registrazione, but with APPTYPE PROPAGINEINTERNE, for other pages inside the
	 * profile section named by sPagina.
	 */
	public static void ProfiloPagineInterne(String sPagina) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();

		// APPTYPE
		specVar.put("APPTYPE", "PROPAGINEINTERNE");

		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + "profilo" + "/" + sPagina;
		specVar.put("APPSTATE", sAppStateValue);

		// CHANNEL
		String sChannelValue = "profilo";
		specVar.put("CHANNEL", sChannelValue);

		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "profilo";
		specVar.put("HIER1", sHier1Val);

		// HIER2
		String sHier2Val = "profilo";
		specVar.put("HIER2", sHier2Val);

		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);

		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}

	/**
	 * Builds the request settings for the profile download. It passes this instance as the
	 * listener, so the queue reports back through onRemoteCallComplete and parse. The URL is ""
	 * when no successful login exists, and the properties are built anyway. TIME_TO_LIVE and
	 * COOKIE_VERSION are parsed as integers, so a non-numeric value throws NumberFormatException,
	 * which is not caught here and reaches the caller of loaduserprofile.
	 */
	private ConnectionProperties createConnectionProperties() {
		ConnectionProperties usrConnectionProperty = null;
		String userUrl =getUserProfileUrl();
    	usrConnectionProperty = new ConnectionProperties();
		usrConnectionProperty.addProperty("mainURL", userUrl );
		usrConnectionProperty.addProperty("fileName", USERPROFILE );
		usrConnectionProperty.addProperty("timeout", 15000);                                             
		usrConnectionProperty.addProperty("context", RCSMainActivity.getActivity());
		usrConnectionProperty.addProperty("localFolder", DocumentConfiguration.STORE_FOLDER);
		usrConnectionProperty.addProperty("listener", this);
		usrConnectionProperty.addProperty("callParse", true);
		// timeToLive is added only when configured, so when it is missing the property is simply
		// left out.
		if (DocumentConfiguration.TIME_TO_LIVE!=null)  usrConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			// Existing cookies are cleared before the configured cookie is set, so only that one
			// cookie remains. The version and secure values are passed as null when not
			// configured, instead of being parsed.
			usrConnectionProperty.resetCookies();
			usrConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE,
					DocumentConfiguration.COOKIE_DOMAIN , DocumentConfiguration.COOKIE_PATH, (DocumentConfiguration.COOKIE_VERSION==null) ? null : Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
					(DocumentConfiguration.COOKIE_SECURE==null) ? null : Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}
		
		return usrConnectionProperty;
	}
	
	/**
	 * Entry point for getting the profile. The properties are built before the online check, so a
	 * configuration parse error throws even when offline. Online, the request is queued and this
	 * call returns at once. Offline, the stored copy is read on a new thread.
	 */
	public void loaduserprofile(){
		ConnectionProperties globalConnectionProperty=createConnectionProperties();
		if( NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {
			// call HTTP utility
			RemoteCallTask.defaultManager.push(globalConnectionProperty, ConnectionManager.DEFAULT_CONNECTION_MANAGER);
		} else {
			// The path is relative to STORE_FOLDER; loaduserLocalFile adds getFilesDir() in front
			// of it.
			loaduserLocalFileOnThread(DocumentConfiguration.STORE_FOLDER+"/"+USERPROFILE);
		}		
	}
	
	/**
	 * Runs the file read and XML parse on a new thread, so the caller does not wait for them.
	 * Nothing joins these threads, so repeated calls can parse at the same time and write to the
	 * same TrackingHelper setters.
	 */
	private void loaduserLocalFileOnThread(final String usrFilePath) {
		Thread globalThread = new Thread(new Runnable() {                                  
            @Override
            public void run() {                               
            	loaduserLocalFile(usrFilePath);
            }                         
    	});
		globalThread.setPriority(Thread.NORM_PRIORITY);
		globalThread.start();
	}
	
	/**
	 * Resolves the path under the app's files directory and parses it only if it exists; a missing
	 * file does nothing. Read and parse errors are logged at level 4 with the path. The null
	 * property and httpSupport passed to parse are not used there.
	 */
	private void loaduserLocalFile(String usrFilePath) {
		try {
			File rootDir = RCSMainActivity.getActivity().getFilesDir();
            String fullFilePath = rootDir.getAbsolutePath()+ "/" + usrFilePath;
            File   file = new File( fullFilePath );
            if(file.exists()) {
            	InputStream inputStream = new FileInputStream( file );
               	parse(inputStream, null, null);
            	inputStream.close();
            }
		} catch(Throwable t) {
			LogHandler.log("RCSOmnitour-loaduserLocalFile: " + " file: " + usrFilePath, 4, t);
		}
	}
	
	/**
	 * Only failures are handled here: a null HTTPUtility or any status other than 200, such as 404
	 * or 500, falls back to the stored profile file on a worker thread. On 200, nothing is done in
	 * this method.
	 */
	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
        try {
        	if( httpSupport==null || httpSupport.statusCode!=HttpURLConnection.HTTP_OK) {
        		loaduserLocalFileOnThread(DocumentConfiguration.STORE_FOLDER+"/"+USERPROFILE);
        	}
		} catch (Throwable e) {
			LogHandler.log("RCSHpFile.onRemoteCallComplete", 4, e);
		}
	}

	/**
	 * Shared entry for remote delivery and the local file. Only the stream is used, and a null
	 * stream is ignored.
	 */
	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
		if(inputStream!=null) {
			parseuserprofile(inputStream);
		}
	}

	/**
	 * Reads the profile as a stream of pull events and looks only at START_TAG. Nesting is
	 * ignored, so an element with a known name at any depth is used. If a name repeats, its setter
	 * runs again and the last value wins. Unknown tags are skipped. On malformed XML the exception
	 * is logged at level 16 and parsing stops, and values already passed to TrackingHelper stay in
	 * place.
	 */
	private void parseuserprofile(InputStream inputStream) {
		try { 
		    XmlPullParserFactory parserCreator; 
			parserCreator = XmlPullParserFactory.newInstance(); 
	        XmlPullParser parser = parserCreator.newPullParser();
	        
	        // Passing a null encoding lets the parser work out the encoding from the document
	        // itself.
	        parser.setInput(inputStream, null);

	        // Get the first event type 
	        int parserEvent = parser.getEventType();
	        String tag;
	        // Loop through pull events until we reach END_DOCUMENT 
	        while (parserEvent != XmlPullParser.END_DOCUMENT) {
	        	switch(parserEvent) {
	        	case XmlPullParser.START_TAG:
	        		// nextText returns the element's text and moves to its END_TAG; the
	        		// parser.next() at the bottom of the loop then moves past it. An element
	        		// holding child elements makes nextText throw, which ends the whole parse.
	        		tag = parser.getName();
	        		// Each check compares the whole tag name ignoring case, so "UserName" matches
	        		// USERNAME and is not confused with NAME. That also means the order of the
	        		// branches does not matter.
	        		if( tag.compareToIgnoreCase(PRIVACY_OTHER)==0) {
	        			TrackingHelper.setPrivacyOther(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(USERNAME)==0) {
	        			TrackingHelper.setUserName(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(NAME)==0) {
	        			TrackingHelper.setName(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(PRIVACY_TRACKING)==0) {
	        			TrackingHelper.setPrivacyTracking(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(GENDER)==0) {
	        			TrackingHelper.setGender(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(SURNAME)==0) {
	        			TrackingHelper.setSurname(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(PRIVACY_RCS)==0) {
	        			TrackingHelper.setPrivacyRcs(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(PROVINCEID)==0) {
	        			TrackingHelper.setProvinceid(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(DATEOFBORN)==0) {
	        			TrackingHelper.setDateofborn(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(TYPE)==0) {
	        			TrackingHelper.setType(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(TYPER)==0) {
	        			TrackingHelper.setTyper(parser.nextText());
	        		} else if( tag.compareToIgnoreCase(COUNTRYID)==0) {
	        			TrackingHelper.setCountryid(parser.nextText());
	        		}
	        		break;
	        	}
	        	parserEvent = parser.next();
	        } 
	    } catch (Throwable e) { 
	    	LogHandler.log("RCSOmnitour.parseuserprofile", 16, e);
	    } 
	}
	
	/**
	 * Same layout as Archivio, with "homepage" as the fixed word.
	 */
	public static void HomePage() {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "HOMEPAGE");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/homepage";
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "homepage";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,homepage" ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "homepage" ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Tracks an advert popup. The advert id is added only to APPSTATE, e.g. "app/popup adv/42",
	 * while channel and hierarchy stay the same for every advert.
	 */
	public static void PopupADV(String idADV) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "POPUPADV");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/popup adv/" + idADV ;
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "popup adv";
		specVar.put("CHANNEL", sChannelValue);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition,popup adv" ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "popup adv" ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
	/**
	 * Tracks an interstitial shown inside a publication. Channel, EVAR1 and hierarchy match
	 * PaginaSingola, and APPSTATE ends with "ad interstitial/" plus sId. A null titleName makes
	 * the EVAR1 Hashtable put throw NullPointerException.
	 */
	public static void AdInterstitial(String sId, String issueName, String titleName) {
		Hashtable<String, Object> specVar = new Hashtable<String, Object>();
		
		// APPTYPE
		specVar.put("APPTYPE", "ADINTERSTITIAL");
		
		// APPSTATE
		String sAppStateValue = TrackingHelper.getTRACKING_APP() + "/" + titleName + "/" + issueName + "/ad interstitial/" + sId ;
		specVar.put("APPSTATE", sAppStateValue);
		
		// CHANNEL
		String sChannelValue = "sfogliatore";
		specVar.put("CHANNEL", sChannelValue);
		
		// EVAR1
		String sEvar1Val = titleName;
		specVar.put("EVAR1", sEvar1Val);
		
		// HIER1
		String sHier1Val = TrackingHelper.getTRACKING_DOMAIN() + ",digital edition," + "sfogliatore" + "," + titleName ;
		specVar.put("HIER1", sHier1Val);
		
		// HIER2
		String sHier2Val = "sfogliatore," + titleName ;
		specVar.put("HIER2", sHier2Val);
		
		// EVENT
		String sEvent = "event2";
		specVar.put("EVENT", sEvent);
		
		// track
		TrackingHelper.trackCustomAppState(sAppStateValue, specVar);
	}
	
}
