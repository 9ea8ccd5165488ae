/*
 * Runs the options screen of the viewer: a native login/profile panel, a full-screen WebView for
 * the subscription catalogue and service pages, and a customisation panel. On tablets, action-bar
 * tabs switch between them through onTabSelected and onTabUnselected; on smartphones, menu items
 * and createActionBar call the show methods directly. Pages in the WebView send commands back
 * through JavaScript alerts, which CustomWebChromeClient turns into login, purchase, close and
 * open-issue actions, and only from hosts of the configured service URLs. The static instance from
 * onCreate is shared with callers through getActivity, and the synchronized page-load counter
 * decides when the progress spinner turns off.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.WaitPanel;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.pdfviewer.subscription.RCSLoginItem;
import com.lanretro.rcs.viewer.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements TabListener so that getTab can register the activity as the listener of every tab it
 * creates.
 */
public class RCSOptions extends Activity implements TabListener {
	
	/**
	 * Error code that updateSubscriptionStatus compares, ignoring case, with MobilePayClient's
	 * last error code. A match shows the server message, logs the user out, expires the login
	 * cookie and rebuilds the bar on the profile tab.
	 */
	public static final String ERROR_MAX_DEVICES        = "532";
	/**
	 * Each tab name is both the visible tab text and the tab tag, and the listeners compare tags
	 * against these constants, so a renamed constant changes both at once.
	 */
	public static final String TAB_PROFILO              = "Profilo";
	public static final String TAB_ABBONAMENTO          = "Abbonamento";
	public static final String TAB_PERSONALIZZA         = "Personalizza";
	/**
	 * Intent extra key that onCreate reads to choose the first tab instead of the profile tab.
	 */
	public static final String TABSELECT                = "tabselect";
	/**
	 * Cookie-name prefix used by removelogincookie; the trailing '=' makes a pair match only when
	 * its name is exactly this token name, not a longer name that starts with it.
	 */
	public static final String LOGINTOKEN               = "logintoken=";

	
	/**
	 * Fixed labels written onto the login and logout buttons and onto the credential field labels.
	 */
	private static final String ACCEDI                  = "Accedi";
	private static final String ATTIVO                  = "Attivo";
	private static final String NON_ATTIVO              = "Non attivo";
	private static final String PASSWORD                = "Password";
	private static final String EMAIL     				= "Email";
	private static final String ESCI     				= "Esci";

	
	/**
	 * Assigned only in onCreate. It stays null until the first onCreate, which is why onPause
	 * checks it before closing.
	 */
	private static RCSOptions     instance;
	
	private RelativeLayout        profileView;
	/**
	 * The current full-screen WebView, or null. destroyWebView always returns null, so callers
	 * write field = destroyWebView(field) to clear it in the same step.
	 */
	private WebView               webViewFullScreen;
	private RCSPersonalizza       personalizza;
    private WaitPanel             waitView = null; 
    /**
     * Number of page loads started in the WebView but not yet finished. The synchronized methods
     * below are the only ones that touch it, and the spinner is hidden only when it reaches zero.
     */
    private int                   count = 0;
    private String                currentTab;
    /**
     * True from onCreate until onResume. It stops onTabSelected from sending subscription tracking
     * while the first tabs are added, because onResume sends it once afterwards.
     */
    private boolean               creatingRCSOptionsActivity = true;

	
	/**
	 * Returns the static instance rather than this, so code that goes through it acts on the most
	 * recently created RCSOptions.
	 */
	public static RCSOptions getActivity(){
		
		return (instance);		
	}
		
	private synchronized void incrementCount(){
		
		count++;	
	}
	
	/**
	 * Never lets the count go below zero. A finish callback with no matching start, for example
	 * after resetCount, leaves 0 at 0 instead of -1, which would keep the spinner on.
	 */
	private synchronized void decreaseCont(){
	
		if (count > 0){
			count--;
		} 
	}
	
	private synchronized int getCount(){
		
		return (count);
	}
	
	/**
	 * Called when a new WebView starts loading, so that starts left over from a destroyed WebView
	 * cannot keep the counter above zero.
	 */
	private synchronized void resetCount(){
		
		count = 0;
	}
    
    //
    // EVENT
    //
    @Override
    protected void onPause() {
        super.onPause();
        
        // Tracking stops on every pause, before the early return below, and onResume starts it
        // again.
        RCSOmnitour.stop();
        
		// When the instance is null or already finishing (for example after closeOptionActivity
		// called finish), nothing more is done. This keeps finish from running twice and leaves
		// the status set by closeOptionActivity in place.
		if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) return;
		
