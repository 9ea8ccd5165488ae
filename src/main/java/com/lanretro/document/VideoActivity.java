/*
 * Plays one video from a URL in a full-screen-capable activity, with a caption, a zoom toggle and
 * a close button. startVideoActivity checks connectivity, packs the URL and caption into intent
 * extras and launches the activity. onCreate reads the extras and builds the caption and buttons,
 * and onStart starts playback and applies the full-screen layout. The static instance field is set
 * in onCreate and read by the static layout and stop methods, so those work only after onCreate
 * has run. Orientation changes on smartphones switch between the two layouts, and pausing without
 * finishing releases the video and closes the activity.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

public class VideoActivity extends Activity {
	/**
	 * Extra keys shared by startVideoActivity, which writes them, and onCreate, which reads them
	 * back; renaming one side alone leaves the URL or caption null.
	 */
	public static String KEY_URL = "videoURL";
	public static String KEY_VIDEO_CAP = "videoCaption";			

	/**
	 * Set in onCreate and never cleared, so the static helpers and the click listeners find views
	 * through whichever VideoActivity was created last.
	 */
	private static VideoActivity instance=null;						//Campo statico che contiene il reference all'oggetto Activity
	private Typeface TITLE_FONT=null;     							//Font per il titolo
	/**
	 * True only while the landscape switch, not the user, applied the full-screen layout, so a
	 * later portrait switch reverts only that case.
	 */
	private boolean forcedFullScreen = false;	
	/**
	 * Read in onCreate and used in onStart, so playback restarts from this URL each time the
	 * activity becomes visible again.
	 */
	private String videoURL;

	public static Activity getActivityContext() {
		return instance;
	}

	@Override
	protected void onPause() {
		// RCSOmnitour.stop here pairs with RCSOmnitour.start in onResume.
		super.onPause();				//se passo ad altra app - fermo omnitour
		RCSOmnitour.stop();
		// When the activity is already finishing, stopMedia is skipped, since stopMedia itself
		// releases the view and calls finish. Otherwise leaving the app closes the video instead
		// of keeping it paused.
		if(getActivityContext() != null && !getActivityContext().isFinishing()) //azioni da eseguire se activity NON sta finendo :
		{			
			stopMedia();
		}
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);				
		CustomVideoView videoView = (CustomVideoView) findViewById(R.id.video);
		// Hides the playback controller before the layout changes, so it is not left showing at
		// stale coordinates.
		videoView.getVideoMediaController().setVisibility(View.INVISIBLE);
		manageSmartPhoneConfigurationChanged(newConfig,videoView);
	}

	private void manageSmartPhoneConfigurationChanged(Configuration newConfig, CustomVideoView videoView) {
		// Does nothing when vAlwaysFullscreen reads "yes" or "true" in any case. Otherwise it acts
		// only on smartphones: landscape forces the full-screen layout and hides the zoom button,
		// and portrait restores the small layout only if landscape forced it, then shows the
		// button again.
		if(!(getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("yes")==0 || getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("true")==0))
		{
			if(isSmartPhone())
			{
				//Condizione per la gestione del cambio di orientamento solo nel caso di SmartPhone e se non è stato forzato il fullscreen			
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)	//ORIENTAMENTO ORIZZONTALE
				{		
					// The full-screen layout is applied only when the view's flag is off, and it
					// is recorded as forced so the user's own zoom choice is not undone later.
					if(!videoView.isFullScreen())
					{
						fullScreenMedia();
						forcedFullScreen = true;
					}
					ImageButton zoomButton = (ImageButton) getActivityContext().findViewById(R.id.videoZoomButton);
					zoomButton.setVisibility(View.INVISIBLE);
				} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) //ORIENTAMENTO VERTICALE
				{
					if(forcedFullScreen)
					{
						smallScreenMedia();
						forcedFullScreen = false;
					}			
					ImageButton zoomButton = (ImageButton) getActivityContext().findViewById(R.id.videoZoomButton);
					zoomButton.setVisibility(View.VISIBLE);
				} 
			}
		}
	}

	private void loadVideoFont() 
	{
		TITLE_FONT = createCustomFont(R.string.vTitleFontType);		
	}

	public static boolean isSmartPhone() {
		// The string resource must read "true" or "yes" in any case to count as a smartphone. It
		// relies on instance already being set.
		String isSmartPhone =  getActivityContext().getString(R.string.isSmartPhone);
		return (isSmartPhone.compareToIgnoreCase("true")==0 || isSmartPhone.compareToIgnoreCase("yes")==0);
	}	

	private Typeface createCustomFont(int stringFontID) 
	{
		Typeface typeface = null;
		String fontName;				
		try 
		{ 					
			// The resource holds an asset path for Typeface.createFromAsset. Any failure, such as
			// a missing asset, is logged and yields null, and setCaption then falls back to the
			// default bold font.
			fontName = getResources().getString(stringFontID); // String rif al nome tipo font da caricare		
			typeface = Typeface.createFromAsset(getAssets(), fontName);
		} catch (Throwable tr){LogHandler.log("VideoActivity-createCustomFont FONT", 4, tr);}
		return typeface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogHandler.log("VideoActivity.onCreate", 4);

		// Assigned before the setup calls below, because setZoomButton and the static helpers look
		// up views through getActivityContext.
		instance = this;				
		videoURL = null;
		String videoCap = "";	
		Bundle extras = getIntent().getExtras();		
		// Without extras the URL stays null, so playMedia shows the no-video alert, and the
		// caption stays empty.
		if(extras != null)
		{
			videoURL=extras.getString(KEY_URL);	
			videoCap=extras.getString(KEY_VIDEO_CAP);
		}		

		// The font is loaded before setContentView so setCaption can apply it. The caption and
		// button setup must follow setContentView, since they find views in that layout.
		loadVideoFont();			//load font per titolo			
		setContentView(R.layout.video_view);	//carica la vista	
		setCaption(videoCap);		//inizializzo la caption	
		setZoomButton();			//inizializzo bottone fullscreen
		setCloseButton();			//inizializzo bottone di chiusura
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMedia(videoURL);		
		CustomVideoView videoView = (CustomVideoView) findViewById(R.id.video);
		// playMedia marks the view full screen. This line applies the full-screen layout only if
		// the view still does not report it.
		if (!videoView.isFullScreen())		
			fullScreenMedia();		
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Non gestisco i tasti "search" e "back", quindi mi tengo il controllo senza che qualcun altro possa gestire la cosa
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Shows the background frame, pins the zoom button to its left edge with the zoom-in image and
	 * the close button to its right edge, and sizes the container to its defaults. New layout
	 * params reuse each button's current width and height, so the buttons keep their size. Any
	 * exception is logged, leaving the layout partly changed.
	 */
	public static void smallScreenMedia() 
	{		
		try 
		{
			LogHandler.log("VideoActivity.smallScreenMedia", 4);
			CustomVideoView videoView = (CustomVideoView) getActivityContext().findViewById(R.id.video);
			ImageView background = (ImageView) getActivityContext().findViewById(R.id.videoBackground);
			background.setVisibility(View.VISIBLE);

			ImageButton zoomButton = (ImageButton) getActivityContext().findViewById(R.id.videoZoomButton);
			RelativeLayout.LayoutParams zoomButtonParams = new RelativeLayout.LayoutParams(zoomButton.getWidth(),zoomButton.getHeight());
			zoomButtonParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.videoBackground);
			zoomButton.setLayoutParams(zoomButtonParams);
			zoomButton.setImageBitmap(videoView.getZoomInImage());
			zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	

			ImageButton closeButton = (ImageButton) getActivityContext().findViewById(R.id.videoCloseButton);
			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButton.getWidth(),closeButton.getHeight());
			closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.videoBackground);
			closeButton.setLayoutParams(closeButtonParams);

			MultimediaContainer relativeLayout = (MultimediaContainer) getActivityContext().findViewById(R.id.videoContainer);
			int orientation = getActivityContext().getResources().getConfiguration().orientation;
			int iWidth, iHeight;
			// On a non-smartphone in landscape the height is shrunk by 1.4; for example a default
			// height of 700 gives 500. All other cases use the default size unchanged.
			if (!isSmartPhone() && orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				iWidth=relativeLayout.getDefaultWidtht();
				iHeight= (int) (relativeLayout.getDefaultHeight()/1.4f);
			}
			else
			{
				iWidth = relativeLayout.getDefaultWidtht();
				iHeight = relativeLayout.getDefaultHeight();					
			}
			RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(	iWidth,iHeight);
			relativeParam.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			relativeLayout.setLayoutParams(relativeParam); 

			RelativeLayout mainLayout = (RelativeLayout) getActivityContext().findViewById(R.id.video_layout);
			mainLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.vZoomOutBackground));
			videoView.requestFocus();

		} catch (Throwable t) 
		{
			LogHandler.log("VideoActivity.smallScreenMedia", 4, t);
		}
	}

	/**
	 * Mirrors smallScreenMedia: it hides the background, pins the buttons to the parent's edges
	 * and stretches the container to match the parent. It changes only layout, not the view's
	 * full-screen flag.
	 */
	public static void fullScreenMedia() 
	{
		try 
		{
			LogHandler.log("VideoActivity.fullScreenMedia", 4);
			CustomVideoView videoView = (CustomVideoView) getActivityContext().findViewById(R.id.video);
			ImageView background = (ImageView) getActivityContext().findViewById(R.id.videoBackground);			
			background.setVisibility(View.INVISIBLE);

			ImageButton zoomButton = (ImageButton) getActivityContext().findViewById(R.id.videoZoomButton);
			RelativeLayout.LayoutParams zoomButtonParams = new RelativeLayout.LayoutParams(zoomButton.getWidth(),zoomButton.getHeight());
			zoomButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			zoomButton.setLayoutParams(zoomButtonParams);
			zoomButton.setImageBitmap(videoView.getZoomOutImage());
			zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	

			ImageButton closeButton = (ImageButton) getActivityContext().findViewById(R.id.videoCloseButton);
			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButton.getWidth(),closeButton.getHeight());
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
			closeButton.setLayoutParams(closeButtonParams);

			RelativeLayout relativeLayout = (RelativeLayout) getActivityContext().findViewById(R.id.videoContainer);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			relativeLayout.setLayoutParams(relativeLayoutParams);

			RelativeLayout mainLayout = (RelativeLayout) getActivityContext().findViewById(R.id.video_layout);
			mainLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.vZoomInBackground));
			videoView.requestFocus();

		} catch (Throwable t) 
		{
			LogHandler.log("VideoActivity.smallScreenMedia", 4, t);
		}
	}	


	private void setCloseButton() 
	{
		ImageView closeButton = (ImageView) findViewById(R.id.videoCloseButton);
		if (closeButton != null) 
		{
			// An alpha of 255 makes the button fully opaque.
			closeButton.setAlpha(255); //opacità closeButton
			closeButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					//tasto per chiudere il video
					VideoActivity.stopMedia();
				}
			});
		}
	}


	private void setZoomButton() 
	{
		ImageView zoomButton = (ImageView) findViewById(R.id.videoZoomButton);
		if (zoomButton != null) 
		{			
			// With vAlwaysFullscreen set to "yes" or "true", the zoom button is hidden and gets no
			// listener, so the small layout can't be reached by the user.
			if(getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("yes")==0 || getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("true")==0)
			{
				zoomButton.setVisibility(View.INVISIBLE);
			} 
			else
			{
				zoomButton.setAlpha(255); //opacità zoomButton
				zoomButton.setVisibility(View.VISIBLE);
				zoomButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {				
						//Tasto per ingrandire/rimpicciolire il video
						CustomVideoView videoView = (CustomVideoView) getActivityContext().findViewById(R.id.video);
						// The view's flag is flipped before the matching layout is applied, so the
						// next tap chooses the opposite branch.
						if(!videoView.isFullScreen())
						{
							videoView.setFullScreen(true);
							fullScreenMedia();						
						}
						else
						{
							videoView.setFullScreen(false);
							smallScreenMedia();
						}	
					}
				});
			}
		}
	}

	/**
	 * Releases the video before finishing the activity. If the lookup or release throws, the
	 * exception is logged and finish is not reached, so the activity stays open.
	 */
	public static void stopMedia() 
	{
		try 
		{
			LogHandler.log("VideoActivity.stopMedia", 4);
			CustomVideoView videoView = (CustomVideoView) getActivityContext().findViewById(R.id.video);
			videoView.release();
			getActivityContext().finish();
			//Richiama il garbage collector per liberare la memoria
			System.gc();
			//Cede il controllo del thread
			Thread.yield();			
		} catch (Throwable t) 
		{
			LogHandler.log("VideoActivity.stopMedia", 4, t);
		}
	}	

	private void setCaption(String videoCap) {

		// The caption is set as given and can be null when the extra was missing.
		TextView capView = (TextView) findViewById(R.id.videoCaption);
		if (capView != null) 
		{
			capView.setText(videoCap);				
			if(TITLE_FONT != null)
				capView.setTypeface(TITLE_FONT);
			else
				capView.setTypeface(Typeface.DEFAULT, Typeface.BOLD); //Utilizzo del tipo di carattere di default
		}
	}

	private String GetCaption() 
	{
		String videoCap="";
		try 

		{
			TextView capView = (TextView) findViewById(R.id.videoCaption);
			if (capView != null) 
				videoCap = (String) capView.getText();
		} catch (Throwable t) 
		{
			LogHandler.log("VideoActivity.GetCaption", 4, t);
		}
		return videoCap;
	}	

	private void playMedia(String url) {
		try 
		{
			LogHandler.log("VideoActivity.playMedia", 4);
			final CustomVideoView videoView = (CustomVideoView) findViewById(R.id.video);
			// init must run before any setVideoURI call. The full-screen flag set next is the
			// default that onStart and the zoom button read.
			videoView.init(getActivityContext(),getActivityContext().getResources());		
			//Imposta la modalità schermo intero (default, si può cambiare su richiesta dell'utente)
			videoView.setFullScreen(true);

			if (url == null) { //video mancante
				CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoVideoTitle(getActivityContext()), DocumentControllerMain.getAppMessage().getNoVideoMessage(getActivityContext()),getActivityContext());
			} else 
			{
				final Uri uri = Uri.parse(url);
				// The Handler is created on the UI thread during onStart, so the posted block runs
				// on that thread after the current lifecycle callback returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						try 
						{
							videoView.setVideoURI(uri);
							videoView.requestFocus();
							videoView.start();
							// The last path segment names the video for reporting; for example a
							// URL ending in "media/intro.mp4" gives "intro.mp4".
							String sNameVideo = uri.getLastPathSegment();
							manageOmnitour(sNameVideo);
						} catch (Throwable t) { LogHandler.log("VideoActivity.playMedia.run", 4, t); }
					}
				});
			}
		} catch (Throwable t) 
		{
			LogHandler.log("VideoActivity.playMedia", 4, t);
		}
	}

	private void manageOmnitour(String sTitoloVideo)
	{
		// The video is reported only when the main activity's controller has both a current issue
		// and a current product; otherwise nothing is sent.
		if(RCSMainActivity.getActivity().getRCSController().getCurrentIssue()!=null)
		{
			String issueName= RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getIssueName();
			if(RCSMainActivity.getActivity().getRCSController().getCurrentProduct()!=null)
			{
				String prodName = RCSMainActivity.getActivity().getRCSController().getCurrentProduct( ).getTitle();
				RCSOmnitour.VideoPopup(issueName,prodName,sTitoloVideo);
			}
		}					
	}

	public static void startVideoActivity(final String URL, final Activity mainActivity,String videoCaption) {
		// Lancio il viewer solo se sono online
		if (!NetworkUtilities.isOnline(mainActivity)) {
			CustomAlerts.showAlert(
					DocumentControllerMain.getAppMessage().getNoNetworkTitle(mainActivity), DocumentControllerMain.getAppMessage().getNoNetworkMessage(mainActivity),
					mainActivity);
		} else {
			Intent itemintent = new Intent();
			try {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_URL, URL);
				bundle.putString(KEY_VIDEO_CAP, videoCaption);				
				itemintent.putExtras(bundle);
				itemintent.setClass(mainActivity, VideoActivity.class);
			} catch (Throwable t) {
				LogHandler.log("VideoActivity.startVideoActivity", 4, t);
			}
			// FLAG_ACTIVITY_CLEAR_TOP makes an existing VideoActivity in the task take the new
			// intent and clears any activities above it.
			itemintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			itemintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startActivity(itemintent);
			
			
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts RCSOmnitour with this activity each time it comes to the foreground, matching
		// the stop call in onPause.
		RCSOmnitour.start(this);	
	}


} //VideoActivity
