/*
 * Shows a FotoGallery view for a gallery URL passed in the launching intent. It switches the
 * gallery container between a centred fixed-size box and a fill-parent layout. onCreate stores the
 * static instance, reads the URL extra and inflates the layout. It then decodes the two
 * zoom-button bitmaps, applies fonts, picks the starting size from string resources and the
 * display size, wires the zoom and close buttons, and finally calls init on the gallery. Most
 * methods reach views through the static instance, so they need onCreate to have run first.
 * Closing hides the layout, closes the gallery, recycles the bitmaps and finishes the activity.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.rcs.viewer.R;

public class FotoGalleryActivity extends Activity {
	/**
	 * Extra key written by startFotoGalleryActivity and read back in onCreate.
	 */
	public static String KEY_URL = "galleryURL";
	/**
	 * Set only when landscape rotation switched the layout to full screen, so that portrait undoes
	 * that switch and nothing else.
	 */
	private boolean forcedFullScreen=false;
	private String fotoGalleryURL;
	
	private Typeface DESCRIPTION_FONT;
	private Typeface PAGE_FONT;
	private Typeface TITLE_FONT;
	
	/**
	 * Set in onCreate and used by the static getActivityContext, so static helpers such as
	 * isSmartPhone work only while an instance exists.
	 */
	private static FotoGalleryActivity instance;
	
	/**
	 * Size of the small-screen box in pixels. It comes from string resources and may be scaled
	 * down by checkFotoGallerySize; zero means the resource could not be parsed.
	 */
	private int galleryWidth;
	private int galleryHeight;

	private Bitmap zoomInImage;
	private Bitmap zoomOutImage;
	
	public static Activity getActivityContext() {
		return instance;
	}

	@Override
	protected void onResume(){
		super.onResume();
		RCSOmnitour.start(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    FotoGallery fotoGallery = (FotoGallery)getActivityContext().findViewById(R.id.fotogallery);
	    manageSmartPhoneConfigurationChanged(newConfig, fotoGallery);
	}

	@Override
	protected void onPause(){
		super.onPause();
		RCSOmnitour.stop();
		
		// Leaving the screen by any path other than finishing closes and finishes the gallery, so
		// it is not resumed later.
		if (getActivityContext()!=null){
			if (!getActivityContext().isFinishing()){
				closeFotoGallery();
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The reference is cleared only if it still points to this object, so destroying an older
		// instance does not wipe out a newer one set by a later onCreate.
		if (instance==this){
			instance=null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
	   
	    // Back and search are consumed, so the close button (or onPause) is the way out of the
	    // gallery.
	    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	
	public static boolean isSmartPhone(){
		String isSmartPhone=FotoGalleryActivity.getActivityContext().getString(R.string.isSmartPhone);
		// Accepts "true" or "yes" in any case; any other value counts as not a smartphone.
		return (isSmartPhone.compareToIgnoreCase("true")==0 || isSmartPhone.compareToIgnoreCase("yes")==0)? true: false;
	}
	
	private void loadGalleryFont(){
		TITLE_FONT=createCustomFont(R.string.fgTitleFontType);
		PAGE_FONT=createCustomFont(R.string.fgPageNumberFontType);
		DESCRIPTION_FONT=createCustomFont(R.string.fgDescriptionFontType);
	}
	
	/**
	 * Returns null on any failure, such as a missing resource or asset. setTextViewFont then falls
	 * back to the default typeface.
	 */
	private Typeface createCustomFont(int stringFontID) {
		Typeface font=null;
		try{
			String fontFilePath=this.getResources().getString(stringFontID);
			font=Typeface.createFromAsset(getAssets(),fontFilePath);
		}catch(Throwable e){
			LogHandler.log("FotoGalleryActivity-createCustomFont FONT",Log.INFO,e);
		}
		return font;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHandler.log("FotoGalleryActivity.onCreate",Log.INFO);
		super.onCreate(savedInstanceState);
		
		// Must come before the helpers below, because they look up views and resources through
		// getActivityContext.
		instance=this;
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fotoGalleryURL = extras.getString(KEY_URL);
		}
		
		setContentView(R.layout.fotogallery_view);
	
		// These bitmaps are swapped onto the zoom button by the full and small layout methods, and
		// are recycled in releaseImages.
		zoomInImage=BitmapFactory.decodeResource(getActivityContext().getResources(),R.drawable.zoominbutton);
		zoomOutImage=BitmapFactory.decodeResource(getActivityContext().getResources(),R.drawable.zoomoutbutton);
	
		loadGalleryFont();
		setFotogalleryFonts();
		checkFotoGallerySize();
		setZoomButton();
		setCloseButton();
	
		playFotoGallery(fotoGalleryURL,this);
		
	}
	
	private void setFotogalleryFonts(){
		setTextViewFont(R.id.imagegallery_title,TITLE_FONT,Typeface.DEFAULT,Typeface.BOLD);
		setTextViewFont(R.id.imagegallery_pages,PAGE_FONT,Typeface.DEFAULT,Typeface.BOLD);
		setTextViewFont(R.id.imagegallery_desc,DESCRIPTION_FONT,Typeface.DEFAULT,Typeface.NORMAL);
		if (isSmartPhone()==false){
			//Modifico     la descrizione
		    TextView textDes = (TextView)this.findViewById(R.id.imagegallery_desc);
		    // getTextSize returns pixels, so the new size is set with COMPLEX_UNIT_PX to avoid a
		    // second density scaling.
		    float defalutDescSize=textDes.getTextSize();
		    defalutDescSize+=4;//aumento la dimensione della font
		    textDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,defalutDescSize);
		}
	}
	
	private void setTextViewFont(int textViewID,Typeface customFont,Typeface defaultFont,int defaultStyle){
		try{
			TextView playzoom=(TextView)this.findViewById(textViewID);
			if (customFont!=null)
				playzoom.setTypeface(customFont);
			else
				playzoom.setTypeface(defaultFont,defaultStyle);
		}catch(Throwable e){
			LogHandler.log("FotoGalleryActivity-setTextViewFont",Log.INFO,e);
		}
	}
	
	private void checkFotoGallerySize(){
		galleryHeight=0;
		galleryWidth=0;
		   
		try{
			// If either value fails to parse, both may end up zero or only one set; the zero check
			// below then forces full screen.
			galleryHeight=Integer.parseInt(getString(R.string.maxGalleryHeightZommOut));  
			galleryWidth=Integer.parseInt(getString(R.string.maxGalleryWidthZommOut));  
		}catch (Throwable e) {
		    // do nothing, dimensions will keep their zero value
		}
		   
		ImageView zoomButton=(ImageView)this.findViewById(R.id.imagegallery_zoomButton);
		
		// Priority order: always-fullscreen hides the zoom button, start-fullscreen keeps it, and
		// otherwise the configured box is fitted to the display.
		if (FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("yes")==0 ||
				  FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("true")==0){
			zoomButton.setVisibility(View.INVISIBLE);
			fullScreenFotoGallery();
			
		}else{
			if (FotoGalleryActivity.getActivityContext().getString(R.string.fStarFullscreen).compareToIgnoreCase("yes")==0 ||
				FotoGalleryActivity.getActivityContext().getString(R.string.fStarFullscreen).compareToIgnoreCase("true")==0)	{
				  
				       
				zoomButton.setVisibility(View.VISIBLE);
				fullScreenFotoGallery();
				     
			}else{   
		
				if (galleryHeight!=0 && galleryWidth!=0){  
					if (Utilities.getDisplayHeight(this)>=galleryHeight && Utilities.getDisplayWidth(this)>=galleryWidth){
						smallScreenFotoGallery();
						zoomButton.setVisibility(View.VISIBLE);
					}else     
					if (Utilities.getDisplayHeight(this)<galleryHeight && Utilities.getDisplayWidth(this)>=galleryWidth){
						galleryWidth=(galleryWidth*Utilities.getDisplayHeight(this))/galleryHeight;
						galleryHeight=Utilities.getDisplayHeight(this);
						smallScreenFotoGallery();
						zoomButton.setVisibility(View.VISIBLE);
					}
					else    
					if (Utilities.getDisplayHeight(this)>=galleryHeight && Utilities.getDisplayWidth(this)<galleryWidth){
						galleryHeight=(galleryHeight*Utilities.getDisplayWidth(this))/galleryWidth;
						galleryWidth=Utilities.getDisplayWidth(this);
						smallScreenFotoGallery();
						zoomButton.setVisibility(View.VISIBLE);
					}else{       
						zoomButton.setVisibility(View.INVISIBLE);
						fullScreenFotoGallery();
					}           
				}else{
					zoomButton.setVisibility(View.INVISIBLE);
					fullScreenFotoGallery();
				}
			}       
		}
	}
	
	/**
	 * Nulls the fields after recycling, so a repeat call does nothing, and later layout switches
	 * set a null bitmap on the button.
	 */
	private void releaseImages(){
		if (zoomInImage!=null && !zoomInImage.isRecycled()) {
			zoomInImage.recycle();
		}
		zoomInImage=null;
		if (zoomOutImage!=null && !zoomOutImage.isRecycled()) {
			zoomOutImage.recycle();
		}
		zoomOutImage=null;
	}
	
	private void setCloseButton() {
		  ImageView closeButton=(ImageView)this.findViewById(R.id.imagegallery_squareButton);
		  if (closeButton!=null){
			  closeButton.setAlpha(255);
		      
			  closeButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	closeFotoGallery();
					}
					});
				}
			}
	
	private void setZoomButton() {
		ImageView zoomButton = (ImageView)this.findViewById(R.id.imagegallery_zoomButton);
        
		if (zoomButton != null) {
			if (FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("yes")==0 ||
				FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("true")==0){
				zoomButton.setVisibility(View.INVISIBLE);
			}else{
				zoomButton.setAlpha(255);
				zoomButton.setVisibility(View.VISIBLE);
				
				zoomButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Toggles both the gallery's own full-screen flag and the container
						// layout, so the two stay in step for the next click.
						FotoGallery fotoGalleryview = (FotoGallery)getActivityContext().findViewById(R.id.fotogallery);
						if (fotoGalleryview.isFullScreen()==false){
							fotoGalleryview.setFullScreen(true);
							fullScreenFotoGallery();
						}else {
							fotoGalleryview.setFullScreen(false);
							smallScreenFotoGallery();
						}
					}
				});
			}
		}
	}
	
	
	private void playFotoGallery(String url,FotoGalleryActivity galleryActivity) {
	    try {
	      LogHandler.log("FotoGalleryActivity.playFotoGallery url: "+url,Log.INFO);
	      
	      FotoGallery galleryView  = (FotoGallery)getActivityContext().findViewById(R.id.fotogallery);
	      ImageView   zoomButton   = (ImageView)getActivityContext().findViewById(R.id.imagegallery_zoomButton);
	      // The button starts with the zoom-in image here, even if checkFotoGallerySize already
	      // applied the full-screen layout.
	      zoomButton.setImageBitmap(zoomInImage);
	      galleryView.init(url,galleryActivity);
	    }
	    catch (Throwable t) {
	      LogHandler.log("FotoGalleryActivity.playFotoGallery",Log.INFO,t);
	    }
	  }

	/**
	 * Hides the layout before closing the gallery and releasing the bitmaps, so the recycled zoom
	 * bitmaps are no longer shown. Any exception stops the remaining steps and is only logged.
	 */
	private void closeFotoGallery() {
		try {
			
			LogHandler.log("FotoGalleryActivity.closeFotoGallery",Log.INFO);
			
			RelativeLayout galleryLayout=(RelativeLayout)getActivityContext().findViewById(R.id.imagegallery_relative);
			galleryLayout.setVisibility(View.INVISIBLE);
	
			FotoGallery galleryView   = (FotoGallery)getActivityContext().findViewById(R.id.fotogallery);
			galleryView.close();
			
			releaseImages();
			
			getActivityContext().finish();
			
			System.gc();
			Thread.yield();
		}
		catch (Throwable t) {
			LogHandler.log("FotoGalleryActivity.closeFotoGallery",Log.INFO,t);
		}
	 }

	
	private void manageSmartPhoneConfigurationChanged(Configuration newConfig,FotoGallery fotoGallery){
		// Runs only on smartphones when full screen is not fixed by configuration.
		if (FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("yes")!=0 &&
			FotoGalleryActivity.getActivityContext().getString(R.string.fAlwaysFullscreen).compareToIgnoreCase("true")!=0 &&
			isSmartPhone()){

	 	    switch(newConfig.orientation){
		    case Configuration.ORIENTATION_LANDSCAPE:
					 
				// Only the layout changes here; the gallery's own full-screen flag is left as it
				// was, and forcedFullScreen records the switch instead.
				if (fotoGallery.isFullScreen()!=true){
					fullScreenFotoGallery();
					forcedFullScreen=true;
				}
						     
				//Rendo invisibile il pulsante di full screen
				ImageView zoomButton = (ImageView) getActivityContext().findViewById(R.id.imagegallery_zoomButton); 
				zoomButton.setVisibility(View.INVISIBLE);
				break;
		    case Configuration.ORIENTATION_PORTRAIT:
				 
				// A full screen the user chose with the zoom button stays in place on return to
				// portrait; only a forced one is undone.
				if (forcedFullScreen==true){
					smallScreenFotoGallery();
					forcedFullScreen=false;
				}
				 
				//Rendo visibile il pulsante di full screen
				zoomButton = (ImageView) getActivityContext().findViewById(R.id.imagegallery_zoomButton); 
				zoomButton.setVisibility(View.VISIBLE);
			}
		}
					    
	}
	
	/**
	 * The layout fills the parent, the background image is hidden, and the zoom button shows the
	 * zoom-out image.
	 */
	public void fullScreenFotoGallery() {
		try{
			LogHandler.log("FotoGalleryActivity.fullScreenFotoGallery",Log.INFO);
			ImageView fgbackgournd=(ImageView)getActivityContext().findViewById(R.id.imagegallery_bg);
			fgbackgournd.setVisibility(View.INVISIBLE);

			ImageView zoomButton = (ImageView)getActivityContext().findViewById(R.id.imagegallery_zoomButton);
			zoomButton.setImageBitmap(zoomOutImage);

			RelativeLayout galleryLayout = (RelativeLayout)getActivityContext().findViewById(R.id.imagegallery_relative);
			
			RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);

			galleryLayout.setLayoutParams(layoutParams);
			galleryLayout.setBackgroundColor(this.getResources().getColor(R.color.fgZoomInBackground));
		
		}catch(Throwable t){
			LogHandler.log("FotoGalleryActivity.fullScreenFotoGallery",Log.INFO,t);
		}
	}
	
	public void smallScreenFotoGallery() {
		try{
			LogHandler.log("FotoGalleryActivity.smallScreenFotoGallery",Log.INFO);
			
			ImageView fgbackgournd=(ImageView)getActivityContext().findViewById(R.id.imagegallery_bg);
			fgbackgournd.setVisibility(View.VISIBLE);
			
			ImageView zoomButton = (ImageView)getActivityContext().findViewById(R.id.imagegallery_zoomButton);
			zoomButton.setImageBitmap(zoomInImage);
		   
			RelativeLayout galleryLayout = (RelativeLayout)getActivityContext().findViewById(R.id.imagegallery_relative);
			// Uses the size worked out in checkFotoGallerySize, centred in the parent; if that
			// size is zero, the box has no area.
			RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(galleryWidth,galleryHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			galleryLayout.setLayoutParams(layoutParams);
			galleryLayout.setBackgroundColor(this.getResources().getColor(R.color.fgZoomOutBackground));
		
		}catch(Throwable t){
			LogHandler.log("FotoGalleryActivity.smallScreenFotoGallery",Log.INFO,t);
		}
	}
	
	/**
	 * With no network, only an alert is shown and no activity is started.
	 */
	public static void startFotoGalleryActivity(String URL,Activity mainActivity){
	
		if (NetworkUtilities.isOnline(mainActivity)==false){
			CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoNetworkTitle(mainActivity),
			DocumentControllerMain.getAppMessage().getNoNetworkMessage(mainActivity),mainActivity);
		}else{
	        
			Intent itemintent=new Intent();
	        
			try { 
				Bundle bundle=new Bundle();
				// The URL goes in under KEY_URL, which is where onCreate looks for it.
				bundle.putString(KEY_URL,URL);
				itemintent.putExtras(bundle);
				itemintent.setClass(mainActivity, FotoGalleryActivity.class);
			
			} catch (Throwable t) { 
				LogHandler.log("FotoGalleryActivity.startVideoActivity",Log.INFO,t);
			}
	                               
			itemintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Non ricrea l'attività se questa è ancora in viene già inserita e attiva
			// NEW_TASK lets the start go ahead regardless of the caller's task state.
			itemintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			mainActivity.startActivity(itemintent);
		}
	}
	
}