        // Any other pause, such as leaving the app, also closes the screen. closeOptionActivity
        // sets the status to RCS_OPTIONS, and the next line then overwrites it with
        // RCS_MAIN_APPLICATION, so the order of these two calls decides the final status.
        closeOptionActivity();
		RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_MAIN_APPLICATION);
    }
    
    /**
     * Only releases the WebView's caches and drawing cache; the WebView stays attached and
     * visible, unlike in onDestroy.
     */
    @Override
    public void onLowMemory() {
        try{
        	
        	LogHandler.log("RCSOptions.onLowMemory", 16);	

        	// free webview memory
			webViewFreeMemory(webViewFullScreen);
			
			// remove memory
			System.gc();
			Thread.yield();
			
			super.onLowMemory();
						
        }catch(Throwable tr){
        	
        	LogHandler.log("RCSOptions.onLowMemory",  16, tr);
        }
    }

    @Override
    protected void onDestroy(){
    	    				    
		LogHandler.log("RCSOptions.onDestroy", 16);
		
    	try{
			// Detaches and destroys the WebView and drops the customisation panel, so that both
			// are rebuilt if the screen is opened again.
			destroyWebView(webViewFullScreen); // remove webview
			personalizza = null;
			
			// remove memory
			System.gc();
			Thread.yield();
			
    	}catch(Throwable tr){
			    		
			LogHandler.log("RCSOptions.onDestroy",  16, tr);
    	}

    	super.onDestroy();    	
    }
    
	//
	// subscription UI
	//
    
	private WebView destroyWebView(WebView webView){
		
		ActionBar actionBar = getActionBar();
    	if(actionBar != null){
    		actionBar.show();
    	}
        
        if(webView != null){   
        	
        	// The WebView is hidden and cleared before it is removed from its parent.
        	webView.setVisibility(View.INVISIBLE);
        	
        	cleanWebview(webView);
        	
        	ViewGroup parent = (ViewGroup) webView.getParent();
    		// Only a WebView that has a parent is removed and destroyed; one without a parent is
    		// cleared but not destroyed.
    		if(parent != null){
    			parent.removeView(webView);
    			webView.destroy();
    		}
        }
        
        // Always returns null, even when nothing was destroyed, which lets callers reset their
        // reference in the same statement.
        return(null);
	}
	
	/**
	 * Stops the current load and clears history, form data, content and caches, so the next
	 * WebView starts with nothing left from this one.
	 */
	private void cleanWebview(WebView wv){
		
		wv.stopLoading();
		// The spinner is turned off here because a stopped load may never reach onPageFinished to
		// bring the counter back to zero.
		this.setProgressBarIndeterminateVisibility(false);
		wv.clearHistory();
		wv.clearFormData();
		wv.clearView();
		wv.freeMemory();
		wv.clearCache(true);
		wv.destroyDrawingCache();		
	}
	
	/**
	 * Lighter than cleanWebview: it keeps history and the loaded page and only frees memory and
	 * caches, and it accepts null.
	 */
	private void webViewFreeMemory(WebView wv){
		 if(wv != null){

			 wv.freeMemory();
			 wv.clearCache(true);
			 wv.destroyDrawingCache();
		 }
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

	    // The search key is swallowed. Back is also consumed unless an exception occurs, in which
	    // case control falls through to the break and the default handling.
	    boolean handled = true;

		switch(keyCode){
		
			case KeyEvent.KEYCODE_SEARCH:				
				return (handled);
			
			case KeyEvent.KEYCODE_BACK:
	
				try{
					
					// Back works in order: first through the WebView's own history; when there is
					// none, it closes the WebView and rebuilds the bar on the profile tab; when no
					// WebView is visible, it closes the whole screen and checks the subscription.
					if((webViewFullScreen != null) && (webViewFullScreen.getVisibility() == WebView.VISIBLE)){

					    if(webViewFullScreen.canGoBack()){
					        
					    	webViewFullScreen.goBack();                   
					    }else{
					   	
					    	webViewFullScreen = destroyWebView(webViewFullScreen);

					    	createActionBar(TAB_PROFILO);
					    }

					}else{

			    	    try{
			    	    	
			    	    	closeOptionActivityWithSubscriptionCheck();
			    	    				    	    	
			    	    }catch(Throwable tr){
			    	    	
			    			LogHandler.log("RCSOptions.onKeyDown",  16, tr);
			    	    }
					}
					
					return (handled);
				
				}catch(Throwable tr){
					
			    	LogHandler.log("RCSOptions.onKeyDown",  16, tr);
				}
				
                break;
        }

        handled = super.onKeyDown(keyCode, event);

	    return (handled);    
	}

	
 
    /**
     * The api argument is the device SDK level. Zoom-control settings are applied only from
     * Honeycomb on, while wide viewport and overview mode are set again after the branch, so every
     * level gets those two.
     */
    private void setWebViewSettings(int  api, WebView webView){
     
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);// disable zoom
    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    
        // honeycomb and ics settings
    	if (api >= Build.VERSION_CODES.HONEYCOMB) {
    		webView.getSettings().setBuiltInZoomControls(false); // disable zoom   		
      		webView.getSettings().setDisplayZoomControls(false);// disable zoom
      		// to render align at center of the devices the website compact view
      		webView.getSettings().setUseWideViewPort(true);
      		webView.getSettings().setLoadWithOverviewMode(true);
    	}
    	
    	// to render align at center of the devices the website compact view
      	webView.getSettings().setUseWideViewPort(true);
      	webView.getSettings().setLoadWithOverviewMode(true);
	  		
  		// Each WebView gets its own client objects. Page loads feed the shared counter through
  		// them, and alert-based commands reach the activity through them.
  		webView.setWebViewClient(new CustomWebClient());
  		webView.setWebChromeClient(new CustomWebChromeClient());
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		try {
			
			// A window feature must be requested before setContentView, or the indeterminate
			// progress spinner used throughout this class cannot be shown.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			
			super.onCreate(savedInstanceState);
			
			creatingRCSOptionsActivity = true;
			setContentView(R.layout.options);
			
			instance = this;
			
			// The profile tab is the default. When the intent carries extras, the TABSELECT value
			// replaces it.
			currentTab = TAB_PROFILO;
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				currentTab = extras.getString(TABSELECT);
			}

			resetCount();

			profileView = (RelativeLayout) findViewById(R.id.loginViewContainer);
			
            // Asks the document gallery's index to clear pages around the currently selected
            // position before the options UI is built.
            final int currentPosition = DocumentControllerMain.getDocumentGallery().getSelectedItemPosition();
            DocumentControllerMain.getDocumentGallery().getIndex().clearPagesOnCurrentIssueAroundPage(currentPosition, false);
			
			createActionBar(currentTab);

            // The gallery's wait view is hidden 200 ms later on the application handler instead of
            // straight away.
            RCSApplication.getApplicationHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
                    gallery.hideWaitView();
                }
            }, 200);
		
		}catch(Throwable tr){
			
			LogHandler.log("RCSOptions.oncreate",  16, tr);
		}
	}
		
	/**
	 * Closes the screen first and then decides whether to recheck the subscription. Every tab
	 * except the customisation tab triggers the check. When the tag cannot be read, for example
	 * when there is no selected tab in the smartphone layout, the catch also sets the flag.
	 */
	public void closeOptionActivityWithSubscriptionCheck(){
		
		closeOptionActivity();
		
		final ActionBar actionBar = getActionBar();
		
		boolean checkSubscription = false;
		 	    	    
		try{
    
			final Object tag = actionBar.getSelectedTab().getTag();							
		    if(((String) tag).compareTo(TAB_PERSONALIZZA) != 0) checkSubscription = true;
		    
		}catch(Throwable tr){
		    
			checkSubscription = true;
		}
	    
	    // check subscriptions
	    if(checkSubscription) RCSMainActivity.getActivity().checkSubscription(false);
	}
			
	/**
	 * Closes the instance returned by getActivity, not necessarily this object: it sets the status
	 * to RCS_OPTIONS, removes the wait panel, finishes and plays the fade transition.
	 */
	private void closeOptionActivity(){
		
		// Because finish happens next, the following onPause sees isFinishing and returns early,
		// so after a close through this method the status stays RCS_OPTIONS.
		RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_OPTIONS); // application status set to options
		
		// remove wait panel
		RCSOptions.getActivity().removeWaitView();
		
		// close options activity
	    RCSOptions.getActivity().finish(); 	    
	    RCSOptions.getActivity().overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);		
	}
	
    /**
     * Rebuilds navigation for the given tab and stores it in currentTab, which onResume and
     * updateSubscriptionStatus read later.
     */
    public void createActionBar(String currentTab) {
    	
    	final ActionBar actionBar = getActionBar();
        
        this.currentTab = currentTab;
    	
        if(actionBar != null ){
        	      
        	actionBar.setDisplayShowTitleEnabled(false);
        	
        	actionBar.setDisplayShowHomeEnabled(true);
            
        	actionBar.setDisplayUseLogoEnabled(true);
        	
        	actionBar.setDisplayHomeAsUpEnabled(true);	
   
        	boolean isSmartphone = RCSMainActivity.isSmartPhone();
        	
            // On tablets, tabs are rebuilt from scratch. The customisation tab always appears
            // alone; otherwise the subscription and profile tabs are added, and the one equal to
            // currentTab is selected, which shows its content through onTabSelected. For example,
            // "Profilo" adds the subscription tab unselected and the profile tab selected.
            if(!isSmartphone){
		    	
		    	actionBar.removeAllTabs();
            
		    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    	
		        actionBar.show();
		            
		        if(currentTab.compareTo(TAB_PERSONALIZZA) != 0){
		        	
		        	actionBar.addTab(getTab(actionBar, TAB_ABBONAMENTO), (currentTab.compareTo(TAB_ABBONAMENTO) == 0));
		        	
		        	actionBar.addTab(getTab(actionBar,TAB_PROFILO), (currentTab.compareTo(TAB_PROFILO) == 0));
		        	
		        }else{
		        
		        	actionBar.addTab(getTab(actionBar, TAB_PERSONALIZZA), true);
		        }

        	}else{
            	
            	// On smartphones no tabs exist, so the matching show method is called directly,
            	// and a value equal to none of the three constants shows nothing.
            	if (currentTab.compareTo(TAB_PERSONALIZZA) == 0) showPersonalizza();        	            	
            	else if (currentTab.compareTo(TAB_ABBONAMENTO) == 0) showSubscription();
            	else if (currentTab.compareTo(TAB_PROFILO) == 0) showProfile();
            }    

        }
    }
    
    /**
     * The tag is set equal to the title, so the listeners can tell tabs apart by comparing the tag
     * with the tab constants.
     */
    protected Tab getTab(ActionBar actionBar, String title){
    	
    	Tab tab = actionBar.newTab();    	        	            	
    	tab.setTag(title);
    	tab.setText(title).setTabListener(getActivity());
    	
    	return (tab);
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu1){
    	
    	boolean handled;
    	
    	// Only smartphones inflate the options menu; tablets navigate with the tabs instead.
    	if(RCSMainActivity.isSmartPhone()){
    		
    		MenuInflater inflater = getMenuInflater();
    	    inflater.inflate(R.menu.menu_options, menu1);
    	    handled = true;
    	    
    	}else{
    		
    		handled = super.onCreateOptionsMenu(menu1);
    	}
    	
        return (handled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	
    	boolean handled;
    	
    	// Menu item ids are looked up by resource name at run time. The subscription item acts
    	// only when no WebView is visible; otherwise control falls through to the switch and the
    	// default handling.
    	if(item.getItemId() ==  getResources().getIdentifier("menu_option_abbonamento", "id", getPackageName())){
    		
    		if((webViewFullScreen == null) || ((webViewFullScreen != null) &&  (webViewFullScreen.getVisibility() != WebView.VISIBLE))){	
    		    
				hideKeyboard();
				
				profileView.setVisibility(View.INVISIBLE);
				
				showSubscription();
				
				return (true);
    		}
    		
    	}else if(item.getItemId() ==  getResources().getIdentifier("menu_option_profilo", "id", getPackageName())){

    		showProfile();
    		
    		return (true);
    	}
    		
    	switch(item.getItemId()){

	    	case android.R.id.home:
	    	
	    	    // Home closes the screen with the subscription check, and the item is still passed
	    	    // on to super afterwards.
	    	    closeOptionActivityWithSubscriptionCheck();
				
	    	    break;
	    	    
		    default:
		    	
		    	// nothing to do
    	}

    	handled = super.onOptionsItemSelected(item);    	
    	
    	return (handled);
    }
        
	/**
	 * Sets the subscription background and then loads the "catalog" URL from the payment settings
	 * into a new full-screen WebView.
	 */
	private void showSubscription(){
		  
    	RelativeLayout optionsView = (RelativeLayout) getActivity().findViewById(R.id.optionsView);
    	optionsView.setBackgroundResource(R.color.subscriptionBG);

    	displayWebView("catalog");
	}

	/**
	 * Sets the profile background, then destroys any WebView and shows the login or logout panel.
	 */
	private void showProfile(){

		RelativeLayout optionsView = (RelativeLayout) getActivity().findViewById(R.id.optionsView);
		optionsView.setBackgroundResource(R.color.profileBG);
		 		  
		displayProfileView();
	}
    
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction frag) {}
  	

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction frag) {
			
		try{
      	  
	    	if(((String) tab.getTag()).compareTo(TAB_ABBONAMENTO) == 0){
	  		  
	    		showSubscription(); 
	    		
	    		// Subscription tracking is skipped while the activity is still being created;
	    		// onResume sends it instead.
	    		if(!creatingRCSOptionsActivity)manageOmnitourAbbonamento();
	    		
	    	}else if(((String) tab.getTag()).compareTo(TAB_PROFILO) == 0){
	  		  
	    		showProfile();
	    		
	    	}else if(((String) tab.getTag()).compareTo(TAB_PERSONALIZZA) == 0){

	    		showPersonalizza();		  
	        }
	    	
		}catch(Throwable tr){
	    	  
	    	LogHandler.log("RCSOptions.onTabSelected",  16, tr);
		}    		  
	}
	
	private void showPersonalizza(){
		
    	setProgressBarIndeterminateVisibility(false);
		
		// Created once and reused on later selections; onDestroy drops it.
		if(personalizza == null) personalizza = new RCSPersonalizza(getActivity());
			
		Vector<Issue> issues = RCSMainActivity.getActivity().getRCSController().getIssues(); 
		// When the controller has no issues, nothing changes: the background stays as it was and
		// the panel is not opened.
		if(issues == null || issues.size() == 0){

			// nothing to do
    		
    	}else{
    		
    	    final RelativeLayout optionsView = (RelativeLayout) getActivity().findViewById(R.id.optionsView);
    		optionsView.setBackgroundResource(R.color.preferenceBG);
    		
    		// The panel opens 200 ms later on the application handler, and the keyboard is hidden
    		// first.
    		RCSApplication.getApplicationHandler().postDelayed(new Runnable() {
    			
                @Override
                public void run() {

                	hideKeyboard();
                	
        			personalizza.openPersonalizzaView();
    			}
            }, 200);      		    		
    	}	
	}


	//
	// profile && login
	//
	
	private void displayProfileView(){

		try{
			
			// remove webview
			this.webViewFullScreen = destroyWebView(webViewFullScreen);
			
			setProgressBarIndeterminateVisibility(false);
			
			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
	 
			RCSLoginItem loginItem = mobilePayClient.getLoginItem();
		 
			// The login panel is shown when there is no login item or its status is not success;
			// only a successful login item gives the logout panel.
			if(loginItem != null){
				
				if(!loginItem.isStatusSuccess()){
			 
					// display login page
					displayLoginView(mobilePayClient);
					
				}else{
			 
					// display logout page
					displayLogoutView(mobilePayClient, loginItem);
				}
			}else{
		 
				// display login page
				displayLoginView(mobilePayClient);
			}

			// The profile container becomes visible only after one of the panels has been filled;
			// if an exception is logged first, it keeps its previous visibility.
			profileView.setVisibility(View.VISIBLE);
			
		}catch(Throwable tr){
	    	  
	    	LogHandler.log("RCSOption.displayProfileView",  16, tr);
		}  
	}
	
	/**
	 * Fills the logged-in panel: welcome text, subscription status, buttons that open service
	 * pages, and the exit button. It then shows this panel and hides the login one.
	 */
	private void displayLogoutView(MobilePayClient mobilePayClient, RCSLoginItem loginItem){
	 
	   	try{
	   		
	     	// welcome message
	    	setLogoutWelcomeMessage(loginItem);
	     
	     	// set user subscription status
	     	setLogoutSubscriptionStatus(mobilePayClient, loginItem);
	     
	     	// set more information
	     	setButton(R.id.logoutMoreInfo, "moreinfo-page", "Maggiori Informazioni");
	     	
	     	// set shortcuts
	     	setButton(R.id.buttonFaq, "faq-page", null);        
	     	setButton(R.id.buttonInfo, "moreinfo-page", null);
	     	setButton(R.id.buttonMail, "contact-page", null);
	     	
	     	// set exit button
	        setLogoutButton();
	     
	     	// show logout view
	     	View logoutScrollViewContainer = (View) findViewById(R.id.logoutScrollViewContainer);
	     	if(logoutScrollViewContainer != null){
	     		
	     		// The scroll container is laid out above the footer, so the shortcut buttons stay
	     		// visible under it.
	     		RelativeLayout.LayoutParams logoutScrollViewContainerParam = (RelativeLayout.LayoutParams) logoutScrollViewContainer.getLayoutParams();
	         	logoutScrollViewContainerParam.addRule(RelativeLayout.ABOVE, R.id.footerViewContainer);        	
	         	logoutScrollViewContainer.setLayoutParams(logoutScrollViewContainerParam);

	     		logoutScrollViewContainer.setVisibility(View.VISIBLE);
	     	}
	     
	     	// hide login view
	     	View loginScrollViewContainer = (View) findViewById(R.id.loginScrollViewContainer);
	     	if(loginScrollViewContainer != null) loginScrollViewContainer.setVisibility(View.INVISIBLE);

	   	}catch(Throwable e){
	   		
			// Any failure while filling the panel ends in a generic error alert and turns the
			// spinner off.
			String errorTitle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_title", R.string.errorUnexpectedTitle, getActivity());
			String errorMsg = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_text", R.string.errorUnexpectedMSG, getActivity());

	   		CustomAlerts.showAlert(errorTitle, errorMsg, getActivity());
	   		
	    	setProgressBarIndeterminateVisibility(false);
	   	}
	}
	
	private void setLogoutButton(){
		
		final Button logoutLogout = (Button) findViewById(R.id.logoutLogout);
        if(logoutLogout != null){
            logoutLogout.setTypeface(RCSApplicationFont.getBreraTextBold());
            logoutLogout.setText(ESCI);
            
            logoutLogout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Logging out expires the login cookie as well, so pages in the WebView stop
					// seeing the session, and then the login panel is filled again in place.
					MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
					
					// logout user
			    	mobilePayClient.runLogout();
			    	removelogincookie();
    				
					// display user logged out
					displayLoginView(mobilePayClient);	
				}
			});
        }
	}

	
	/**
	 * Expires the login-token cookie for the login URL and then drops expired and session cookies.
	 */
	private void removelogincookie(){
		
		// The sync manager instance must exist before sync is called at the end.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			// expire login token cookie
			String urlLogin = getURL("login-url");
			String sCookie = cookieManager.getCookie(urlLogin);
			if (sCookie != null){
				
				// For example, the cookie string "a=1; logintoken=xyz" splits into two pairs. The
				// second, trimmed, matches and is written back as
				// "logintoken=xyz;Path=/;Max-Age=-1", and the negative Max-Age makes the cookie
				// expire.
				String[] cookiepair = sCookie.split(";");
				
				for (int i=0; i<cookiepair.length; i++){
					
					if (cookiepair[i].trim().startsWith(LOGINTOKEN)){
						String sNewCookie = cookiepair[i].trim() + ";Path=/;Max-Age=-1";
						
						cookieManager.setCookie(urlLogin, sNewCookie);
					}
				}
			}
			
			// Session cookies are removed as a whole, not just the token, and sync writes the
			// changes to persistent storage.
			cookieManager.removeExpiredCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.sync();
		}
	}
		

	private void setLogoutWelcomeMessage(RCSLoginItem loginItem){
		
   		TextView logoutWelcome = (TextView) findViewById(R.id.logoutWelcome);
   		if(logoutWelcome != null){

       		logoutWelcome.setTypeface(RCSApplicationFont.getBreraTextBold());
   		}
   		
   		TextView logoutName = (TextView) findViewById(R.id.logoutName);
   		if(logoutName != null){

       		logoutName.setTypeface(RCSApplicationFont.getBreraTextRegular());
       		// Shows the surname before the first name, both in upper case, separated by one space.
       		logoutName.setText(loginItem.getSurname().toUpperCase() + " " + loginItem.getName().toUpperCase());
   		}
	}
	
	private void setLogoutSubscriptionStatus(MobilePayClient mobilePayClient, RCSLoginItem loginItem){
		
		TextView logoutSubscriptionStatusContainerTitle = (TextView) findViewById(R.id.logoutSubscriptionStatusContainerTitle);
        if(logoutSubscriptionStatusContainerTitle != null){
        	 
        	logoutSubscriptionStatusContainerTitle.setTypeface(RCSApplicationFont.getBreraTextBold());
        }
        
        TextView logoutSubscriptionStatus = (TextView) findViewById(R.id.logoutSubscriptionStatus);
        View logoutLineHeader = (View) findViewById(R.id.logoutLineHeader);
        if(logoutSubscriptionStatus != null && logoutLineHeader != null){
         
            logoutSubscriptionStatus.setTypeface(RCSApplicationFont.getBreraTextRegular());
         
            // Both branches use the same text colour; only the label and the header line drawable
            // differ between a valid and an invalid subscription.
            if(mobilePayClient.isSubscriptionValid()){
             
            	int logoutColor = Color.parseColor("#6b6b6b");
                logoutSubscriptionStatus.setTextColor(logoutColor);
             
                logoutSubscriptionStatus.setText(ATTIVO);
                logoutLineHeader.setBackgroundResource(R.drawable.linea_green);
             
            }else{
             
            	int logoutColor = Color.parseColor("#6b6b6b");
                logoutSubscriptionStatus.setTextColor(logoutColor);
             
                logoutSubscriptionStatus.setText(NON_ATTIVO);
                logoutLineHeader.setBackgroundResource(R.drawable.linea_red);
            }
        }
	}


	/**
	 * Fills the login panel: header text from the settings, links to service pages, empty
	 * credential fields and the login button. It then shows this panel and hides the logout one;
	 * any failure gives a generic alert.
	 */
	private void displayLoginView(MobilePayClient mobilePayClient){
	
		try{

			// profile text
			setProfileHeader(mobilePayClient);
			
			// profile title
			setProfileTitle(mobilePayClient);
		
			// login page urls
			setButton(R.id.loginRecupera, "lostpassword-page", "Recupera password");
			// Each button opens the settings URL type named in its second argument in the WebView
			// when tapped.
			setButton(R.id.loginPrivacy, "privacy", "Informativa Privacy");
			setButton(R.id.loginRegistrati, "subscribe-page", "Registrati");
			
			// set shortcuts
			setButton(R.id.buttonFaq, "faq-page", null);        
			setButton(R.id.buttonInfo, "moreinfo-page", null);
			setButton(R.id.buttonMail, "contact-page", null);
			
			// set login fields
			setLoginFields();

			// set login button
			setLoginButton();
		
			// login view
			View loginScrollViewContainer = (View) findViewById(R.id.loginScrollViewContainer);
			if(loginScrollViewContainer != null){

				// Laid out above the footer in the same way as the logout container.
				RelativeLayout.LayoutParams loginScrollViewContainerParam = (RelativeLayout.LayoutParams) loginScrollViewContainer.getLayoutParams();
				loginScrollViewContainerParam.addRule(RelativeLayout.ABOVE, R.id.footerViewContainer);        	
				loginScrollViewContainer.setLayoutParams(loginScrollViewContainerParam);       	
				loginScrollViewContainer.setVisibility(View.VISIBLE);
			}
		
			// hide logout view
			View logoutScrollViewContainer = (View) findViewById(R.id.logoutScrollViewContainer);
			if(logoutScrollViewContainer != null) logoutScrollViewContainer.setVisibility(View.INVISIBLE);
			   
   	}catch(Throwable e){
   		
		String errorTitle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_title", R.string.errorUnexpectedTitle, getActivity());
		String errorMsg = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_text", R.string.errorUnexpectedMSG, getActivity());

   		CustomAlerts.showAlert(errorTitle, errorMsg, getActivity());
   		
    	setProgressBarIndeterminateVisibility(false);
    }   	
	}

	private void setLoginButton(){
		
		final Button loginAccedi = (Button) findViewById(R.id.loginAccedi);
        if(loginAccedi != null){
            loginAccedi.setTypeface(RCSApplicationFont.getBreraTextBold());
            loginAccedi.setText(ACCEDI);
            loginAccedi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					executeLogin();
				}
			});
        }
	}

	/**
	 * Resets both fields, so any typed credentials are cleared, for example after loginFail. On
	 * tablets the soft keyboard is then toggled for the focused email field.
	 */
	private void setLoginFields(){

		// login field
		setEmailField();
		
		// password field
		setPasswordField();
		
		// user text
		setEmailLabel();
		
		// password text
		setPasswordLabel();	
		
		// open keyboard
		if(!RCSMainActivity.isSmartPhone()){
			
			// open keyboard
			showKeyboard();
		}
	}
	
	private void setPasswordField(){
		// password field
		final EditText passField = (EditText) findViewById(R.id.loginCredentialTextPassword);         
		
	    passField.setText("");
	    passField.setEnabled(true);
		// Done or Go on the keyboard submits the same login as the button. Returning false leaves
		// the action unconsumed, so the keyboard's default behaviour still runs.
		passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		      
				if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_GO)){
					
					 try{
						  
						 executeLogin();       
			    	     
					 }catch(Throwable tr){
				    	  
			    		LogHandler.log("RCSOption.setLoginFields.setOnEditorActionListener",  16, tr);
					 }   				
				}	
				
				return (false);
	        }
	    });

	}
	
	private void setEmailField(){
		// login field
		final EditText emailField = (EditText) findViewById(R.id.loginCredentialTextUser);

		emailField.setText("");
		emailField.setEnabled(true);

		// Tablets focus the email field so that showKeyboard has a focused window; smartphones
		// keep the soft keyboard hidden through the window's input mode.
		if(!RCSMainActivity.isSmartPhone())	emailField.requestFocus();
		else getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_GO)){
					
					 try{
						  
						 executeLogin();       
			    	     
					 }catch(Throwable tr){
				    	  
			    		LogHandler.log("RCSOption.setLoginFields.setOnEditorActionListener",  16, tr);
					 }   				
				}	
				
				return (false);
	        }    
		});
	}
	
	private void setEmailLabel(){
			
		final TextView loginCredentialLabelUser = (TextView) findViewById(R.id.loginCredentialLabelUser);
			
		loginCredentialLabelUser.setText(EMAIL);

		loginCredentialLabelUser.setTypeface(RCSApplicationFont.getBreraTextBold());		
	}
	
	private void setPasswordLabel(){
		
		final TextView loginCredentialLabelPassword = (TextView) findViewById(R.id.loginCredentialLabelPassword);
		
		loginCredentialLabelPassword.setText(PASSWORD);
		
		loginCredentialLabelPassword.setTypeface(RCSApplicationFont.getBreraTextBold());
	}
	
	/**
	 * Click listener that remembers the settings URL type of its button, opens that page in the
	 * WebView and reports it to tracking.
	 */
	private class LoginButtonOnClickListener implements View.OnClickListener
	{
		private String value;
 		public void setValue(String value){
			this.value = value;
		}

		@Override
		public void onClick(View v) {	

			// open page
			displayWebView(value);
			
			// Tracking
			manageOmnitourProfilo(value);			
		}
	}
	
	/**
	 * A new listener is made on every call, and setting it replaces the previous one, so buttons
	 * shared by both panels always open the type given last.
	 */
	private void setButton(int buttonID, String buttonIdentifier, String buttonTitle){
	
		final Button button = (Button) findViewById(buttonID);
		
		final LoginButtonOnClickListener loginButtonOnClickListener = new LoginButtonOnClickListener();
		loginButtonOnClickListener.setValue(buttonIdentifier);
		
        if(button != null){
        	
        	// A null title keeps the button's layout text and typeface; the icon shortcuts are set
        	// up this way.
        	if (buttonTitle != null){
        		button.setTypeface(RCSApplicationFont.getBreraTextBold());   
        		button.setText(buttonTitle);
        	}
        	
            button.setOnClickListener(loginButtonOnClickListener);
        }
	}
	
	/**
	 * Public so that other classes can report a failed login: it hides the wait panel, resets the
	 * credential fields and shows the login error alert.
	 */
	public void loginFail(){
		
		hideWaitView();
		
		String alertTittle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("account_loginerror_alert_title", R.string.loginErrorTitle, getActivity());
		String alertMSG = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("account_loginerror_alert_text", R.string.loginErrorMSG, getActivity());

		setLoginFields();

    	CustomAlerts.showAlert(alertTittle,alertMSG,getActivity());				
	}
	
	/**
	 * Hides the purchase wait panel. Only when displayMessage is true does it show the generic
	 * error, with infoMessage appended to the title after " - ".
	 */
	public void amazonNoBuy(String infoMessage, boolean displayMessage){
		
		try{
			
		    hideWaitView();

			if(displayMessage){
			
				String errorTitle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_title", R.string.errorUnexpectedTitle, getActivity());
				String errorMsg = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_generic_error_text", R.string.errorUnexpectedMSG, getActivity());
			   		
				CustomAlerts.showAlert(errorTitle + " - " +  infoMessage, errorMsg, getActivity());
			}
			
		}catch(Throwable tr){
			
			LogHandler.log("RCSOption.amazonErrors",  16, tr);
		}
	}
		
	/**
	 * Public entry for refreshing the screen after a login or purchase. A valid subscription
	 * closes the screen and resumes loading background pages; the max-devices error logs the user
	 * out back to the profile tab; any other state rebuilds the bar on the stored currentTab.
	 */
	public void updateSubscriptionStatus(){

		try{
			
		    hideWaitView();
		    
			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			
			if(mobilePayClient.isSubscriptionValid()){
				       
				closeOptionActivity();
				    
			    // resume download cover issues
			    RCSMainActivity.getActivity().getRCSController().resumeLoadingBackgroundPages();
			}else if (mobilePayClient.getErrorCode() != null  && !mobilePayClient.getErrorCode().isEmpty() && mobilePayClient.getErrorCode().equalsIgnoreCase(ERROR_MAX_DEVICES)){

		         String sError = mobilePayClient.getErrorMessage(); 
		         if (sError != null && !sError.isEmpty()){
		        	 CustomAlerts.showAlert("Attenzione",sError,getActivity());
		         }

		         // logout user
		    	 mobilePayClient.runLogout();
		    	 removelogincookie();
				    
				 createActionBar(TAB_PROFILO);
			}else{
			    
					createActionBar(currentTab);  // restore tab
			}
			
		}catch(Throwable tr){
			
			LogHandler.log("RCSOption.updateSubscriptionStatus",  16, tr);
		}
	}
	
	private void showKeyboard(){		
		
		try{
			
            // Both keyboard helpers need a focused view with a window token; without one they do
            // nothing.
            if((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)){
                
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
            }
			
		}catch(Throwable tr){
			
			LogHandler.log("RCSOption.showKeyboard", 16, tr);
		}
	}
	
	private void hideKeyboard(){
		
		try{
			
    		if((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)){
			 
    			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    		}
			
		}catch(Throwable tr){
			
			LogHandler.log("AccountActivity.hideKeyboard", 16, tr);
		}
	}
		
	private void setProfileHeader(MobilePayClient mobilePayClient){
		
	    TextView loginTextHeader = (TextView) findViewById(R.id.loginTextHeader);
	    if(loginTextHeader != null){
	     
	     	// The header text comes from the settings map: entry "account_intro_text" must be a
	     	// HashMap with a "value" string. If it is missing, the exception reaches
	     	// displayLoginView's catch and the generic alert appears.
	     	String loginTextHeaderText = (String)((HashMap)mobilePayClient.getSettings().get("account_intro_text")).get("value");
	     	loginTextHeader.setText(loginTextHeaderText);      
	     	loginTextHeader.setTypeface(RCSApplicationFont.getBreraTextRegular());
	    }
	}
	
	private void setProfileTitle(MobilePayClient mobilePayClient){
		
	    TextView loginTextTitle = (TextView) findViewById(R.id.loginTextTitle);
	    if(loginTextTitle != null){
	     
	    	loginTextTitle.setTypeface(RCSApplicationFont.getBreraTextBold());
	    }
	}

	/**
	 * Builds a white WebView that fills its parent, configures it and adds it to optionsView. It
	 * returns null when there is no instance or when any step throws.
	 */
	private WebView createfullScreenWebView(){
	    
		WebView webView = null;
		
	    try{
	    	                       
	    	if(getActivity() != null){
	    		 			 
	    		 // create full screen webview
	    	     webView = new WebView(getActivity());
	    	     webView.setBackgroundColor(Color.WHITE);
	    	     
	    	     // set full screen webview size
	    	     RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
	    	     webView.setLayoutParams(webViewParams);                     
	    	     
	    	     // webview settings
	    	     setWebViewSettings(android.os.Build.VERSION.SDK_INT, webView);      
	    	     
	    	     RelativeLayout optionsView = (RelativeLayout) findViewById(R.id.optionsView);	    	     
	    	     optionsView.addView(webView);
	    	}
	    	     
	    }catch(Throwable tr){

	        LogHandler.log("RCSOptions.createWebView",  16, tr);
	        webView = null;
	    }
	    
	    return (webView);
	}

	private void displayWebView(String urlType){
	 
		// Works in order: offline gives the no-network alert; a missing settings URL gives the
		// generic alert; otherwise the old WebView is replaced by a new one that loads the URL.
		if(NetworkUtilities.isOnline(getActivity())){
	 
			String url = getURL(urlType);
			if(url != null){

				ActionBar actionBar = getActionBar();
            	if(actionBar != null) actionBar.hide();
					
				if(webViewFullScreen != null) destroyWebView(webViewFullScreen);
					        	    	
				// The field is overwritten with the new WebView, so the return value of
				// destroyWebView above is not needed. The counter is reset before loading, so only
				// this WebView's loads drive the spinner.
				webViewFullScreen = createfullScreenWebView();    
				resetCount();
				webViewFullScreen.loadUrl(url);
					      
				// The profile panel is hidden and the WebView is brought to the front, so it
				// covers the whole options container.
				profileView.setVisibility(View.INVISIBLE);
				             
				webViewFullScreen.setVisibility(View.VISIBLE);	                
				webViewFullScreen.bringToFront();						               
			}else{
		 
				// alert message
				String errorTitle = ((RCSMessage)DocumentControllerMain.getAppMessage())
						.getText("alert_generic_error_title", R.string.errorUnexpectedTitle, getActivity());
			   		String errorMsg = ((RCSMessage)DocumentControllerMain.getAppMessage())
			   				.getText("alert_generic_error_text", R.string.errorUnexpectedMSG, getActivity());
	
						CustomAlerts.showAlert(errorTitle, errorMsg, getActivity());
						setProgressBarIndeterminateVisibility(false);
				}
			}else{
	 
				// alert message
			 	String ErrorNoNetworkTittle = DocumentControllerMain.getAppMessage().getNoNetworkTitle(getActivity());
				String ErrorNoNetworkDescription = DocumentControllerMain.getAppMessage().getNoNetworkMessage(getActivity());
			 	
			 	CustomAlerts.showAlert(ErrorNoNetworkTittle,ErrorNoNetworkDescription,getActivity());
			 	setProgressBarIndeterminateVisibility(false);
			}

	}
	
	/**
	 * Drives the spinner from page events and keeps navigation inside the WebView, except for
	 * market links.
	 */
	private class CustomWebClient extends WebViewClient {
		  
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		   
	        	setProgressBarIndeterminateVisibility(false);
	        	
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	    
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon){
	        	
	            LogHandler.log("RCSOptions.onPageStarted url: " + url, 16);

	            // Every start adds one, and the spinner turns on.
	            incrementCount();
	            super.onPageStarted(view, url, favicon);
	            
	        	setProgressBarIndeterminateVisibility(true);
	        }
	      
	        @Override
	        public void onPageFinished(WebView view, String url){
	        
	            LogHandler.log("RCSOptions.onPageFinished url: " + url, 16);

	            super.onPageFinished(view, url);
	            
	            // The spinner turns off only when every started load has finished. For example, a
	            // redirect that starts twice and has finished once leaves the count at 1, so the
	            // spinner stays on.
	            decreaseCont();
	            if(getCount() == 0){
	            		            	
	            	setProgressBarIndeterminateVisibility(false);
	            }
	        }
	        
	  	    @Override
  		    public boolean shouldOverrideUrlLoading(WebView view, String url){

	  	    	// Market links are handed to the system as a VIEW intent; if no app handles it,
	  	    	// the error is only logged. Every other URL loads in the same WebView, and true is
	  	    	// always returned.
	  	    	if(url.startsWith("market://")){
	  	    	
		            final Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            try{
		            	startActivity(market_intent);  
		            }catch(ActivityNotFoundException e){
		            	LogHandler.log("RCSOptions.shouldOverrideUrlLoading", 16, e);
		            }
	  	    	
	  	    	}else{
	  	    		
	  	    		view.loadUrl(url);  	    		
	  	    	}

	  		    return (true);
	  		}  	    	    
	}
	
	/**
	 * Reads JavaScript alert messages as commands. Handled commands call result.confirm() and
	 * return true, so no dialog is shown; any other message, or any exception, goes to the default
	 * alert handling.
	 */
	private class CustomWebChromeClient extends WebChromeClient{
		
private static final String JAVASCRIPT_BUY                    = "buy";
private static final String JAVASCRIPT_ACCEDI                 = "accedi";	
private static final String JAVASCRIPT_ACCEDI_AL_QUOTIDIANO    = "Accedi al quotidiano";
private static final String JAVASCRIPT_CHIUDI_WEB_VIEW        = "chiudiWebView";
private static final String JAVASCRIPT_SFOGLIA                = "sfoglia";

private static final String JAVASCRIPT_LOGIN                  = "login!string=";
private static final String JS_USERNAME                       = "username=";
private static final String JS_PASSWORD                       = "password=";
private static final String JS_TOKEN                          = "token=";

		@Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result){
			
			boolean handled;
	   
			try{
				
				// Pages from hosts other than those of the configured service URLs get the default
				// alert, so none of the commands below run for them.
				if(!isSettingsHost(url)){
					
					// commands are accepted only from the configured service pages
					handled = super.onJsAlert(view, url, message, result);
					
				}else if(message.startsWith(JAVASCRIPT_LOGIN)){
					
					// payload: base64 of url-encoded "username=...&password=...&token=..."
					if(message.length() > JAVASCRIPT_LOGIN.length()){
					
						int index = message.indexOf(JAVASCRIPT_LOGIN);
						String loginBase64 = message.substring(index + JAVASCRIPT_LOGIN.length());	
						
						byte[] bypwd = Base64.decode(loginBase64, Base64.DEFAULT);
						String loginInfo = new String(bypwd , "UTF-8");	
						loginInfo = URLDecoder.decode(loginInfo, "utf-8");
						
						Hashtable<String, String> info = getLoginInfo(loginInfo);
						// Login runs only when all three keys (username, password and token) were
						// found. Only username and password are passed on; the token is not used.
						if((info != null) && (info.size() == 3)){
							
							executeLogin(info.get(JS_USERNAME), info.get(JS_PASSWORD), url);							
						}	
					}		    	     				

					result.confirm();
					handled = true;
					
				}else if(message.contains(JAVASCRIPT_CHIUDI_WEB_VIEW) || message.contains(JAVASCRIPT_ACCEDI)){
	
					
					// Tracking registrazione - Step 2
					MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
					String urlSub = mobilePayClient.createPathFromHashItem((HashMap)mobilePayClient.getSettings().get("subscribe-page")); 
		    	    // Step-2 registration tracking is sent only for the close command, and only
		    	    // when the current page URL is a substring of the subscribe-page path.
		    	    if ((message.contains(JAVASCRIPT_CHIUDI_WEB_VIEW)) && (mobilePayClient != null) && (urlSub != null) && (urlSub.contains(url))) {
		    	    	
		    	    	manageOmnitourProfiloStep2();
		    	    }
					
					
			        // Closes the WebView only when it is visible, rebuilds the bar on the profile
			        // tab and reports the profile page to tracking.
			        if((webViewFullScreen != null) && (webViewFullScreen.getVisibility() == WebView.VISIBLE)){		        
						webViewFullScreen = destroyWebView(webViewFullScreen);		        
						createActionBar(TAB_PROFILO);                   																					
			        
				    	// Tracking page
				        manageOmnitourProfilo();
			        }
			        
			        result.confirm();
					handled = true;
				    	 
				}else if (message.contains(JAVASCRIPT_BUY)){

					// The product id is the text after the command and one separator character.
					// For example, "buy:abc" gives index 0 and substring(4), which is "abc"; the
					// length check requires at least one character after the separator.
					if(message.length() > JAVASCRIPT_BUY.length() + 1) {
						
						displayWaitView();
						        		
						int index = message.indexOf(JAVASCRIPT_BUY);
						String productID = message.substring(index + JAVASCRIPT_BUY.length() + 1);		    	        		
						        		        		
						// buy amazon subscription
						if(RCSMainActivity.getActivity().getPurchasing() != null) RCSMainActivity.getActivity().getPurchasing().buyProduct(productID);
						else RCSOptions.this.hideWaitView();
					}
					 			
					result.confirm();
					handled = true;
					 
				}else if (message.contains(JAVASCRIPT_ACCEDI_AL_QUOTIDIANO)){
										 
					closeOptionActivityWithSubscriptionCheck();

					result.confirm();
					handled = true;					
					
				}else if (message.startsWith(JAVASCRIPT_SFOGLIA)){
					
					 // Parameters follow one separator character after the command as
					 // issue/product/page. For example, "sfoglia/I1/P2/5" gives issue "I1",
					 // product "P2" and page "5"; "sfoglia/I1/P2" leaves the page null; a leading
					 // '/' after the separator sets nothing, so nothing is loaded.
					 if(message.length() > JAVASCRIPT_SFOGLIA.length() + 1) {
						        		
						int index = message.indexOf(JAVASCRIPT_SFOGLIA);
						String params = message.substring(index + JAVASCRIPT_SFOGLIA.length() + 1);

						// issue/product/page
				        String issueID = null;
				        String productID = null;
				        String pageID = null; 
				        
						int split = params.indexOf("/");
						if(split > 0){
							
							issueID = params.substring(0, split);  
							if(params.length() > split + 1){
							
								params = params.substring(split + 1);
								split = params.indexOf("/");
								
								if(split > 0){
									
									productID = params.substring(0, split);  
									if(params.length() > split + 1){
										
										pageID = params.substring(params.indexOf("/") + 1);
									}
								}else{
									
									productID = params;
								}
							}
						}
						
						if(issueID != null && productID != null){
							laodIssueByProductAndPage(issueID, productID, pageID);
						}
					 }
					
					 // close webview
					 webViewFullScreen = destroyWebView(webViewFullScreen);
					 
					 // close optionview
					 closeOptionActivityWithSubscriptionCheck();
					 
					 result.confirm();
					 handled = true;
					 	
				}else{        	
			        
					// super
					handled = super.onJsAlert(view, url, message, result);
				}
				
			}catch(Throwable tr){
		    	 
		      	LogHandler.log("CustomWebChromeClient.onJsAlert", 16, tr);
		      	handled = super.onJsAlert(view, url, message, result);
			}

			return handled;
		}
	
		/**
		 * Compares the page host, ignoring case, with the host of each configured service URL
		 * type. A null URL or host gives false, and URL types with no URL are skipped.
		 */
		private boolean isSettingsHost(String pageUrl){
			
			if(pageUrl == null) return false;
			String host = Uri.parse(pageUrl).getHost();
			if(host == null) return false;
			
			final String[] urlTypes = {"catalog", "moreinfo-page", "faq-page", "contact-page", "lostpassword-page", "privacy", "subscribe-page", "login-url"};
			for(String urlType : urlTypes){
				
				String settingsUrl = getURL(urlType);
				if(settingsUrl == null) continue;
				String settingsHost = Uri.parse(settingsUrl).getHost();
				if(settingsHost != null && settingsHost.equalsIgnoreCase(host)) return true;
			}
			
			return false;
		}
	
		 /**
		  * Splits the decoded text on '&' and keeps only the username, password and token parts.
		  * Keys keep their trailing '=', and a repeated key overwrites the earlier one, so the
		  * table holds at most three entries. For example, "username=a&password=b&token=c" gives
		  * three entries.
		  */
		 private Hashtable<String, String> getLoginInfo(String sLogininfo){
			
			Hashtable<String, String> info = new Hashtable<String, String>();
			
			try{
			
				String[] sInfos = sLogininfo.split("&");
				if(sInfos != null && sInfos.length > 0){
					
					for( int i=0 ; i< sInfos.length; i++){
						
						String sValue;
						String sTempInfo = sInfos[i];											
						if( sTempInfo.startsWith(JS_USERNAME)){
						
							int index = sTempInfo.indexOf(JS_USERNAME);
							sValue = sTempInfo.substring(index + JS_USERNAME.length());
							info.put(JS_USERNAME, sValue);
						
						}else if(sTempInfo.startsWith(JS_PASSWORD)){
							
							int index = sTempInfo.indexOf(JS_PASSWORD);
							sValue = sTempInfo.substring(index + JS_PASSWORD.length());
							info.put(JS_PASSWORD, sValue);
						
						}else if(sTempInfo.startsWith(JS_TOKEN)){

							int index = sTempInfo.indexOf(JS_TOKEN);
							String sValue1 = sTempInfo.substring(index + JS_TOKEN.length());
							info.put(JS_TOKEN, sValue1);
						}
					}					
				}			
			
			}catch(Throwable tr){
		    	 
		      	LogHandler.log("CustomWebChromeClient.getLoginInfo", 16, tr);
			}
			
			return (info);
		}
		
		/**
		 * Page numbers from the message are 1-based and are turned into gallery indexes by
		 * subtracting one; a non-numeric page throws NumberFormatException.
		 */
		private void laodIssueByProductAndPage(String issue, String product, String page){
		
        	DocumentGallery 	gallery = DocumentControllerMain.getDocumentGallery();
        	DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
	    	Issue currentIssue = documentController.getCurrentIssue();	
	    	                    
        	RCSProduct currentProduct = currentIssue.getProduct();
        	
        	// load current issue and jump to requested page
	        if((currentIssue.getIssueName().compareToIgnoreCase(issue) == 0) && (currentProduct.getName().compareToIgnoreCase(product) == 0)){
	        	
	        	if(page != null) gallery.jumpToPage(Integer.parseInt(page) - 1);
	        	else gallery.jumpToPage(0);
	        	
	        }else{	       

	            // load new issue and set gallery start point
		    	Vector<RCSProductIssue> productIssues = documentController.getProductIssues();

	            // Otherwise the loop searches every product issue by name, then its products by
	            // name, loads the first match, restarts the loading rate and sets the gallery
	            // start point. The break leaves only the inner loop.
	            for (int i = 0; i < productIssues.size(); i++) {
	            	
	                if (productIssues.elementAt(i).getName().compareToIgnoreCase(issue) == 0) {
	                	
	                    final Vector<RCSProduct> products = productIssues.elementAt(i);

	                    for (int j = 0; j < products.size(); j++) {
	                    	
	                        if (products.elementAt(j).getName().compareToIgnoreCase(product) == 0) {
	                        	
	                        	// load current issue
	                        	documentController.loadIssue(productIssues.elementAt(i).getName(), products.elementAt(j), null);
				            	 
				            	// restart LR
				            	((RCSDocumentLoadingRate) DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
				            	 
				            	// set gallery start point
				            	 if(page != null) gallery.setGalleryStartPoint(Integer.parseInt(page) - 1);
	                            break;
	                        }
	                    }
	                }
	            }
	        }				
		}
	}

	/**
	 * Undoes what onTabSelected showed: destroys the subscription WebView, hides the profile panel
	 * and keyboard, or closes the customisation panel.
	 */
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction frag) {
		
	  if(((String) tab.getTag()).compareTo(TAB_ABBONAMENTO) == 0){
		  
		  webViewFullScreen = destroyWebView(webViewFullScreen);
		   
	  }else if(((String) tab.getTag()).compareTo(TAB_PROFILO) == 0){

			hideKeyboard();
			
			profileView.setVisibility(View.INVISIBLE);
	
	  }else if(((String) tab.getTag()).compareTo(TAB_PERSONALIZZA) == 0){
		  
			if(personalizza != null) personalizza.closePersonalizzaView();
	  }
	}
	
	//
	// wait view manager
	//
	private void displayWaitView(){
		
		// Reuses the existing wait panel when there is one; otherwise a new one is created and
		// added.
		if(waitView != null){

    		waitView.setVisibility(View.VISIBLE); 
    		waitView.bringToFront();
    		
		}else{
						
			addWaitView();
		}
	}
	
	/**
	 * Unlike hideWaitView, this detaches the panel and clears the field, so the next
	 * displayWaitView builds a new one.
	 */
	private void removeWaitView(){
		
		if(waitView != null){
								
			waitView.setVisibility(View.INVISIBLE);
			
			ViewGroup parent = (ViewGroup) waitView.getParent();
    		if(parent != null) parent.removeView(waitView);
    		
    		waitView = null;
		}
	}
	
    private void hideWaitView() {
    			
        if (waitView != null) {
            
        	waitView.setVisibility(View.INVISIBLE);
        }
    }

	
	/**
	 * Adds a full-size wait panel to optionsView, only when that container is a ViewGroup and no
	 * panel exists yet.
	 */
	private void addWaitView() {
		
		try{
			
			ViewParent parent = (ViewParent) findViewById(R.id.optionsView); // get main container 	
			if(parent instanceof ViewGroup){
			
				if(waitView == null){
				
					waitView = new WaitPanel(this);
			
					RelativeLayout.LayoutParams waitViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
					waitView.setLayoutParams(waitViewParams);
				
					((ViewGroup)parent).addView(waitView); // add view to main container
				}
			}
	    	
    	}catch(Throwable t){
    		
    		LogHandler.log("Gallery not available", 4, t);
    	}	
	}
	
	//
	// login manager
	//
	
   private void executeLogin(){
		
		final EditText emailField = (EditText) findViewById(R.id.loginCredentialTextUser);
       final EditText passField = (EditText) findViewById(R.id.loginCredentialTextPassword);
       
       final String email = emailField.getText().toString();
       final String password = passField.getText().toString();
          
       // Empty email or password shows the missing-credentials alert and sends nothing.
       if(email == null || email.length() == 0 || password == null || password.length() == 0){

    	   String noLoginCredentialTittle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_login_nodata_title", R.string.noLoginCredentialTitle, getActivity());
    	   String noLoginCredentialMessage = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_login_nodata_text", R.string.noLoginCredentialMSG, getActivity());
    	  	    	  
    	   CustomAlerts.showAlert(noLoginCredentialTittle,noLoginCredentialMessage,getActivity());
    	          
       }else{
          
    	// check if device is connected
 		if(NetworkUtilities.isOnline(getActivity())){
 			                  
     		// Display Wait Panel
 			displayWaitView();
 			            		
 			// The wait panel shown before this call is not removed in this method; loginFail,
 			// updateSubscriptionStatus and the purchase-failure callback are the methods here that
 			// hide it.
 			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
 			mobilePayClient.runLogin(email, password);
 	         
     		// hide keyboard
     		hideKeyboard();                       	         
 		}else{
 	              
    		// hide progress indicator
		    setProgressBarIndeterminateVisibility(false);
		    
    		String ErrorNoNetworkTittle = DocumentControllerMain.getAppMessage().getNoNetworkTitle(getActivity());
    		String ErrorNoNetworkDescription = DocumentControllerMain.getAppMessage().getNoNetworkMessage(getActivity());
    			    		    	         	           	
    		CustomAlerts.showAlert(ErrorNoNetworkTittle,ErrorNoNetworkDescription,getActivity());

    		// hide keyboard
    		hideKeyboard();
		}
    }
  }
   
    /**
     * Login requested by a page command: the same checks as the form login, but no wait panel is
     * shown and the keyboard is left alone. The url argument is not used.
     */
    private void executeLogin(String username, String password, String url){
		
		if(username == null || username.length() == 0 || password == null || password.length() == 0){

    	   String noLoginCredentialTittle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_login_nodata_title", R.string.noLoginCredentialTitle, getActivity());
    	   String noLoginCredentialMessage = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_login_nodata_text", R.string.noLoginCredentialMSG, getActivity());
    	  	    	  
    	   CustomAlerts.showAlert(noLoginCredentialTittle,noLoginCredentialMessage,getActivity());
          
       }else{
          
    	// check if device is connected
 		if(NetworkUtilities.isOnline(getActivity())){
 			                  
 			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
 			mobilePayClient.runLogin(username, password);
	         
 		}else{
 	              
    		String ErrorNoNetworkTittle = DocumentControllerMain.getAppMessage().getNoNetworkTitle(getActivity());
    		String ErrorNoNetworkDescription = DocumentControllerMain.getAppMessage().getNoNetworkMessage(getActivity());
    			    		    	         	           	
    		CustomAlerts.showAlert(ErrorNoNetworkTittle,ErrorNoNetworkDescription,getActivity());
		}
    }
  }
   
    
	//
	 // onResume 
	 //
	 @Override  
	 protected void onResume() {
		 
	     super.onResume();                                              

	     RCSOmnitour.start(this);
	     
	     // Clearing the flag lets later tab selections send subscription tracking.
	     creatingRCSOptionsActivity = false;

	     // get the actionBar
	     final ActionBar actionBar = getActionBar();
	     
	     if(actionBar != null){

	    	 // On tablets tracking follows the selected tab; on smartphones, which have no tabs,
	    	 // the next block uses currentTab instead.
	    	 final Tab tab = actionBar.getSelectedTab();
	    	 if(tab != null && ((String) tab.getTag()).compareTo(TAB_PROFILO) == 0){
	    		 
		    	// Tracking Profilo
				manageOmnitourProfilo();

	    	 }else if(tab != null && ((String) tab.getTag()).compareTo(TAB_ABBONAMENTO) == 0){
	    		 
	    	    // Tracking Abbonamento
				manageOmnitourAbbonamento();				    		 
	    	 }
	     }   
	     
	     if(currentTab.equals(TAB_ABBONAMENTO) && RCSMainActivity.isSmartPhone())
	    	 manageOmnitourAbbonamento();
	     else if(currentTab.equals(TAB_PROFILO) && RCSMainActivity.isSmartPhone())
	    	 manageOmnitourProfilo();
	 }
	 
	 //
	 // Omnitour
	 //
	 public void manageOmnitourProfilo(String value){

		 // Only the subscribe page, as registration step 1, and the privacy page are tracked;
		 // other URL types are ignored.
		 if (value.equals("subscribe-page")){
			 RCSOmnitour.Registrazione("step 1");	 
		 }
		 else if (value.equals("privacy")){
			 RCSOmnitour.ProfiloPagineInterne("privacy");	 
		 }
	 }

	 public void manageOmnitourProfiloStep2(){

		 RCSOmnitour.Registrazione("step 2");	 
	 }
	 
     private void manageOmnitourProfilo() {
    	 
    	 RCSOmnitour.Profilo();		 
     }
     
     private void manageOmnitourAbbonamento() {
    	 
    	 RCSOmnitour.Abbonamento();		 
     }

    
/**
 * Builds the URL for a settings entry named by urlType. It returns null if anything throws, such
 * as a missing client or a missing entry, and callers treat null as "no URL".
 */
private String getURL(String urlType){
 
    String url = null;
    try{
        
    	final MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient(); 
        url = mobilePayClient.createPathFromHashItem((HashMap)mobilePayClient.getSettings().get(urlType), urlType);
    
    }catch(Throwable tr){

    	LogHandler.log("RCSOptions.getURL",  16, tr);          
    }

    return(url);
}

}
