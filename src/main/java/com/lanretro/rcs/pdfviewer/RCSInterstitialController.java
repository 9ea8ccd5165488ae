/*
 * Decides when a full-screen interstitial advert appears between page swipes in a document
 * gallery, loads its image, and shows and hides it with or without a flip animation. At
 * construction, initAdv reads the enable flag, builds an ADVView inside the layout container,
 * starts the remote image load, and reads the server settings once; the load result arrives in
 * onRemoteCallComplete. The gallery then calls showAdv on each page change. If an advert is
 * visible, the swipe closes it. Otherwise the swipe counters advance, and the start-page and
 * parity gate must pass before the azione, temporizzata and fissa triggers are tried in that
 * order. Closing, by touch or by closeADVByDirection, moves the gallery by a step relative to the
 * selected item and reloads a new advert.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.DocumentImageAdapter;
import com.lanretro.document.DocumentImageView;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.util.HashMap;

public class RCSInterstitialController implements IADVLoader{
	
	/**
	 * Set by the constructor, so getInstance returns the most recently built controller, or null
	 * before any has been built.
	 */
	private static RCSInterstitialController instance;
	
	/**
	 * Static, so the flag read by checkADVStatus is shared by every instance; while it is false,
	 * setupADVInterstitial requests no image.
	 */
	private static boolean isADVEnabled=false;
	private RelativeLayout advInterstitialCont;
	private ADVView advInterstitialView;
	private DocumentGallery gallery;
	/**
	 * Recorded by showAdv on each page change while interstitials are active; the close handlers
	 * use it to choose the gallery step.
	 */
	private boolean lastDirectionRight=true; //false left verso indietro true right verso avanti 
	
	/**
	 * Set false by onRemoteCallComplete when the image is missing or invalid, which makes showAdv
	 * ignore page changes until a later load succeeds.
	 */
	private boolean interstitialAvailable=true;
	/**
	 * Start of the current temporizzata interval; it begins at construction and is renewed each
	 * time a timed advert is shown.
	 */
	private long timestampLastTempor=System.currentTimeMillis();
	private int numSwipeAzione;

	
	/**
	 * Page of the last fixed advert, starting at 0, so the first fixed advert needs a page at
	 * least advFissaNumber away from 0.
	 */
	private int lastPageFissa;
	/**
	 * Swipes counted since appResumed; compared with advRestartStep while the restart rule is
	 * online.
	 */
	private int numSwipeFromRestart;
	private boolean appResumed=false;
	
	private boolean isAdvInterstitialActive=false;
	private int advStartPage=0;

	
	private boolean advAzioneStatus=false;
	private int advAzioneNumber=0;
	
	private boolean advTemporStatus=false;
	private double advTemporNumber=0.0;
	
	private boolean advFissaStatus=false;
	private double advFissaNumber=0.0;
	
	private boolean advRestartOnline=false;
	private int advRestartStep=0;
	
	/**
	 * Stays false until getADV returns settings, so a later initAdv call reads them again.
	 */
	private boolean advSettingsLoaded;

	
	public RCSInterstitialController(){
		interstitialAvailable=true;
		// initAdv catches and logs every failure, so construction itself does not throw from the
		// advert setup.
		initAdv();
		instance=this;
	}
	

	
	public static RCSInterstitialController getInstance(){
		return instance;
	}
	
	public synchronized void destroy(){
		removeADVView();
	}
		
	/**
	 * Resets the swipe count and arms the restart rule; isADVPageReadyToBeDisplayed clears
	 * appResumed once the count reaches advRestartStep.
	 */
	public void appResumed(){
		appResumed=true;
		numSwipeFromRestart=0;
	}
	
	/**
	 * Discards the current ADVView and builds a new one; true generates a new random number for
	 * the advert URL, false reuses the stored one.
	 */
	public void reloadInterstitial(boolean bRegenrateRN){
		removeADVView();
		loadInterstitialImage(bRegenrateRN);
	}
	
	
	public void initAdv(){
		try{
			// Order matters: isADVEnabled must be set before loadInterstitialImage reaches
			// setupADVInterstitial, and the container must be found before setADVInterstitial adds
			// the view to it.
			checkADVStatus();
			advInterstitialCont=(RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.interstitialAdvContainer);
			loadInterstitialImage(false);
			loadInterstitialAdvSettings();

		} catch(Throwable tr){
			LogHandler.log("RCSInterstitialController.initAdv", 16,tr);
		}
	}
	
	
	private void checkADVStatus() {
		// Only "true" or "yes", ignoring case, enables adverts; any other resource value disables
		// them.
		String advEnable= RCSMainActivity.getActivity().getString(R.string.adv);
		if (advEnable.compareToIgnoreCase("true")==0 || advEnable.compareToIgnoreCase("yes")==0)
			isADVEnabled=true;
		else
			isADVEnabled=false;
	
	}

	
	private void loadInterstitialImage(boolean bGenarateRN) {
		// The view is created first because setupADVInterstitial configures advInterstitialView.
		setADVInterstitial();
		String RN=RCSMainActivity.getRandomADVNumber();
		if (bGenarateRN==true)
			RN=RCSMainActivity.generateRandomADVNumber();
		setupADVInterstitial(RN);
	}


	public void showAdv(DocumentGallery gallery,final int currentGalleryPosition,final int nextGalleryPosition){
		try{
			// Equal positions, or no valid image loaded, means nothing happens. When the advert is
			// already on screen, the swipe closes it with step 0 instead of counting, so a
			// dismissing swipe does not count toward the next advert.
			if (currentGalleryPosition!=nextGalleryPosition&& interstitialAvailable){
				this.gallery=gallery;
				if (isAdvInterstitialActive){
					setLastDirection(currentGalleryPosition, nextGalleryPosition);
					if (advInterstitialCont.getVisibility()==View.VISIBLE){
						closeADV(0,true);						
					}
					else{
						numSwipeFromRestart++;
						numSwipeAzione++;

						displayInterstitialIfNeeded(currentGalleryPosition,nextGalleryPosition);

					}
				}
			}
		} catch(Throwable tr){
			// On any failure the container is hidden on the UI thread, so a broken advert does not
			// stay over the pages.
			LogHandler.log("RCSInterstitialController-showAdv", 16,tr);
			RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					advInterstitialCont.setVisibility(View.GONE);
				}
			});

		}
	}


	private void displayInterstitialIfNeeded(int currentGalleryPosition,
			int nextGalleryPosition) {
		// Triggers are tried in order, and the first that fires stops the chain; after settings
		// load, at most one of the three status flags is true.
		if (isADVPageReadyToBeDisplayed(currentGalleryPosition,nextGalleryPosition)){
			if (!displayInterstitialByAction(nextGalleryPosition, nextGalleryPosition>currentGalleryPosition))
				if (!displayInterstitialByTime(nextGalleryPosition, nextGalleryPosition>currentGalleryPosition))
					if (displayInterstitialFixed(nextGalleryPosition, nextGalleryPosition>currentGalleryPosition)){
						
					}
		}
	
	}

	
	private boolean displayInterstitialByAction(int nextGalleryPosition,boolean isRight) {
		boolean result=false;
		// showAdv increments numSwipeAzione before this test. Example: with number 3, the third
		// counted swipe fires and the counter returns to 0.
		if (advAzioneStatus==true && numSwipeAzione>=advAzioneNumber){			
			displayInterstitial(nextGalleryPosition, isRight);
			numSwipeAzione=0;
			result=true;
		}
		return result;
	}



	private boolean displayInterstitialByTime(int nextGalleryPosition,
			boolean isRight) {
		boolean result;
		// advTemporNumber is in minutes: a value of 2 needs more than 120000 ms since
		// timestampLastTempor.
		if (advTemporStatus==true && (System.currentTimeMillis()-timestampLastTempor)>(advTemporNumber*60*1000)){			
			displayInterstitial(nextGalleryPosition,isRight);
			timestampLastTempor=System.currentTimeMillis();
			result=true;
		}
		else
			result=false;
		return result;
	}



	private boolean displayInterstitialFixed(int nextGalleryPosition,
			boolean isRight) {
		int nextPage;
		// Pages are 1-based, and landscape counts two pages per gallery item. Example: item 4
		// gives page 5 in portrait and page 9 in landscape.
		int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;  
		if (orientation==Configuration.ORIENTATION_LANDSCAPE)
			nextPage=(nextGalleryPosition*2)+1;
		else
			nextPage=nextGalleryPosition+1;
	
		boolean result;
		// Distance is measured in either direction from the last fixed advert. Example: number 4
		// and lastPageFissa 5 means page 9 or page 1 fires, but page 7 does not.
		if (advFissaStatus==true && Math.abs(nextPage-lastPageFissa)>=advFissaNumber){
			displayInterstitial(nextGalleryPosition,isRight);
			lastPageFissa=nextPage;
			result=true;
			
		}else
			{
			result=false;
			
		}
		
		return result;
	}

	private void displayInterstitial(final int nextGalleryPosition,final boolean isRight) {

		// The bitmap is prepared on the calling thread at the view's layout size; only the
		// visibility change and animation are posted to the UI thread.
		advInterstitialView.setADVImageBitmap(0, advInterstitialView.getLayoutParams().width, advInterstitialView.getLayoutParams().height);	

		
		RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isADVAnimated())
					showAdvWithAnimation(isRight, nextGalleryPosition-1,null);
				else
					showAdvNoAnimation(isRight, nextGalleryPosition-1,null);

				// Keeps the gallery arrows above the advert container.
				DocumentControllerMain.getDocumentGallery().bringToFrontGalleryArrows();		
			}
		});
	}


	private void setLastDirection(final int currentGalleryPosition, final int nextGalleryPosition){
		if (nextGalleryPosition>currentGalleryPosition){
			lastDirectionRight=true;
		}
		else{
			lastDirectionRight=false;
		}
	}
	
	private boolean isADVPageReadyToBeDisplayed(final int currentGalleryposition,final int nextGalleryPosition) {
		 int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;  
		 boolean visualizzaAdvPage = false;
		 int nextPage;
		 if (orientation==Configuration.ORIENTATION_LANDSCAPE)
				nextPage=(nextGalleryPosition*2)+1;
		 else
				nextPage=nextGalleryPosition+1;
		 
		// After a resume with the restart rule online, start page and parity are ignored. The
		// advert is allowed once numSwipeFromRestart reaches advRestartStep, and clearing
		// appResumed then returns to the normal rule; until then the result is false.
		if (advRestartOnline && appResumed){
			if (numSwipeFromRestart>=advRestartStep){
				visualizzaAdvPage=true;
				appResumed=false;
			}
		}
		else{
			if (nextPage>=advStartPage){
				// In portrait an advert may appear only on even pages when moving forward and only
				// on odd pages when moving back. Example: from item 2 to 3, page 4 is even and
				// qualifies; from item 4 to 3, page 4 is rejected. In landscape any page at or
				// after advStartPage qualifies.
				if (orientation==Configuration.ORIENTATION_PORTRAIT){
					if (nextGalleryPosition>currentGalleryposition){
						if (nextPage%2 == 0)
							visualizzaAdvPage = true;
					}
					else{
						if (nextPage%2 != 0)
							visualizzaAdvPage = true;
					}
				}
				else
					visualizzaAdvPage = true;
			}
		}
		return visualizzaAdvPage;
	}
	
	private boolean isADVAnimated(){
		boolean result=false;
		try{
			// Read on every call; any failure yields false, and the callers then take the
			// non-animated path.
			String advAnimStr= RCSMainActivity.getActivity().getString(R.string.advAnimation);
			if (advAnimStr.equalsIgnoreCase("true") || advAnimStr.equalsIgnoreCase("yes")){
				result=true;
			}		
		} catch(Throwable tr){
			LogHandler.log("RCSInterstitialController-isADVAnimated", 16,tr);
		}
		return result;
	}

	public boolean isAdvVisible()
	{
		// False until initAdv has found the container.
		return (advInterstitialCont!=null && advInterstitialCont.getVisibility()==View.VISIBLE);
	}

	
	//Settings ADV		
	private void loadInterstitialAdvSettings(){
		// If getADV returns null, nothing changes and isAdvInterstitialActive stays false, so
		// showAdv never counts or displays.
		if (advSettingsLoaded==false){
			MobilePayClient mobilePayClient=RCSMainActivity.getActivity().getMobilePayClient();
			HashMap<String, HashMap<String, String>> advSettings=mobilePayClient.getADV();
			if (advSettings!=null){				
				HashMap<String,String> advInterstitialSettings=advSettings.get("interstitial");			
				isAdvInterstitialActive=isInterstitialActive(advInterstitialSettings);
				advStartPage=getInterstitialStartPage(advInterstitialSettings);
				
				setInterstitalAction(advSettings);
				advSettingsLoaded=true;
			}
		}
	}
	
	private void setInterstitalAction(HashMap<String, HashMap<String, String>> advSettings) {
		// The restart rule is always read. After it, only the first enabled mode among azione,
		// temporizzata and fissa has its status set, and the later ones keep their false defaults.
		setInterstitialRestartBehaviour(advSettings);
		
		if (isInterstitialByAction(advSettings))
			return; 
		if (isInterstitialByTime(advSettings))
			return; 
		if (isInterstitialFixed(advSettings))
			return;
		
	}



	private void setInterstitialRestartBehaviour(HashMap<String, HashMap<String, String>> advSettings) {
		HashMap<String, String> advRestartSettings= advSettings.get("restart-interstitial");
		// If the "restart-interstitial" group or any mode group is absent, the get on it throws;
		// initAdv logs this, and advSettingsLoaded stays false.
		String confVal=advRestartSettings.get("online");
		if (confVal!=null && confVal.equalsIgnoreCase("true"))
			advRestartOnline=true;
		else
			advRestartOnline=false;
		if (advRestartOnline){
			String confStep=advRestartSettings.get("step");
			if (confStep!=null && confStep.length()>0)
				try{
					// A missing or empty step keeps the previous value, and an unparsable one
					// becomes 0. With 0 or 1 the first swipe after a resume already qualifies,
					// because showAdv counts it before the test.
					advRestartStep=Integer.parseInt(confStep);
				}catch(Exception e){
					advRestartStep=0;
				}
		}
		
	}



	private boolean isInterstitialFixed(HashMap<String, HashMap<String, String>> advSettings) {
		HashMap<String, String> advFissaSettings= advSettings.get("fissa");
		String confVal=advFissaSettings.get("status");
		if (confVal!=null && confVal.equalsIgnoreCase("true"))
			advFissaStatus=true;
		else
			advFissaStatus=false;
			
		if (advFissaStatus==true){
			String confNumber=advFissaSettings.get("number");
			if (confNumber!=null && confNumber.length()>0)
				try{
					// Parsed as an int and widened to double; a missing or empty number keeps the
					// previous value.
					advFissaNumber=Integer.parseInt(confNumber);
				}catch(Exception e){
					advFissaNumber=0.0;
				}		
			return true;
		}
		else
			return false;
	}



	private boolean isInterstitialByTime(HashMap<String, HashMap<String, String>> advSettings) {
		HashMap<String, String> advTemporSettings= advSettings.get("temporizzata");
		String confVal=advTemporSettings.get("status");
		if (confVal!=null && confVal.equalsIgnoreCase("true"))
			advTemporStatus=true;
		else
			advTemporStatus=false;
	
		if (advTemporStatus==true){
			String confNumber=advTemporSettings.get("number");
			if (confNumber!=null && confNumber.length()>0)
				try{
					// Whole minutes only, because the text is parsed as an int.
					advTemporNumber=Integer.parseInt(confNumber);
				}catch(Exception e){
					advTemporNumber=0.0;
				}		
			return true;
		}
		else
			return false;

		
	}



	private boolean isInterstitialByAction(HashMap<String, HashMap<String, String>> advSettings) {		
		HashMap<String, String> advAzioneSettings= advSettings.get("azione");
		String confVal=advAzioneSettings.get("status");
		if (confVal!=null && confVal.equalsIgnoreCase("true"))
			advAzioneStatus=true;
		else
			advAzioneStatus=false;
		
		if (advAzioneStatus==true){
			String confNumber=advAzioneSettings.get("number");
			if (confNumber!=null && confNumber.length()>0)
				try{
					// An unparsable number becomes 0, so every counted swipe fires.
					advAzioneNumber=Integer.parseInt(confNumber);
				}catch(Exception e){
					advAzioneNumber=0;
				}		
			return true;
		}
		else
			return false;
	}
	
	private int getInterstitialStartPage(HashMap<String,String> advInterstitialSettings){		
		int startPage=0;
		// A missing, empty or unparsable start-page gives 0, so every page passes the start-page
		// test.
		String confVal=advInterstitialSettings.get("start-page");
		if (confVal!=null && confVal.length()>0)
			try{
				startPage=Integer.parseInt(confVal);
			}catch(Exception e){
			}
		return startPage;
	}
	
	private boolean isInterstitialActive(HashMap<String,String> advInterstitialSettings){	
		String confVal=advInterstitialSettings.get("active");
		// Only "true", ignoring case, activates the interstitial; an absent key means inactive.
		if (confVal!=null && confVal.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	
	//Set ADV Interstitial
	private void setADVInterstitial() {
		// The new view starts hidden and is added to the container, which initAdv must already
		// have looked up.
		try{
			advInterstitialView=new ADVView(RCSMainActivity.getActivity()); 
			advInterstitialView.setVisibility(View.GONE);
			advInterstitialCont.addView(advInterstitialView);
			LogHandler.log("RCSInterstitialController.setADVInterstitial", 16);
		} catch(Throwable tr){
			LogHandler.log("RCSInterstitialController.setADVInterstitial", 16,tr);
		}
	}
	
	private String getADVPath(String advType){
		String path;
		try{
			MobilePayClient mobilePayClient=RCSMainActivity.getActivity().getMobilePayClient();
			HashMap<String, HashMap<String, String>> advSettings=mobilePayClient.getADV();
			// Null when no settings exist; a missing group or any other failure is caught and also
			// gives null, so no request is made.
			if (advSettings==null)
				path=null;
			else{				
				HashMap<String,String> tmpSettings=advSettings.get(advType);			
				path=tmpSettings.get("path");
			}

	
		} catch(Throwable tr){
			LogHandler.log("SplashScreen.getADVPath", 16,tr);
			path=null;
		}
		return path;
	}
	
	private void setupADVInterstitial(String randomNumber){
		try{
			if (isADVEnabled){
				String advInterstitialURL=getADVPath("interstitial");

				if (advInterstitialURL!=null){
					// The "@RANDOMNUMBER" placeholder in the URL is replaced by the given number.
					advInterstitialURL=advInterstitialURL.replace("@RANDOMNUMBER",randomNumber);
					ConnectionProperties interstitialConnectionProperty=setInterstitialConnectionProperties(advInterstitialURL);
					LogHandler.log("RCSInterstitialController.setupADVInterstitial", 16);
					advInterstitialView.setCookiesContext(advInterstitialView.getContext());
					// This controller is passed as the IADVLoader, so its onRemoteCallComplete
					// handles the result.
					advInterstitialView.setup(interstitialConnectionProperty, this);
				}
			}
		} catch(Throwable tr){
			LogHandler.log("RCSInterstitialController.setupADVInterstitial", 16,tr);
		}
	}
	
	private ConnectionProperties setInterstitialConnectionProperties(String advInterstitialURL){
		// All values are strings except the context and the view itself.
		ConnectionProperties interstitialConnectionProperty=new ConnectionProperties();
		interstitialConnectionProperty.addProperty("mainURL",advInterstitialURL);
		interstitialConnectionProperty.addProperty("fileName", "advInterstitial");
		interstitialConnectionProperty.addProperty("localFolder", "ADV/INTER");

		interstitialConnectionProperty.addProperty("timeout", "15");
		interstitialConnectionProperty.addProperty("context", advInterstitialView.getContext());
		interstitialConnectionProperty.addProperty("ADVView", advInterstitialView);
		
		return interstitialConnectionProperty;
	}

	@Override
	public void onRemoteCallComplete(ImageProperties imageProperties) {
		try{
			// For a valid image, the view is sized to its parent, centred and made touchable, and
			// the images in imageProperties are then released. Any other outcome marks the
			// interstitial unavailable.
			if (imageProperties!=null && imageProperties.getImageStatus()==ImageProperties.IMAGE_VALID ){
				if (advInterstitialView!=null){
					interstitialAvailable=true;
					setADVInterstitialImageSize();
					RelativeLayout.LayoutParams advInterstitialViewParam=(RelativeLayout.LayoutParams)advInterstitialView.getLayoutParams();
					advInterstitialViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
					advInterstitialView.setLayoutParams(advInterstitialViewParam);
					setViewTouchBehaviour();
					
					imageProperties.releaseImages();
				}
			}
			else{
				interstitialAvailable=false;
			}
		} catch(Throwable tr){
			interstitialAvailable=false;
			LogHandler.log("RCSInterstitialController.onRemoteCallComplete", 16,tr);
		}		

	}
	
	public void closeADVByDirection(boolean isRightDirection){
		// Set to -1 so the next counted swipe brings the action counter to 0, not 1.
		numSwipeAzione=-1;
		// Mapping: going back gives step 0 after a forward advert and step 1 after a backward one;
		// going forward gives step -1 after a forward advert and step 0 after a backward one.
		if (isRightDirection==false){ //manda indietro
			if (lastDirectionRight)
				closeADV(0,false);
			else
				closeADV(1,false);
		}
		else{
			if (lastDirectionRight)
				closeADV(-1,true);
			else
				closeADV(0,true);

		}
			
	}
	
	private void setViewTouchBehaviour(){

			View.OnTouchListener otListen = new View.OnTouchListener() {
				private float xDown = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// One listener serves both the container and the view. It stores the x of
					// ACTION_DOWN; on ACTION_UP a move of more than 10 pixels is a fling, and
					// anything smaller is a click.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						xDown = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// A right fling uses step -1 after a forward advert, else 0; a left fling
						// uses step 0 after a forward advert, else 1. The boolean selects the flip
						// direction.
						if (event.getX() - xDown > 10) {
							// fling right
							if (lastDirectionRight)
								closeADV(-1,false);
							else
								closeADV(0,false);
						}
						else
							if (xDown - event.getX() > 10) {
								// fling left
								if (lastDirectionRight)
									closeADV(0,true);
								else
									closeADV(1,true);
							}
							else{ //click
								// Only clickable images open their link.
								if (advInterstitialView.getImageProperties().isCliccabile()){
									openWebView();
								}
							}
					}
					// Every event is consumed, so touches are not passed on while the listener is
					// attached.
					return true;
				}
				
				private void openWebView(){
					try{							
						final Intent webPageIntent = new Intent();
						webPageIntent.setClass(RCSMainActivity.getActivity(),RCSWebView.class);
						webPageIntent.putExtra("openurl", advInterstitialView.getImageProperties().imageLink);
						webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						// The activity start is posted to the application handler instead of
						// running inside the touch callback.
						RCSApplication.getApplicationHandler().post(new Runnable(){
							public void run(){
								RCSMainActivity.getActivity().startActivity(webPageIntent);
							}
						});
					} catch(Throwable tr){
						LogHandler.log("RCSInterstitialController.setupADVInterstitial", 16,tr);
					}
					
				}
			};

			advInterstitialCont.setOnTouchListener(otListen);
			advInterstitialView.setOnTouchListener(otListen);


	}
	
	public void closeADV(final int step,final boolean isRight){
		final boolean advAnimation=isADVAnimated();
		// gallery is set only by showAdv, so a close requires an earlier showAdv call.
		final int currentPosition=gallery.getSelectedItemPosition();
		// The animated close reads the selected position again when the posted runnable runs; the
		// plain close uses the position captured here.
		if (advAnimation){
			ADVRunnable runnable=new ADVRunnable();
			runnable.setStep(step);
			runnable.setRight(isRight);
			RCSApplication.getApplicationHandler().post(runnable);
		}
		else
			{
			final int iPos=currentPosition, istep=step;
			RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					closeAdvNoAnimation(true, iPos+istep,null);
				}
			});		
		}

	}
	
	class ADVRunnable implements Runnable{

		private boolean isRight;
		private int step;

		public void setRight(boolean isRight){
			this.isRight=isRight;
		}
		
		public void setStep(int step){
			this.step=step;
		}
		
		@Override
		public void run() {
			// step is added to the gallery selection read at run time.
			closeAdvWithAnimation(isRight, gallery.getSelectedItemPosition()+step,null);
		}
		
	}


	private void setADVInterstitialImageSize() {
		// Uses the parent's size once it is laid out; with a zero size or no parent, ADVView's own
		// default sizing applies.
		View advViewParent=(View)advInterstitialView.getParent();
		if (advViewParent!=null){
			int pw=advViewParent.getWidth();
			int ph=advViewParent.getHeight();
			if (pw!=0 && ph!=0)
				advInterstitialView.setADVImageSize(pw,ph);
			else
				advInterstitialView.setADVImageSize();
		}
		else
			advInterstitialView.setADVImageSize();		
	}

	private void showAdvNoAnimation(boolean clockwise,final int nextPosition,Animation.AnimationListener animListener){

		// The banner is locked here and unlocked again by closeAdvNoAnimation.
		RCSBanner banner=RCSMainActivity.getActivity().getBanner();
		if (banner!=null)
			banner.closeandlockPiedone();
		
		advInterstitialView.setVisibility(View.VISIBLE);
		advInterstitialCont.setVisibility(View.VISIBLE);
		ManageOmnitour();
	}

	private void ManageOmnitour(){
		// Reported only when both a current issue and a current product exist; failures are logged
		// and do not stop the advert from showing.
		try{
			String sId=advInterstitialView.getImageProperties().imageName;
			if (RCSMainActivity.getActivity().getRCSController().getCurrentIssue()!=null)
			{
				String issueName=RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getIssueName();
				if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct()!=null)
				{
					String titleName=RCSMainActivity.getActivity().getRCSController().getCurrentProduct().getTitle();
					RCSOmnitour.AdInterstitial(sId,issueName,titleName);					
				}
			}
			
		}catch(Throwable th)
		{
			LogHandler.log("RCSInterstitialController.ManageOmnitour", 16,th);
		}
	}
	
	
	private void showAdvWithAnimation(boolean clockwise,final int nextPosition,Animation.AnimationListener animListener){

		advInterstitialCont.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		int dispHeight=Utilities.getDisplayHeight(RCSMainActivity.getActivity());
		int dispWidth=Utilities.getDisplayWidth(RCSMainActivity.getActivity());
		float centerX=dispWidth/2.0f;
		float centerY=dispHeight/2.0f;
		float fromDegrees;
		float toDegrees;
		float orientationPosition;
		int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;  
		// The x given to FlipAnimation is the right edge in portrait when not clockwise, the left
		// edge when clockwise, and the middle in landscape. Angles run from -90 or 90 down to 0
		// over 800 ms.
		if (orientation==Configuration.ORIENTATION_PORTRAIT){
			if (!clockwise){
				orientationPosition=dispWidth;
			}
			else
				orientationPosition=0;
		}
		else
			orientationPosition=dispWidth/2.0f;


		if (!clockwise){
			fromDegrees=-90;
			toDegrees=0;
		}
		else{
			fromDegrees=90;
			toDegrees=0;
		}

		FlipAnimation flip1 = new FlipAnimation(fromDegrees, toDegrees, orientationPosition, centerY);
		flip1.setDuration(800);
		flip1.setFillAfter(false);
		flip1.setInterpolator(new AccelerateInterpolator());
		flip1.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {				
				// The container becomes visible only when the animation starts.
				advInterstitialView.setVisibility(View.VISIBLE);
				advInterstitialCont.setVisibility(View.VISIBLE);
				
			}



			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				animation.cancel();
				advInterstitialCont.clearAnimation();
				advInterstitialCont.destroyDrawingCache();
				// The container is brought to the front first, so the arrows can then be placed
				// above it.
				advInterstitialCont.bringToFront();
				gallery.bringToFrontGalleryArrows();
			}
		});

		advInterstitialCont.startAnimation(flip1);

	}


	private void closeAdvWithAnimation(boolean clockwise,final int nextPosition,Animation.AnimationListener animListener){
		int dispHeight=Utilities.getDisplayHeight(RCSMainActivity.getActivity());
		int dispWidth=Utilities.getDisplayWidth(RCSMainActivity.getActivity());
		float centerX=dispWidth/2.0f;
		float centerY=dispHeight/2.0f;
		float fromDegrees;
		float toDegrees;
		float orientationPosition;
		int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;  
		if (orientation==Configuration.ORIENTATION_PORTRAIT){
			if (!clockwise){
				orientationPosition=dispWidth;
			}
			else
				orientationPosition=0;
		}
		else
			orientationPosition=dispWidth/2.0f;


		if (!clockwise){
			fromDegrees=-90;
			toDegrees=0;
		}
		else{
			fromDegrees=90;
			toDegrees=0;
		}

		FlipAnimation flip1 = new FlipAnimation(fromDegrees, toDegrees, orientationPosition, centerY);
		flip1.setDuration(800);
		flip1.setFillAfter(false);
		flip1.setInterpolator(new AccelerateInterpolator());
		flip1.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {				
				// The container hides as soon as closing starts; the flip then runs on the
				// selected gallery page instead.
				advInterstitialCont.setVisibility(View.GONE);

			}


			public void onAnimationRepeat(Animation animation) {
				
			}

			public void onAnimationEnd(Animation animation) {
				animation.cancel();
				gallery.getSelectedView().clearAnimation();
				gallery.getSelectedView().destroyDrawingCache();
				advInterstitialCont.destroyDrawingCache();
				// A new advert with a fresh random number is loaded only after the page animation
				// ends.
				reloadInterstitial(true);

			}
		});
		gallery.getSelectedView().startAnimation(flip1);		

		// The zoom reset runs right after the animation starts, not at its end.
		resetPagesAround(nextPosition);
	}
	
	private void resetPagesAround(int index){
		try{
			// With a radius of 6 and index 10 over 100 items, the bounds are 4 and 16. The loop
			// includes maxLimit, so items 4 to 16 get their zoom reset. When maxLimit is
			// clamped to the last item, that item is reset too.
			int ROUND_RADIUS=6;
			DocumentGallery dg = DocumentControllerMain.getDocumentGallery();
			DocumentImageAdapter da = (DocumentImageAdapter)dg.getAdapter();
			int minLimit = index-ROUND_RADIUS;
			int maxLimit = index+ROUND_RADIUS;
			int allItem = da.getCount();
			if(minLimit < 0)
				minLimit = 0;
			if(maxLimit > allItem-1)
				maxLimit = allItem-1;

			DocumentImageView div;
			for(int i=minLimit;i<=maxLimit;i++){
				if(da.getItem(i)!=null){
					RelativeLayout rl;
					// Adapter items are cast to RelativeLayout, and only their DocumentImageView
					// children are reset.
					rl = (RelativeLayout)da.getItem(i);
					for(int j=0;j<rl.getChildCount();j++){
						if(rl.getChildAt(j) instanceof DocumentImageView){
							div = (DocumentImageView)rl.getChildAt(j);
							if (div!=null){
								div.resetZoom(true);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void closeAdvNoAnimation(boolean clockwise,final int nextPosition,Animation.AnimationListener animListener){
		
		// Order: reset zoom, hide the container, move the gallery to the target item, reload a
		// fresh advert, then unlock the banner.
		resetPagesAround(nextPosition);
		advInterstitialCont.setVisibility(View.GONE);
		DocumentControllerMain.getDocumentGallery().setSelection(nextPosition);
		reloadInterstitial(true);
		RCSBanner banner=RCSMainActivity.getActivity().getBanner();
		if (banner!=null){
			banner.unlockPiedone();
		}
	}

	
	private void removeADVView() {
		
		if (advInterstitialView!=null){
			// The parent is captured before release so the view can still be detached afterwards.
			ViewGroup parent=(ViewGroup)advInterstitialView.getParent();
			releaseADVView(advInterstitialView);
			if (parent!=null)
				parent.removeView(advInterstitialView);
		}
	}
	
	private void releaseADVView(ADVView view) {
		if (view!=null)
			try {
				// Clears the drawable's callback and the view's image and caches; if any step
				// throws, release is called again.
				view.release();
				if (view.getDrawable()!=null)
					view.getDrawable().setCallback(null);
				view.setImageDrawable(null);
				view.getResources().flushLayoutCache();
				view.destroyDrawingCache();
			} catch (Throwable e) {
				if (view!=null)
					view.release();
			}
	}
	
}
