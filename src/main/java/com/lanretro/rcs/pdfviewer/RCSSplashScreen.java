/*
 * Shows a splash screen with a bundled logo and, when the adv string resource enables it, up to
 * two downloaded images: a logo first and an intro page after it. The activity then finishes
 * itself. Timers posted on the application handler and onRemoteCallComplete callbacks from the two
 * ADVView downloads drive the flow. Both lock on the current activity and coordinate through the
 * loaded and skip flags. A timer that finds its configuration or image still missing sets a skip
 * flag and moves to the next stage or closes, and closeSplash is the only place that finishes the
 * activity.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Acts as the IADVLoader for both ADVViews, so each finished download is reported to
 * onRemoteCallComplete of this activity.
 */
public class RCSSplashScreen extends Activity implements IADVLoader {

	/**
	 * Held weakly so the static field does not keep a finished activity alive; readers go through
	 * getInstance and must expect null.
	 */
	private static WeakReference<RCSSplashScreen> instance = null;
	/**
	 * Static, but recomputed from the adv string resource on every onCreate before anything reads
	 * it.
	 */
	private static boolean isADVEnabled = false;

	private ADVView advLogoView = null;
	private ADVView advIntroView = null;

	private boolean isADVSplashViewClosed = false;;
	private boolean isADVIntroViewClosed = false;

	private boolean isADVIntroCalled = false;
	private boolean isADVSpalshCalled = false;
	/**
	 * Display time of the intro page. onRemoteCallComplete stores it while the logo is still on
	 * screen, and setCloseADVLogo uses it to delay the close; it stays 0 until then.
	 */
	private int ADVIntroAnimationTime = 0;

	/**
	 * Progress flags: configuration received, first download callback handled, second download
	 * callback handled. isADVLogoLoaded is also set without any download when the logo stage is
	 * skipped, so the next callback counts as the intro page.
	 */
	private boolean isADVConfigurationLoaded = false;
	private boolean isADVLogoLoaded = false;
	private boolean isADVIntropageLoaded = false;

	/**
	 * Set by the timeout runnables when a stage gave up; an image that arrives later for a skipped
	 * stage is not shown.
	 */
	private boolean skipADVLogo = false;
	private boolean skipADVIntropage = false;


	/**
	 * Returns null when no instance exists or the reference was enqueued; otherwise get can still
	 * yield null once the activity has been collected.
	 */
	public static RCSSplashScreen getInstance() {
		if (instance == null || instance.isEnqueued()) {
			return null;
		} else {
			return instance.get();
		}
	}
	
	/**
	 * These accessors synchronize on the activity itself, the same monitor the runnables and
	 * callbacks take through synchronized(getInstance()).
	 */
	public synchronized boolean isADVIntroCalled() {
		return isADVIntroCalled;
	}

	public synchronized void setADVIntroCalled(boolean isADVIntroCalled) {
		this.isADVIntroCalled = isADVIntroCalled;
	}

	public synchronized boolean isADVSpalshCalled() {
		return isADVSpalshCalled;
	}

	public synchronized void setADVSpalshCalled(boolean isADVSpalshCalled) {
		this.isADVSpalshCalled = isADVSpalshCalled;
	}

	/**
	 * Reads the same field as isADVSpalshCalled.
	 */
	public synchronized boolean isADVSplashCalled() {
		return isADVSpalshCalled;
	}

	public synchronized boolean isADVSplashViewClosed() {
		return isADVSplashViewClosed;
	}

	public synchronized boolean isADVIntroViewClosed() {
		return isADVIntroViewClosed;
	}
	
	public synchronized void setADVIntroViewClosed(boolean isADVIntroViewClosed) {
		this.isADVIntroViewClosed = isADVIntroViewClosed;
	}

