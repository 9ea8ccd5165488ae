/*
 * Activity that shows a single WebView page, taking the URL from the OPENURL extra and an optional
 * user-agent tag from the FORGE_AGENT extra. CustomWebClient counts page loads in progress to
 * drive the title-bar spinner, and it invalidates the menu so the back and forward icons dim or
 * brighten with the history. A static instance, set in onCreate, backs getActivityContext and
 * closeWebViewActivity. Pausing while not already finishing closes the activity, and the
 * RCSOmnitour tracker is started in onResume and stopped in onPause.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.VideoActivity;
import com.lanretro.rcs.viewer.R;

public class RCSWebView extends Activity
{
	private static RCSWebView instance;
	
	/**
	 * Appended to the default user agent only when the FORGE_AGENT extra is true.
	 */
	public static final String RCS_USERAGENT_TAG = "; cds-aded";
	public static final String OPENURL = "openurl";
	public static final String FORGE_AGENT = "FORGE_AGENT";
	private WebView mWebView;
	/**
	 * Set when the opened URL equals the webLink string resource; onResume then calls
	 * manageOmnitour.
	 */
	private boolean traceSitoWeb = false;

	/**
	 * Number of page loads started but not yet finished; guarded by the synchronized accessors
	 * below.
	 */
	private int count = 0;
	boolean forgeUserAgent = false;
	
	/**
	 * A pause that is not already part of finishing, such as leaving the app, finishes this
	 * activity and moves the status back to the main application.
	 */
	@Override
	protected void onPause()
	{
		if (getActivityContext() != null && !getActivityContext().isFinishing())
		{
			closeWebViewActivity();
			RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_MAIN_APPLICATION);
		}
		super.onPause();
		RCSOmnitour.stop();
	}
	
	public static Activity getActivityContext()
	{
		return instance;
	}
	private synchronized void incrementCount()
	{
		count++;
	}
	/**
	 * Floored at zero so extra finish callbacks cannot push the count negative and keep the
	 * spinner from hiding.
	 */
	private synchronized void decreaseCont()
	{
		if (count > 0)
			count--;
	}
	private synchronized int getCount()
	{
		return count;
	}
	
    @Override
    public void onLowMemory()
    {
        try 
        {
            LogHandler.log("RCSWebView.onLowMemory", 16);
            if (mWebView != null)
            {
                mWebView.freeMemory();
                mWebView.clearCache(true);
                mWebView.destroyDrawingCache();
            }
            
            System.gc();
            Thread.yield();
            super.onLowMemory();
        } 
        catch (Throwable tr) 
        {
        	LogHandler.log("RCSWebView.onLowMemory", 16, tr);
        }
    }
	/**
	 * The WebView is destroyed only after it has been removed from its parent, and only when it
	 * has one.
	 */
	@Override
	protected void onDestroy()
	{
		LogHandler.log("RCSWebView.onDestroy", 16);
		try 
		{
            if (mWebView != null)
            {
                mWebView.stopLoading();
                mWebView.clearHistory();
                mWebView.clearFormData();
                mWebView.clearView();
                mWebView.freeMemory();
                mWebView.clearCache(true);
                mWebView.destroyDrawingCache();
                
                ViewGroup 	parent 		= (ViewGroup)mWebView.getParent();
                if (parent != null)
                {
                    parent.removeView(mWebView);
                    mWebView.destroy();
                }
            }
        } 
        catch (Throwable tr) 
        {
        	LogHandler.log("RCSWebView.onDestroy", 16, tr);
        }
		
		super.onDestroy();
	}
	private void createActionBar()
	{
		ActionBar actionBar = getActivityContext().getActionBar();
		if (actionBar != null)
		{
			actionBar.removeAllTabs();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
	}
	/**
	 * Order matters here: the window feature before setContentView, instance before
	 * createActionBar (which reads it), and forgeUserAgent before setWebViewSettings (which reads
	 * it).
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// Window features must be requested before content is set, or the framework throws.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			LogHandler.log("RCSWebView.onCreate", 16);
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.web_layout);
			instance = this;
			createActionBar();
			RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_WEB);

			int apiLevel = android.os.Build.VERSION.SDK_INT;
	
			if (NetworkUtilities.isOnline(this))
			{
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					// Read only when online; when offline the user agent stays unchanged.
					Boolean agent = extras.getBoolean(FORGE_AGENT);
					forgeUserAgent = agent;
				}
			}
	
			
			setWebViewSettings(apiLevel);
	
			if (NetworkUtilities.isOnline(this))
			{
				String urlWebView = "null";
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					urlWebView = extras.getString(OPENURL);
					// The comparison is case-insensitive, so a URL that differs from webLink only
					// in case still enables tracking.
					if (urlWebView != null && urlWebView.compareToIgnoreCase(getString(R.string.webLink)) == 0)
						traceSitoWeb = true;
				}
	
				setProgressBarIndeterminateVisibility(true);
				
				mWebView.loadUrl(urlWebView);
	
				mWebView.setWebViewClient(new CustomWebClient());
				mWebView.setWebChromeClient(new WebChromeClient());
			}
			else
			{
				setProgressBarIndeterminateVisibility(false);
				CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoNetworkTitle(this), DocumentControllerMain.getAppMessage().getNoNetworkMessage(this), this);
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("RCSWebView.onCreate", 16, tr);
		}
	}

	/**
	 * Icons drop to half alpha (127) when the WebView cannot move in that direction, or when it
	 * does not exist yet; invalidateOptionsMenu in the page callbacks re-runs this.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_action_bar, menu);
		MenuItem menuItem = menu.findItem(R.id.web_back);
		if (mWebView != null)
		{
			if (mWebView.canGoBack() == false)
				menuItem.getIcon().setAlpha(127);
			else
				menuItem.getIcon().setAlpha(255);
		}
		else
			menuItem.getIcon().setAlpha(127);
		
		menuItem = menu.findItem(R.id.web_forward);
		if (mWebView != null)
		{

			if (mWebView.canGoForward() == false)
				menuItem.getIcon().setAlpha(127);
			else
				menuItem.getIcon().setAlpha(255);
		}
		else
			menuItem.getIcon().setAlpha(127);
		return true;
			

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		// Back and forward ids are looked up by resource name at run time; both return true
		// without calling super.
		if (item.getItemId() == getResources().getIdentifier("web_back", "id", getPackageName()))
		{
			if (mWebView.canGoBack())
				mWebView.goBack();
		}
		else if (item.getItemId() == getResources().getIdentifier("web_forward", "id", getPackageName()))
		{
			if (mWebView.canGoForward())
				mWebView.goForward();
		}
		else
		{
			switch (item.getItemId())
			{
				// Home closes the page, after which super still handles the item and gives the
				// result.
				case android.R.id.home:
					closeWebViewActivity();
					break;

				default:
					break;
			}
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	/**
	 * When called from the home item, the activity is already finishing by onPause, so the status
	 * stays at the value set here.
	 */
	private void closeWebViewActivity()
	{
		RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_WEB);
		getActivityContext().finish();
		getActivityContext().overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		
	}
	@SuppressWarnings("deprecation")
	private int setWebViewSettings(int apiLevel)
	{
		mWebView = (WebView)findViewById(R.id.webview);
		if (forgeUserAgent == true)
		{
			String agent = mWebView.getSettings().getUserAgentString();
			// The indexOf check keeps the tag from being appended twice.
			if (agent.indexOf(RCS_USERAGENT_TAG) == -1)
			{
				agent = agent + RCS_USERAGENT_TAG;
				mWebView.getSettings().setUserAgentString(agent);		
			}
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Both branches set the wide viewport and overview mode; API 11 and above also enable
		// pinch zoom while hiding the on-screen zoom buttons.
		if (apiLevel >= 11)
		{
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDisplayZoomControls(false);

			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
		}
		else
		{
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
		}
		return apiLevel;
	}
	private class CustomWebClient extends WebViewClient
	{
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			LogHandler.log("RCSWebView.onPageStarted url: "+url, 16);
			// Raises the count before showing the spinner so that onPageFinished can tell when
			// loads overlap.
			incrementCount();
			super.onPageStarted(view, url, favicon);
			invalidateOptionsMenu();
			createActionBar();
			setProgressBarIndeterminateVisibility(true);
		}
	
		@Override
		public void onPageFinished(WebView view, String url)
		{
			LogHandler.log("RCSWebView.onPageFinished url: "+url, 16);
			super.onPageFinished(view, url);
			decreaseCont();
			invalidateOptionsMenu();
			createActionBar();
			// With a redirect, two starts before one finish leave the count at 1, so the spinner
			// stays until the second finish brings it to 0.
			if (getCount() == 0)
				setProgressBarIndeterminateVisibility(false);
		}
	
		/**
		 * Always returns true, so the WebView never navigates on its own. market:// links open the
		 * store, .mp4 links open in VideoActivity, and every other link is loaded again through loadUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			if (url.startsWith("market://"))
			{
				Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try{
					startActivity(market_intent);
				}catch(ActivityNotFoundException e){
					LogHandler.log("RCSWebView.shouldOverrideUrlLoading", 16, e);
				}
			}
			else if (url.endsWith(".mp4"))
			{
				VideoActivity.startVideoActivity(url, RCSMainActivity.getActivity(), "Corriere TV");
			}
			else
				view.loadUrl(url);

			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		try 
		{
			LogHandler.log("RCSWebView.onKeyDown", 16);
			// Back with history steps back; back without history is swallowed by returning true,
			// so the key never closes the activity; other keys go to super, and an exception still
			// returns true.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
			{
				mWebView.goBack();
			}
			else if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() == false)
			{
				// back without history is consumed
			}
			else
				result = super.onKeyDown(keyCode, event);
		} 
		catch (Throwable tr) 
		{
			LogHandler.log("RCSWebView.onCreate", 16, tr);
		}
		return result;
	}


	private void manageOmnitour()
	{
		RCSOmnitour.SitoWeb();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		RCSOmnitour.start(this);
		// Tracking runs on every resume, not only the first, while traceSitoWeb is set.
		if (traceSitoWeb == true)
			manageOmnitour();
	}
}
