/*
 * Shows a downloaded ad banner (advBannerView) at the top of the main activity's
 * bannerADVContainer, with two hidden ImageButton footers beneath it. Construction or reload reads
 * the adv flag, creates the banner view and, when ads are enabled and a "piedone" path exists,
 * asks ADVView.setup to fetch it with this object as the IADVLoader. onRemoteCallComplete then
 * lays out the banner, adds both footers and wires their click actions. Tapping the banner opens
 * the footer that matches the current orientation, and a delayed runnable closes it unless
 * randomMomentADV has changed since it was posted. Release methods recycle footer bitmaps, and
 * resetPiedone detaches every view.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.ImageUtilities;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

public class RCSBanner implements IADVLoader{

	/**
	 * Optional link to the home screen, read only in onRemoteCallComplete; while it is unset or
	 * its activity has been collected, the home screen gets no setupADV call.
	 */
	public WeakReference<RCSHomeActivity> homeActivity;
	private WeakReference<RCSMainActivity> clientActivity;	
	/**
	 * Static, so every RCSBanner shares the value last computed by checkADVStatus.
	 */
	private static boolean isADVEnabled= false;
	private ADVView advBannerView=null;
	private ImageButton piedonePor=null;
	private ImageButton piedoneLan=null;
	/**
	 * Token for the timed close. Each open and each close draws a new random value, so a
	 * ClosePiedoneAfterTime holding an older value finds no match and does nothing.
	 */
	private int randomMomentADV;
	
	
	public RCSBanner(RCSMainActivity clientActivity) {
		this.clientActivity = new WeakReference<RCSMainActivity>(clientActivity);
		init();		
	}
	
	/**
	 * Order matters: checkADVStatus sets the flag that setupADVBanner tests, and setADVBanner must
	 * create advBannerView before setupADVBanner hands it to the download properties.
	 */
	private void init() {
		checkADVStatus();		
		setADVBanner();
        setupADVBanner(RCSMainActivity.getRandomADVNumber());			
	}

	/**
	 * Runs the whole init sequence again, replacing advBannerView with a new hidden view and
	 * requesting the banner with a fresh random number.
	 */
	public void reload() {
		init();
	}

	private void checkADVStatus() {		
		String advEnable = this.clientActivity.get().getString(R.string.adv);
		// Case-insensitive match, so "TRUE" or "Yes" enable ads and any other text, including an
		// empty string, disables them.
		if(advEnable.compareToIgnoreCase("true")!=0 && advEnable.compareToIgnoreCase("yes")!=0)
			isADVEnabled=false;
		else
			isADVEnabled=true;		
	}
	
	
	
	private void setADVBanner(){
		try{
			
			advBannerView = new ADVView(this.clientActivity.get());  
			// Id 1 is the anchor the footers use in their RelativeLayout.BELOW rule, so it must
			// stay unique within the container.
			advBannerView.setId(1);
			advBannerView.setVisibility(View.GONE);
			LogHandler.log("RCSBanner.setADVSplash", 16);
		}catch(Throwable tr){
			LogHandler.log("RCSBanner.setADVSplash", 16, tr);
		}
		
	}
	
	 /**
	  * Looks up advType in the MobilePayClient's nested ADV map and returns its "path" entry. Null
	  * settings yield null directly. A type missing from the map makes the second get throw, and
	  * the catch logs it and returns null as well.
	  */
	 private String getADVPath(String advType){
	 	String path=null;
	 	
	 	try{
	 		MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();		 		 	
		 	HashMap<String, HashMap<String,String>> advSettings = mobilePayClient.getADV();
		 	if(advSettings == null)
		 		path=null;
		 	else{
		 	HashMap<String,String> currentAdvSettings = advSettings.get(advType);
		 	path = currentAdvSettings.get("path");
		 	}
	 	}catch(Throwable tr){
	 		LogHandler.log("SplashScreen.getADVPath", 16, tr);
	 	}
	 	
	 	return path;
	 	
	 }
	 
	 private void setupADVBanner(String randomNumber){
	 	
	 	try{
	 		if(isADVEnabled){
	 
	 	        String advBannerURL = getADVPath("piedone");	 
	 	        if(advBannerURL==null)
	 	        	return;
	 	        
	 	        // Substitutes the caller's value for the placeholder, so a path such as
	 	        // "x@RANDOMNUMBER" with "42" becomes "x42".
	 	        advBannerURL = advBannerURL.replace("@RANDOMNUMBER", randomNumber);
	    		// The property bag tells ADVView where to download from, under which file name and
	    		// local folder to store the result, and which context and view to use.
	    		ConnectionProperties articleConnectionProperty = new ConnectionProperties();
	    		articleConnectionProperty.addProperty("mainURL", advBannerURL);
	    		articleConnectionProperty.addProperty("fileName", "advBanner");
	    		articleConnectionProperty.addProperty("localFolder", "ADV/BANNER");
	    		articleConnectionProperty.addProperty("timeout","15");
	    		articleConnectionProperty.addProperty("context", this.clientActivity.get());
	    		articleConnectionProperty.addProperty("ADVView",advBannerView);
	    			    			    		
	    		advBannerView.setCookiesContext(this.clientActivity.get());
	    		LogHandler.log("RCSBanner.setupADVArticle", 16);
	    		// This object is passed as the loader, so the result arrives through
	    		// onRemoteCallComplete.
	    		advBannerView.setup(articleConnectionProperty, this);	    			    		
	    		
	 		}
	 	}catch(Throwable tr){
	 		LogHandler.log("RCSBanner.setupADVArticle", 16, tr);
	 	}
	 	
	 }
	 
	 
	 /**
	  * Makes the banner unclickable and closes whichever footer is showing. Each close draws a new
	  * token, so a pending timed close will not fire afterwards.
	  */
	 public void closeandlockPiedone(){	 
	 	try{
	 		
	 		if(advBannerView!=null)
	 			advBannerView.setClickable(false);
	 	
			if(piedonePor!=null && piedonePor.getVisibility() == View.VISIBLE){
				randomMomentADV = new Random().nextInt(1000000000);
				releasePiedonePor();
			}
      
	        if(piedoneLan!=null && piedoneLan.getVisibility() == View.VISIBLE){
	        	randomMomentADV = new Random().nextInt(1000000000);
	        	releasePiedoneLan();
	        }
			 
			 
	 	}catch(Exception ex){
	 		LogHandler.log("RCSBanner.closeandlockPiedone", 16, ex);
	 	}
	 	
	 }
	 
	 
	 /**
	  * Raises the container and the banner above their siblings and makes the banner clickable
	  * again. A footer closed by closeandlockPiedone is not reopened here.
	  */
	 public void unlockPiedone(){
	 	try{
	 		RelativeLayout ADVContainer = (RelativeLayout) this.clientActivity.get().findViewById(R.id.bannerADVContainer);	
	 		if(ADVContainer!=null)
	 			ADVContainer.bringToFront();
	 		if(advBannerView!=null){
	 			advBannerView.bringToFront();
	 			advBannerView.setClickable(true);
	 		}
	 			
	 		
	 	}catch(Exception ex){
	 		LogHandler.log("RCSBanner.unlockPiedone", 16, ex);
	 	}
	 }
	 
		/**
		 * Keeps an open footer open across a rotation by showing the footer for the new
		 * orientation and releasing the other one. For example, with piedonePor open at token X,
		 * turning to landscape sizes and shows piedoneLan and hides piedonePor without touching
		 * the token. The runnable already posted with X still matches, so it later closes
		 * piedoneLan.
		 */
		public void updateADVPosition(Configuration newConfig) {

			try {
			
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Both footers exist only after onRemoteCallComplete has run, so before that
					// this method does nothing.
					if (piedonePor != null && piedonePor.getVisibility()==View.VISIBLE && piedoneLan!=null) {
						setPiedoneLanSize();
						piedoneLan.setVisibility(View.VISIBLE);
						releasePiedonePor();

						showADVCloseBtn();

					}
				} else {
					if (piedoneLan != null && piedoneLan.getVisibility() == View.VISIBLE && piedonePor!=null) {
						setPiedonePorSize();
						piedonePor.setVisibility(View.VISIBLE);
						releasePiedoneLan();
					    
						showADVCloseBtn();
					}
				}

			} catch (Throwable tr) {
				LogHandler.log("RCSBanner.updateADVPosition", 16, tr);
			}
		}
		 

	 @Override
	 public void onRemoteCallComplete(ImageProperties imageProperties)
	 {
		 // Anything but a valid image leaves the banner GONE and creates no footers.
		 if(imageProperties!=null && imageProperties.getImageStatus()==ImageProperties.IMAGE_VALID){

			 RelativeLayout ADVContainer = (RelativeLayout) this.clientActivity.get().findViewById(R.id.bannerADVContainer);
			 if(ADVContainer!=null)
		        {		        	
		        	ADVContainer.addView(advBannerView);		        	
		        	// After addView the container has given the banner RelativeLayout params,
		        	// which makes this cast hold. The value -1 is RelativeLayout.TRUE, so both
		        	// rules pin the banner to the container's top-left corner.
		        	RelativeLayout.LayoutParams advBannerViewParams = ( RelativeLayout.LayoutParams ) advBannerView.getLayoutParams();
		        	advBannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		        	advBannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		        	advBannerView.setLayoutParams(advBannerViewParams);
		        }
			 
		        advBannerView.setADVImageSize(imageProperties.getWidthManiglia(),imageProperties.getHeightManiglia(),1);
		        // Passes the layout width and height as they stand after setADVImageSize, so these
		        // two calls must stay in this order.
		        advBannerView.setADVImageBitmap(1,advBannerView.getLayoutParams().width,advBannerView.getLayoutParams().height);
		        advBannerView.setVisibility(View.VISIBLE);
	
		        setManigliaAction();
		        
		        piedonePor = new ImageButton(this.clientActivity.get());
		        // Ids 2 and 3 let setADVCloseBtn align the close button to a footer. The 0xAA
		        // alpha byte gives a partly transparent black background.
		        piedonePor.setId(2);
		        piedonePor.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		        piedonePor.setBackgroundColor(0xAA000000);
		        
		        // Footers start GONE and without an image; their bitmaps are decoded only when
		        // they are first opened.
		        setPiedone(piedonePor, imageProperties, ADVContainer);
		        
			    piedoneLan = new ImageButton(this.clientActivity.get());
		        piedoneLan.setId(3);
		        piedoneLan.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		        piedoneLan.setBackgroundColor(0xAA000000);
		        
		        setPiedone(piedoneLan, imageProperties, ADVContainer);
		        
		        // Links come from the banner view's own ImageProperties, not from the callback
		        // argument.
		        setPiedoneAction(piedoneLan, advBannerView.getImageProperties().imageLinkPiedoneLan);
		        setPiedoneAction(piedonePor, advBannerView.getImageProperties().imageLinkPiedonePor);
		        
		        // An automatic opening also schedules the timed close through closePiedone.
		        if(imageProperties.isAperturaAutomatica()){
		        	openClosePiedone();
		        }
		        
		        RCSHomeActivity home = homeActivity!=null ? homeActivity.get() : null;
		        if(home!=null)
		        	home.setupADV(imageProperties);
		        
		 }

	 }
	 
	 
	 /**
	  * Null while advBannerView does not exist (resetPiedone sets it to null) or has no valid ad.
	  */
	 public ImageProperties getImageProperties()
	 {
		 return advBannerView == null ? null : advBannerView.getImageProperties();
	 }
	 
	 /**
	  * The close button gets the same toggle as the banner. It is visible only while a footer is
	  * open, so a tap closes that footer and draws a new token.
	  */
	 private void setPiedoneCloseBtnAction(final ImageButton closeBtn)
	 {    

		     closeBtn.setOnClickListener(new View.OnClickListener() {    	 
	             
	            @Override
	            public void onClick(View v) {
	            	try{	            	
	            	openClosePiedone();
	            	
	            	}catch(Throwable tr){
	            		LogHandler.log("RCSBanner.advBannerView.onClick err", 16, tr);
	            	}
	            	
	            } });

	 }
	 
	 
	 /**
	  * A footer tap opens RCSWebView with the link in the "openurl" extra. The start is posted to
	  * the application handler and runs from RCSMainActivity.getActivity(), not from
	  * clientActivity.
	  */
	 private void setPiedoneAction(ImageButton piedone,final String link){    	
		
		piedone.setClickable(true);   

		piedone.setOnClickListener(new View.OnClickListener()
		 {
						@Override
						public void onClick(View v) {
							try{
								final Intent webPageIntent= new Intent();
								webPageIntent.setClass(clientActivity.get(), RCSWebView.class);				
								webPageIntent.putExtra("openurl",link);
								webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								RCSApplication.getApplicationHandler().post(new Runnable() {									
									@Override
									public void run() {
										RCSMainActivity.getActivity().startActivity(webPageIntent);
									}
								});
					 
								 
							}catch(Throwable tr){
								LogHandler.log("RCSBanner.setPiedoneAction", 16, tr);
							}
						}
		 					   });
		 
	 }
	 
	 /**
	  * With a null container the button is never attached, but it still exists, so visibility
	  * changes made on it later have no effect on screen.
	  */
	 private void setPiedone(ImageButton piedone,ImageProperties imageProperties, RelativeLayout ADVContainer){
            
            
		 	try{
		 		piedone.setVisibility(View.GONE);
		 		if(ADVContainer!=null)
		 			ADVContainer.addView(piedone);
		 	}catch(Throwable tr){
		 		LogHandler.log("RCSBanner.setPiedone", 16, tr);
		 	}
		 	
	 }
	 
	 private void setManigliaAction(){
	 	 // tapping the handle opens or closes the footer
          advBannerView.setOnClickListener(new View.OnClickListener() {    	 
              
            @Override
            public void onClick(View v) {
            	try{	            	
            	openClosePiedone();	            	

            	}catch(Throwable tr){
            		LogHandler.log("RCSBanner.advBannerView.onClick err", 16, tr);
            	}
            	
            } });
         
	 }
	 
	 
	 /**
	  * Chooses piedoneLan when the orientation is landscape and piedonePor for any other value. A
	  * visible footer is closed with a new token. A hidden one is sized, shown with the close
	  * button, and given a timed close. A footer that is still null makes the call do nothing.
	  */
	 private void openClosePiedone(){
	 	try{
			
			
		 	    if (clientActivity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		 	    	 if(piedoneLan!=null)
		 	    	 {
		 	    		 if(piedoneLan.getVisibility()==View.VISIBLE){
				 	    		randomMomentADV = new Random().nextInt(1000000000);
				 	    		releasePiedoneLan();     	    		 
		 	    		 }else{      	            			
				 	            setPiedoneLanSize();
				 	            piedoneLan.setVisibility(View.VISIBLE);

				 	            showADVCloseBtn();
				 	            closePiedone();     	            		 
				 	    		}
				 	    
		 	    	 }
		 	    	 						
		 	        }else{
		 	        	 if(piedonePor!=null)
		 	        	 {
		 	        		 if(piedonePor.getVisibility()==View.VISIBLE){
			 	    				randomMomentADV = new Random().nextInt(1000000000);
			 	        			releasePiedonePor();    	        				 
		 	        		 }else{      	            			
		 			  	            setPiedonePorSize();
		 			 	            piedonePor.setVisibility(View.VISIBLE);

		 			 	            showADVCloseBtn();
		 			 	            closePiedone();     	            		 
		 			 	    }     	        		 	       	 
	 			 	    
		 	        	}
		 	        }
        	
	 	}catch(Throwable tr){
 		LogHandler.log("RCSBanner.openClosePiedone", 16, tr);
	 }
	 }
	 
	 /**
	  * Sets the large close image each time it is shown, because the button comes from the
	  * activity layout.
	  */
	 private void showADVCloseBtn(){
         ImageButton closeBtn = (ImageButton) clientActivity.get().findViewById(R.id.closeADVbtn);
 	     if(closeBtn!=null){
 	    	    closeBtn.setImageResource(R.drawable.btnadvclosebigfoot);
 	        	closeBtn.setVisibility(View.VISIBLE);        	
 	     }
 	}
	 
	 private void hideADVCloseBtn(){
         ImageButton closeBtn = (ImageButton) clientActivity.get().findViewById(R.id.closeADVbtn);
 	     if(closeBtn!=null){
 	        	closeBtn.setVisibility(View.GONE);        	
 	     }
 	}
	 
	 /**
	  * Hides the footer and the close button, then recycles and nulls the footer bitmap. Clearing
	  * the drawable in releaseADVView makes the next setPiedonePorSize find no drawable and decode
	  * the image again.
	  */
	 private void releasePiedonePor()
	 {
		 piedonePor.setVisibility(View.GONE);        	   	  		        		  
	     hideADVCloseBtn();
	     
	     ImageProperties imageProperties = advBannerView.getImageProperties();
	     if(imageProperties!=null && imageProperties.imageBitmapPiedonePor!=null){
      	     imageProperties.imageBitmapPiedonePor.recycle();
             imageProperties.imageBitmapPiedonePor=null;
	     }
      	    
     	releaseADVView( piedonePor);
	 }
	
	/**
	 * Detaches the drawable callback, clears the image and drops cached layout and drawing data.
	 * Any error is swallowed, so a release always finishes quietly.
	 */
	private void releaseADVView(ImageButton view){
		
		if(view!=null){
			try{
				
				if(view.getDrawable()!=null)
					view.getDrawable().setCallback(null);

			view.setImageDrawable(null);
			view.getResources().flushLayoutCache();
			view.destroyDrawingCache();
			
			}catch(Throwable e){

			}

	     }
	}

	 /**
	  * Landscape counterpart of releasePiedonePor, with the same steps on the Lan bitmap.
	  */
	 private void releasePiedoneLan()
	 {		        
     	piedoneLan.setVisibility(View.GONE);        	        	   	  		        		  
      	hideADVCloseBtn();
     	
     	ImageProperties imageProperties = advBannerView.getImageProperties();
     	if(imageProperties!=null && imageProperties.imageBitmapPiedoneLan!=null){              	      	     	  		        		  
     		imageProperties.imageBitmapPiedoneLan.recycle();
  	        	imageProperties.imageBitmapPiedoneLan=null;              		  		        		  
     	}
      	     		
      	releaseADVView(piedoneLan);          	 
	 }
	 
	 
	 /**
	  * Runs only when the footer holds no bitmap, either no drawable at all or a BitmapDrawable
	  * with a null bitmap, so an already loaded footer is not decoded twice. It decodes the
	  * original file and narrows it to the display width, keeping the aspect ratio. The footer
	  * then spans the full width at the computed height.
	  */
	 private void setPiedonePorSize()
	 {		        
		 try{
			 
	        	if(piedonePor.getDrawable()==null || (piedonePor.getDrawable()!=null && (piedonePor.getDrawable() instanceof BitmapDrawable) && ((BitmapDrawable) piedonePor.getDrawable()).getBitmap()==null) )
	        	{
			 
		        	ImageProperties imageProperties = advBannerView.getImageProperties();
		            		
		 		    int displayWidth = Utilities.getDisplayWidth(clientActivity.get());
		 		    int widthImage = imageProperties.getWidthPiedonePor();
		 		    int heightImage = imageProperties.getHeightPiedonePor();
		 		    
		 		    Bitmap imageBitmapPiedonePor = ImageUtilities.bitmapFromFile(imageProperties.originalBitmapPiedonePor, false);
		 		    
		 		   if (widthImage > displayWidth) {
		 		     
		 		       // Multiplying before dividing keeps precision under integer division. For
		 		       // example, an 1080x300 image on a 720-pixel display becomes 720x200, since
		 		       // 300*720/1080 = 200.
		 		       heightImage = (heightImage * displayWidth) / widthImage;
		 		       widthImage = displayWidth;
		 		         
		 		         if(imageProperties.imageBitmapPiedonePor!=null){

		 		        	imageProperties.imageBitmapPiedonePor.recycle();
		 		        	imageProperties.imageBitmapPiedonePor=null;
		 		         }
		 		        
		 		         imageProperties.imageBitmapPiedonePor = Bitmap.createScaledBitmap(imageBitmapPiedonePor, widthImage, heightImage, true);		
		 		         // createScaledBitmap produced a separate bitmap here, so the full-size
		 		         // decode is recycled. In the else branch the decoded bitmap is kept
		 		         // directly.
		 		         imageBitmapPiedonePor.recycle();

		 		        }else{
		 		        
		 		         imageProperties.imageBitmapPiedonePor=imageBitmapPiedonePor;
		 		        }
		        
		 			piedonePor.setImageBitmap(imageProperties.imageBitmapPiedonePor);  
		 			piedonePor.setScaleType(ImageView.ScaleType.FIT_START);
		 			RelativeLayout.LayoutParams piedonePorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, heightImage);            
		 		    piedonePorParams.addRule(RelativeLayout.BELOW, advBannerView.getId());
		 		    // The -1 top margin pulls the footer up by one pixel so it overlaps the
		 		    // banner's bottom edge.
		 		    piedonePorParams.setMargins(0, -1, 0, 0);
		 		    piedonePor.setPadding(0, 0, 0, 0);
		 			piedonePor.setLayoutParams(piedonePorParams);
		 			
		 			setADVCloseBtn(piedonePor);
	 			
	        	}	    
		        
		 }catch(Throwable tr){
			 LogHandler.log("RCSBanner.setPiedonePorSize", 16, tr);
		 }	    

	 }
	 
	 /**
	  * Pins the close button to the top-right corner of the given footer by its id. The width and
	  * height from the current size are replaced with WRAP_CONTENT. The button is raised above the
	  * footer and its toggle listener is attached again.
	  */
	 private void setADVCloseBtn(ImageButton piedone){
	     	
	     	ImageButton closeBtn = (ImageButton) clientActivity.get().findViewById(R.id.closeADVbtn);
	  	    if(closeBtn!=null){     
	  	                   
	  		          RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(closeBtn.getWidth(),closeBtn.getHeight());
	  		          closeBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, piedone.getId());
	  		          closeBtnParams.addRule(RelativeLayout.ALIGN_TOP, piedone.getId());
	  		          closeBtnParams.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
	  		          closeBtnParams.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
	  		          closeBtnParams.setMargins(0, -1, 0, 0);            	  		          
	  		          closeBtn.setPadding(0, 0, 0, 0);            	  		          
	  		          closeBtn.setLayoutParams(closeBtnParams);            	  		          
	  		          closeBtn.bringToFront();
	  		          
	  		          setPiedoneCloseBtnAction(closeBtn);
	  	    }
	     	
	 }
	 
	 /**
	  * Same steps as setPiedonePorSize, using the Lan sizes, original file and bitmap field.
	  */
	 private void setPiedoneLanSize()
	 {

		 try{
	     		
	            if(piedoneLan.getDrawable()==null || (piedoneLan.getDrawable()!=null && (piedoneLan.getDrawable() instanceof BitmapDrawable) && ((BitmapDrawable) piedoneLan.getDrawable()).getBitmap()==null) )
	            {
	            
		        	ImageProperties imageProperties = advBannerView.getImageProperties();
		               		
		 		    int displayWidth = Utilities.getDisplayWidth(clientActivity.get());
		 		    int widthImage = imageProperties.getWidthPiedoneLan();
		 		    int heightImage = imageProperties.getHeightPiedoneLan();
		 		       		     
		 		    Bitmap imageBitmapPiedoneLan = ImageUtilities.bitmapFromFile(imageProperties.originalBitmapPiedoneLan, false);
		  		    
		 		   if (widthImage > displayWidth) {
		 		     
		 		       heightImage = (heightImage * displayWidth) / widthImage;
		 		       widthImage = displayWidth;
		 		         
		 		         if(imageProperties.imageBitmapPiedoneLan!=null){
  
		 		        	imageProperties.imageBitmapPiedoneLan.recycle();
		 		        	imageProperties.imageBitmapPiedoneLan=null;
		 		         }
		 		        
		 		         imageProperties.imageBitmapPiedoneLan = Bitmap.createScaledBitmap(imageBitmapPiedoneLan, widthImage, heightImage, true);		
		 		         imageBitmapPiedoneLan.recycle();
  
		 		        }else{
		 		        
		 		         imageProperties.imageBitmapPiedoneLan=imageBitmapPiedoneLan;
		 		        }  
		 		   
		 			piedoneLan.setImageBitmap(imageProperties.imageBitmapPiedoneLan);	 
		 			piedoneLan.setScaleType(ImageView.ScaleType.FIT_START);
		 			RelativeLayout.LayoutParams piedoneLanParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, heightImage);            
		 			piedoneLanParams.addRule(RelativeLayout.BELOW, advBannerView.getId());
		 			piedoneLanParams.setMargins(0, -1, 0, 0);     		
		 			piedoneLan.setPadding(0, 0, 0, 0);
		 			piedoneLan.setLayoutParams(piedoneLanParams);
		 			

		 			setADVCloseBtn(piedoneLan);       	            	
		 		   
		            }
	            
		 }catch(Throwable tr){
				LogHandler.log("RCSBanner.advBannerView.setPiedoneLanSize", 16, tr);
		 }	

	 }
	 
	 
	 // Closes the open footer unless it was toggled again after this runnable was scheduled
	 private class ClosePiedoneAfterTime implements Runnable {
	        /**
	         * Snapshot of randomMomentADV taken when the runnable is posted.
	         */
	        public int randomTimeMoment;
			@Override
	        public void run() {        	

	            try{
	            	// A toggle, lock or reopen after posting changes randomMomentADV, so this
	            	// stale runnable skips the close.
	            	if(randomTimeMoment==randomMomentADV)
	        		{    
	            	    if(piedoneLan!=null && piedoneLan.getVisibility()==View.VISIBLE){
	                	 releasePiedoneLan();  	                    	      	    	  
	            	    }
	            	    if(piedonePor!=null && piedonePor.getVisibility()==View.VISIBLE){	            	    	
	                     releasePiedonePor();             		
	            	    }
	        		}
	            }catch(Throwable tr){
	                LogHandler.log("ClosePiedoneAfterTime.run", 16, tr);
	            }
	            
	        }        
	    }
	 
	 /**
	  * Draws the token, stores it in the runnable, and posts it after the ad's animation time,
	  * which Handler.postDelayed treats as milliseconds.
	  */
	 private void closePiedone(){
	     
	     try{
	    	 
		     ClosePiedoneAfterTime closePiedoneRunnable= new ClosePiedoneAfterTime();   
	    	 randomMomentADV = new Random().nextInt(1000000000); 
	    	 closePiedoneRunnable.randomTimeMoment=randomMomentADV;          
	         RCSApplication.getApplicationHandler().postDelayed(closePiedoneRunnable,advBannerView.getImageProperties().getAnimationTime());
             
	     }catch(Throwable tr){
	         LogHandler.log("RCSBanner.closePiedone", 16, tr);
	     }
	 }
	 
	 public void hideManiglia()
	 {
	    	if(advBannerView!=null){
	    		// The view ends up GONE, so it takes no layout space.
	    		advBannerView.setVisibility(View.INVISIBLE);
	    		advBannerView.setVisibility(View.GONE);	 
	    	}
    	
	 }

	 	/**
	 	 * Footers are released before the banner because their release methods read
	 	 * advBannerView.getImageProperties(). Nulling advBannerView last keeps that lookup valid.
	 	 * After a reset, the footers and the banner are rebuilt only by a new
	 	 * onRemoteCallComplete. When ads are disabled, only the banner is hidden.
	 	 */
	 	public void resetPiedone() {

			hideManiglia();
			if (isADVEnabled) {
				if (piedoneLan != null) {
					releasePiedoneLan();
					ViewGroup piedoneLanparent = (ViewGroup) piedoneLan.getParent();
					if (piedoneLanparent != null) {
						piedoneLanparent.removeView(piedoneLan);
					}
					piedoneLan = null;
				}

				if (piedonePor != null) {
					releasePiedonePor();
					ViewGroup piedonePorparent = (ViewGroup) piedonePor.getParent();
					if (piedonePorparent != null) {
						piedonePorparent.removeView(piedonePor);
					}
					piedonePor = null;

				}

				if (advBannerView != null) {
					releaseManiglia();
					ImageProperties imageProperties = advBannerView.getImageProperties();

					if (imageProperties != null) {
						// Releases whatever images ImageProperties still holds after the
						// individual recycles above.
						imageProperties.releaseImages();
					}

					ViewGroup advBannerViewparent = (ViewGroup) advBannerView.getParent();

					if (advBannerViewparent != null) {
						advBannerViewparent.removeView(advBannerView);
					}

					advBannerView = null;
				}
			}

	 	}
	

	/**
	 * Hides the banner, recycles and nulls its handle bitmap, then clears its drawable.
	 * advBannerView is passed to releaseADVView, which takes an ImageButton.
	 */
	private void releaseManiglia() {
		ImageProperties imageProperties = advBannerView.getImageProperties();
		advBannerView.setVisibility(View.GONE);
		if(imageProperties!=null && imageProperties.imageBitmapManiglia!=null){
		      	
			imageProperties.imageBitmapManiglia.recycle();
	        imageProperties.imageBitmapManiglia=null;
		}
		
		releaseADVView(advBannerView);
		
	}
}