	public synchronized void setADVSplashViewClosed(boolean isADVSplashViewClosed) {
		this.isADVSplashViewClosed = isADVSplashViewClosed;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes Search and Back so the user cannot leave the splash early; all other keys get
		// the default handling.
		if((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	private void loadSplashImage() {
		try {
			Drawable splashImage = null;
			// Reads the bundled logo from the assets; any failure, including a missing asset, is
			// logged and leaves the image view empty.
			InputStream splashStream = getAssets().open("images/default_logo.png");
			try {
				splashImage = Drawable.createFromStream(splashStream, null);
			} finally {
				// Closed in finally so the stream is released even when decoding throws.
				splashStream.close();
			}
			ImageView corriere_logo = (ImageView) findViewById(R.id.corriere_logo);
			corriere_logo.setImageDrawable(splashImage);
		}
		catch (Throwable tr) {
			LogHandler.log("SplashScreen.loadSplashImage - exc:", 16, tr);
		}
	}

	/**
	 * Detaches the drawable callback and clears the image and the caches, so the view no longer
	 * references the drawable once the splash finishes.
	 */
	private void releaseSplashImage() {
		try {
			ImageView corriere_logo = (ImageView) findViewById(R.id.corriere_logo);
			if (corriere_logo != null) {
				if (corriere_logo.getDrawable() != null)
					corriere_logo.getDrawable().setCallback(null);
				corriere_logo.setImageDrawable(null);
				corriere_logo.getResources().flushLayoutCache();
				corriere_logo.destroyDrawingCache();
			}
		}
		catch (Throwable tr) {
			LogHandler.log("SplashScreen.loadSplashImage - exc:", 16, tr);
		}
	}

	/**
	 * First timeout. If no configuration has arrived 4000 ms after onCreate, the logo stage is
	 * skipped and a second 4000 ms wait for the intro begins.
	 */
	private void waitADVLogoConfiguration() {

		LogHandler.log("SplashScreen-waitADVLogoConfiguration", 16);

		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {

				// The runnable can run after the activity is gone, so it checks the current
				// instance and its finishing state before touching any flag.
				if(RCSSplashScreen.getInstance() != null && !RCSSplashScreen.getInstance().isFinishing()) {
					synchronized (RCSSplashScreen.getInstance()) {

						if(!isADVConfigurationLoaded) {
							skipADVLogo = true;
							LogHandler.log("SplashScreen-skipADVLogo", 16);

							waitADVIntroConfiguration();

						}
					}
				}
			}
		}, 4000);
	}

	/**
	 * Gives the logo download 5000 ms. If no callback has come, the logo is skipped and the intro
	 * gets 6000 ms more; with skipADVLogo set, that wait ends in closeSplash.
	 */
	private void waitADVLogoImage() {

		LogHandler.log("SplashScreen-waitADVLogoImage", 16);

		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {

				if(RCSSplashScreen.getInstance() != null && !RCSSplashScreen.getInstance().isFinishing()) {
					synchronized (RCSSplashScreen.getInstance()) {

						if(!isADVLogoLoaded) {
							skipADVLogo = true;
							LogHandler.log("SplashScreen-skipADVLogo", 16);

							waitADVIntropageImage(6000);

						}
					}
				}
			}
		}, 5000);
	}

	/**
	 * If the intro callback has not come within delayTime, the intro is skipped. The splash closes
	 * here only when the logo was skipped too; otherwise setCloseADVLogo closes it when the logo
	 * time ends, because it then sees skipADVIntropage.
	 */
	private void waitADVIntropageImage(int delayTime) {

		LogHandler.log("SplashScreen-waitADVIntropageImage", 16);

		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {

				if(RCSSplashScreen.getInstance() != null && !RCSSplashScreen.getInstance().isFinishing()) {

					synchronized (RCSSplashScreen.getInstance()) {

						if(!isADVIntropageLoaded) {
							skipADVIntropage = true;
							LogHandler.log("SplashScreen-skipADVIntropage", 16);

							if(skipADVLogo) {
								closeSplash();
							}
						}
					}
				}
			}

		}, delayTime);
	}

	/**
	 * Second configuration timeout. About 8000 ms after onCreate without configuration, the intro
	 * is skipped and the splash closes 1000 ms later. If the configuration arrived in between,
	 * loadedADVConfiguration has already requested the intro alone and this runnable does nothing.
	 */
	private void waitADVIntroConfiguration() {


		LogHandler.log("SplashScreen-waitADVIntroConfiguration", 16);

		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {

				if(RCSSplashScreen.getInstance() != null && !RCSSplashScreen.getInstance().isFinishing()) {

					synchronized (RCSSplashScreen.getInstance()) {

						if(!isADVConfigurationLoaded) {
							skipADVIntropage = true;
							LogHandler.log("SplashScreen-skipADVIntropage", 16);

							closeSplashActivityWithDelay(1000);
						}
					}
				}
			}

		}, 4000);


	}

	/**
	 * Unconditional delayed close; closeSplash ignores calls once the activity is finishing, so
	 * several pending closes finish it only once.
	 */
	private void closeSplashActivityWithDelay(int delayTime) {
		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {
				closeSplash();
			}

		}, delayTime);
	}

	/**
	 * Runs once the ADV configuration exists, from onCreate or from outside. Normally it starts
	 * the logo stage; if the first configuration timeout has already skipped the logo, only the
	 * intro page is requested.
	 */
	public void loadedADVConfiguration() {
		synchronized (getInstance()) {

			if(getInstance() != null && !getInstance().isFinishing()) {

				if (isADVEnabled) {

					isADVConfigurationLoaded = true;

					LogHandler.log("SplashScreen-loadedADVConfiguration", 16);

					RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.advSplashContentContainer);

					if (!skipADVLogo) {

						// Starts the logo download, whose result comes back through
						// onRemoteCallComplete; waitADVLogoImage bounds the wait.
						setupADVLogo(RCSMainActivity.getRandomADVNumber());
						advSplashContainer.setVisibility(View.VISIBLE);
						advSplashContainer.addView(advLogoView);
						waitADVLogoImage();

					} else if (!skipADVIntropage) {

						// Marks the logo stage as done so the first download callback is handled
						// as the intro page.
						isADVLogoLoaded = true;
						setupADVIntro(RCSMainActivity.getRandomADVNumber());
						waitADVIntropageImage(6000);

					}
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			LogHandler.log("SplashScreen.onCreate", 16);

			// Stored first, because the timers and callbacks reach the activity only through
			// getInstance.
			instance = new WeakReference<RCSSplashScreen>(this);

			// Must run before the isADVEnabled checks below.
			checkADVStatus();

			setContentView(R.layout.adv_splash);

			loadSplashImage();

			if (isADVEnabled) {

				// Clears the stored session cookie before the ADV views, which use this activity
				// as their cookie context, start downloading.
				deleteOldADVCookie();

				setADVLogo();
				setADVIntro();

				// Posted before the check below, so the timeout is pending even when the
				// configuration is already there; it then finds isADVConfigurationLoaded set and
				// does nothing.
				waitADVLogoConfiguration();

				// the configuration may have arrived before this screen was created
				if (MobilePayClient.getMobilePayClient() != null && MobilePayClient.getMobilePayClient().getADV() != null) {
					loadedADVConfiguration();
				}

			} else {
				// Without ADV the splash shows only the bundled logo, for 5000 ms.
				closeSplashActivityWithDelay(5000);
			}
		}
		catch (Throwable tr) {
			LogHandler.log("SplashScreen.onCreate", 16, tr);
		}
	}

	/**
	 * Case-insensitive: "true" or "yes" enables ADV, and any other value disables it.
	 */
	private void checkADVStatus() {
		String advEnable = getString(R.string.adv);

		if((advEnable.compareToIgnoreCase("true") == 0) || (advEnable.compareToIgnoreCase("yes") == 0)) {
			isADVEnabled = true;
		} else {
			isADVEnabled = false;
		}
	}

	/**
	 * Runs when the logo's display time ends. It hides and releases the logo, then either shows
	 * the intro page already downloaded and keeps it for ADVIntroAnimationTime, or closes at once
	 * if the intro is missing or was skipped.
	 */
	private void setCloseADVLogo(int delayTime) {

		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
		{
			public void run() {

				if(RCSSplashScreen.getInstance() != null && !RCSSplashScreen.getInstance().isFinishing()) {
					synchronized (RCSSplashScreen.getInstance()) {

						RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.advSplashContentContainer);

						if(advSplashContainer != null && advSplashContainer.getVisibility() == View.VISIBLE ) {
							advSplashContainer.setVisibility(View.INVISIBLE);
						}

						releaseADVView(getInstance().advLogoView);
						
						if(isADVIntropageLoaded && !skipADVIntropage) {

							LogHandler.log("SplashScreen-CloseADVLogo - DISPLAY INTROPAGE", 16);

							RelativeLayout advIntroContainer = (RelativeLayout) findViewById(R.id.advIntroContentContainer);
							
							if(advIntroContainer != null) {
								advIntroContainer.setVisibility(View.VISIBLE);
								advIntroContainer.addView(advIntroView);
								
								try {
									String sId = advIntroView.getImageProperties().imageName;
									// Reports the shown intro image by its name; a failure is
									// logged and stops neither the display nor the close.
									RCSOmnitour.PopupADV(sId);
								} catch (Throwable th) {
									LogHandler.log("SplashScreen.setCloseADVLogo.PopupADV", 16, th);									
								}
							}
							
							closeSplashActivityWithDelay(ADVIntroAnimationTime);

						} else {
							LogHandler.log("SplashScreen-CloseADVLogo", 16);
							closeSplash();
						}
					}
				}

			}

		}, delayTime);
	}

	/**
	 * Releases the view's own resources and then drops its drawable; if any step throws, release
	 * is tried once more after logging.
	 */
	private void releaseADVView(ADVView view) {
		if (view != null) {
			try {
				view.release();

				if (view.getDrawable() != null)
					view.getDrawable().setCallback(null);
				view.setImageDrawable(null);
				view.getResources().flushLayoutCache();
				view.destroyDrawingCache();
			}
			catch (Throwable tr) {
				LogHandler.log("SplashScreen.releaseADVView", 16, tr);						
				view.release();
			}
		}
	}
	
	private void setADVLogo() {

		try {
			advLogoView = new ADVView(this);

			// Fixed 200 by 200 pixel box under splash_filler, centered horizontally and hidden
			// until its image arrives.
			RelativeLayout.LayoutParams advViewParameters = new RelativeLayout.LayoutParams(200, 200);
			advViewParameters.addRule(RelativeLayout.BELOW, R.id.splash_filler);
			advViewParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);		
			advLogoView.setLayoutParams(advViewParameters);
			advLogoView.setVisibility(View.GONE);

			LogHandler.log("SplashScreen.setADVSplash", 16);
		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.setADVSplash", 16, tr);
		}
	}

	private void setupADVLogo(String randomNumber) {

		try {
			
			if (isADVEnabled) {
				String advSplashURL = getADVPath("logo");

				if (advSplashURL != null) {

					// The configured path may carry the @RANDOMNUMBER token, which is replaced by
					// the value from getRandomADVNumber before the request is built.
					advSplashURL = advSplashURL.replace("@RANDOMNUMBER", randomNumber);

					ConnectionProperties splashConnectionProperty = new ConnectionProperties();

					splashConnectionProperty.addProperty("mainURL", advSplashURL);
					splashConnectionProperty.addProperty("fileName", "advSplash");
					splashConnectionProperty.addProperty("localFolder", "ADV/LOGO"); 
					splashConnectionProperty.addProperty("timeout", "15");
					// This activity is passed both as context here and as the IADVLoader in setup
					// below.
					splashConnectionProperty.addProperty("context", this);
					splashConnectionProperty.addProperty("ADVView", advLogoView);

					advLogoView.setCookiesContext(this);

					LogHandler.log("SplashScreen.setADVSplash", 16);
					
					advLogoView.setup(splashConnectionProperty, this);
				}
			}

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.setADVSplash", 16, tr);
		}

	}

	/**
	 * Looks up advType ("logo" or "intropage") in the nested configuration map and returns its
	 * "path" entry. Without configuration it returns null; a missing advType entry throws inside
	 * the try, is logged and also yields null.
	 */
	private String getADVPath(String advType) {

		String s = null;

		try {

			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();

			HashMap<String, HashMap<String, String>> advSettings = mobilePayClient.getADV();

			s = (advSettings == null) ? null : advSettings.get(advType).get("path");

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.getADVPath", 16, tr);
		}

		return (s);

	}

	private void setADVIntro() {

		try {
			
			advIntroView = new ADVView(this);

			// Wraps its content and is centered in its container; it stays hidden until shown.
			RelativeLayout.LayoutParams advIntroViewParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			advIntroViewParameters.addRule(RelativeLayout.CENTER_IN_PARENT);		
			advIntroView.setLayoutParams(advIntroViewParameters);
			advIntroView.setVisibility(View.GONE);

			LogHandler.log("SplashScreen.setADVIntro", 16);

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.setADVIntro", 16, tr);
		}
	}

	/**
	 * Same request as the logo but stored under ADV/INTRO. It is made either after a valid logo
	 * arrived or straight from loadedADVConfiguration when the logo was skipped.
	 */
	private void setupADVIntro(String randomNumber) {

		try {

			if (isADVEnabled) {

				String advIntroURL = getADVPath("intropage");

				if (advIntroURL != null) {

					advIntroURL = advIntroURL.replace("@RANDOMNUMBER", randomNumber);

					ConnectionProperties introConnectionProperty = new ConnectionProperties();

					introConnectionProperty.addProperty("mainURL", advIntroURL);
					introConnectionProperty.addProperty("fileName", "advIntro");
					introConnectionProperty.addProperty("localFolder", "ADV/INTRO"); 
					introConnectionProperty.addProperty("timeout", "15");
					introConnectionProperty.addProperty("context", this);
					introConnectionProperty.addProperty("ADVView", advIntroView);

					advIntroView.setCookiesContext(this);

					LogHandler.log("SplashScreen.setupADVIntro", 16);

					advIntroView.setup(introConnectionProperty, this);
				}

			}

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.setupADVIntro", 16, tr);
		}

	}

	private void deleteOldADVCookie () {
		try {
			// commit writes the SessionCookies preferences synchronously, before any download
			// starts.
			SharedPreferences settings = getInstance().getSharedPreferences("SessionCookies", MODE_PRIVATE);
			SharedPreferences.Editor settings_editor = settings.edit();

			// Clear Session Cookie Indicator
			settings_editor.putBoolean("got_session_cookie", false);

			// Clear Session Cookie
			settings_editor.putString("cookie", null);

			settings_editor.commit();

			LogHandler.log("SplashScreen.deleteOldADVCookie", 16);

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.deleteOldADVCookie", 16, tr);				
		}

	}

	/**
	 * Results are assigned by arrival order, not by which view asked. The first callback is
	 * handled as the logo, unless the logo was never requested, and the next one as the intro
	 * page. Later callbacks are ignored.
	 */
	@Override
    public void onRemoteCallComplete(ImageProperties imageProperties) {

		try {

			// Locks the activity so this callback and the timeout runnables never change the flags
			// at the same time.
			synchronized (getInstance()) {

				if (!isADVLogoLoaded) {
					isADVLogoLoaded = true;
					// A valid logo is shown for its animation time, and the intro download starts
					// at once so it can be ready when the logo closes.
					if(imageProperties != null && imageProperties.getImageStatus() == ImageProperties.IMAGE_VALID ) {
						if (!skipADVLogo) {

							setADVViewSize(advLogoView);
							// Uses the view's layout width and height as the bitmap size.
							advLogoView.setADVImageBitmap(0, advLogoView.getLayoutParams().width , advLogoView.getLayoutParams().height);

							advLogoView.setVisibility(View.VISIBLE);

							setCloseADVLogo(imageProperties.getAnimationTime());
							LogHandler.log("SplashScreen-onRemoteCallComplete - LOGO", 16);
						}

						setupADVIntro(RCSMainActivity.getRandomADVNumber());
						// The intro timeout fires 500 ms before the logo closes; for example, an
						// animation time of 3000 gives 2500 ms. setCloseADVLogo at 3000 then
						// either finds the intro loaded or sees it skipped and closes.
						waitADVIntropageImage(imageProperties.getAnimationTime() - 500);

					} else {
						// A null or invalid logo result requests neither image and closes the
						// splash after 3000 ms.
						closeSplashActivityWithDelay(3000);
					}

				} else if (!isADVIntropageLoaded) {

					isADVIntropageLoaded = true;

					// An intro result that arrives after its timeout is recorded but not shown.
					if(!skipADVIntropage) {

						if(imageProperties != null && imageProperties.getImageStatus() == ImageProperties.IMAGE_VALID) {

							setADVViewSize(advIntroView);
							advIntroView.setADVImageBitmap(0, advIntroView.getLayoutParams().width , advIntroView.getLayoutParams().height);

							advIntroView.setVisibility(View.VISIBLE);

							LogHandler.log("SplashScreen-onRemoteCallComplete - INTROPAGE", 16);
							
							// With no logo on screen, the intro is shown at once and closes after
							// its own animation time.
							if(skipADVLogo) {
								
								RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.advSplashContentContainer);
								advSplashContainer.setVisibility(View.INVISIBLE);
								
								RelativeLayout advIntroContainer = (RelativeLayout) findViewById(R.id.advIntroContentContainer);
								
								if(advIntroContainer != null) {
									advIntroContainer.setVisibility(View.VISIBLE);
									advIntroContainer.addView(advIntroView);
									
									try {
										String sId = imageProperties.imageName;
										RCSOmnitour.PopupADV(sId);
									} catch (Throwable th) {
										LogHandler.log("SplashScreen.onRemoteCallComplete.PopupADV", 16, th);									
									}
								}
								
								LogHandler.log("SplashScreen-onRemoteCallComplete - DISPLAY INTROPAGE", 16);
								
								closeSplashActivityWithDelay(imageProperties.getAnimationTime());
								
							} else {
								// The logo is still visible, so the intro waits; setCloseADVLogo
								// shows it and uses this time for the close.
								ADVIntroAnimationTime = imageProperties.getAnimationTime(); 
							}
							
							LogHandler.log("SplashScreen onRemoteCallComplete INTRO", 16);

						} else {
							// An invalid intro result closes the splash after 1000 ms.
							closeSplashActivityWithDelay(1000);
						}
					}
				}
			}

		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.onRemoteCallComplete", 16, tr);
		}
	}

	/**
	 * Sizes the image to the parent's current size once the parent is laid out. For example, a
	 * 1080 by 1920 parent gives setADVImageSize(1080, 1920); a zero width or height, or no parent,
	 * falls back to the view's default sizing.
	 */
	private void setADVViewSize(ADVView advView) {

		View advViewParent = (View)advView.getParent();

		if(advViewParent != null) {
			int pw = advViewParent.getWidth();
			int ph = advViewParent.getHeight();

			if (pw != 0 && ph != 0) {					
				advView.setADVImageSize(pw, ph);
			} else { 
				advView.setADVImageSize();
			}
		} else {
			advView.setADVImageSize();
		}

	}

	/**
	 * Releases both ADV views and the bundled image, records the application status, then
	 * finishes. The finishing check makes later calls from other pending timers do nothing.
	 */
	private void closeSplash() {
		try {

			if(getInstance() != null && !getInstance().isFinishing()) {

				LogHandler.log("SplashScreen-closeSplash", 16);

				releaseADVView(getInstance().advLogoView);
				releaseADVView(getInstance().advIntroView);
				
				RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_SPLASH_SCREEN);

				releaseSplashImage();

				getInstance().finish();

			}
		}
		catch (Throwable tr) {
			LogHandler.log("SplashScreen-closeSplashActivity", 16, tr);
		}
	}
	
	/**
	 * Tracking stops while the activity is paused and restarts on resume.
	 */
	@Override 
	protected void onPause()
	{
		super.onPause();
		RCSOmnitour.stop();
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		RCSOmnitour.start(this);
	}

}
