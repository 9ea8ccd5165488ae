/*
 * A horizontally scrolling photo gallery widget that downloads a gallery XML description, parses
 * it into a list of photo items and shows them through an adapter. init checks connectivity, shows
 * the progress wheel, creates the local folder and queues a download request with this object as
 * its listener. The connection layer then calls back through parse, which fills imageGalleryItems,
 * and onRemoteCallComplete, which reads that list to bind the adapter and labels. Flings update
 * the description and page counter, and long presses or double taps toggle full screen through the
 * owning activity. close stops further display, then clears the items and deletes the downloaded
 * folder.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FotoGallery extends Gallery implements RemoteCallListener,GestureDetector.OnDoubleTapListener {
	
  /**
   * Subfolder of the app's files directory that holds the downloaded description and images; it is
   * also passed to every FotoGalleryItem.
   */
  public static final String GALLERY_FOLDER = "galleryFolder";
  
  /**
   * Local file name under which the downloaded gallery description is requested.
   */
  private static final  String GALLERY_FILE_NAME = "gallery.xml";
  /**
   * User-facing messages, written to the title label when there is no connection or no usable
   * gallery.
   */
  private static final  String NOT_CONNECTION = "Connessione assente o errore di connessione";
  private static final  String GALLERY_NOT_FOUND = "Galleria non trovata";

  /**
   * Null before init and set to the empty string by clean.
   */
  private String galleryURL=null;
  private String galleryTitle=null;
  /**
   * True from init until close; onRemoteCallComplete binds the adapter only while it is set, so a
   * download that ends after close does not refill the view.
   */
  private boolean isDisplay=false;

  private boolean fullScreen = true;

  /**
   * Replaced with a new list on every parse and set to null by clean.
   */
  private ArrayList<FotoGalleryItem> imageGalleryItems = new ArrayList<FotoGalleryItem>();
  /**
   * Index of the most recent foto element, or -1 before the first one; addPhoto and CDATA handling
   * use it to pick the slot to fill.
   */
  private int parsedImg=0;
  private FotoGalleryActivity galleryActivity = null;
  
  private TextView titleView = null;

  /**
   * Each constructor leaves the gallery unloaded until init and puts 5 pixels of spacing between
   * child views.
   */
  public FotoGallery(Context context) {
    super(context); 
    isDisplay = false;
    galleryURL=null;
    setSpacing(5);
}
  
  public FotoGallery(Context context, AttributeSet attrs) {
	super(context, attrs);
	isDisplay = false;
	galleryURL=null;
	setSpacing(5);
  }
  
  public FotoGallery(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	isDisplay = false;
	galleryURL=null;
	setSpacing(5);
  }
  
	
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		// The description label is shown in full screen and hidden (GONE) otherwise; it is skipped
		// if the current layout has no such view.
		TextView desc = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_desc);
		if (desc!=null) {
		  if (fullScreen)
		    desc.setVisibility(View.VISIBLE);
		  else
		    desc.setVisibility(View.GONE);
		}
		this.fullScreen = fullScreen;
	}
  
  public String getGalleryTitle() {
	return galleryTitle;
  }
  
  public void setGalleryTitle(String galleryTitle) {
	this.galleryTitle = galleryTitle;
  }
	
  /**
   * The activity context must already hold the layout with imagegallery_title, because titleView
   * is used without a null check. Any exception is logged and swallowed.
   */
  public void init(String url, FotoGalleryActivity galleryActivity) {
    try {
        LogHandler.log("FotoGallery.init url: "+url,4);
        fullScreen = true;
		isDisplay = true;
		galleryURL=url;
		this.galleryActivity = galleryActivity;
		
		titleView = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_title);	
	    // With a null or empty URL only the not-found message is shown and no request is queued.
	    if ((galleryURL==null) || (galleryURL.length()==0))
		   titleView.setText(GALLERY_NOT_FOUND);
	    else {
	      if (NetworkUtilities.isOnline(FotoGalleryActivity.getActivityContext())) {
		    showTransWheelMedia(FotoGalleryActivity.getActivityContext());
		    // prepare Folder for images
		    File pathFilesDir = FotoGalleryActivity.getActivityContext().getFilesDir();
		    File galleryDir = new File(pathFilesDir,GALLERY_FOLDER);
		    // mkdir creates only the last level, which is enough because getFilesDir returns the
		    // app's existing files directory.
		    if (!galleryDir.exists())
		      galleryDir.mkdir();	   
		    ConnectionProperties property = createGalleryConnectionPropertyObject();
		    // The request runs asynchronously on the shared fast manager; results arrive later
		    // through parse and onRemoteCallComplete.
		    RemoteCallTask.fastManager.push(property,ConnectionManager.FAST_MANAGER);		 
	      }
	      else
	        titleView.setText(NOT_CONNECTION);
	    }
    }
    catch (Throwable tr) {
        LogHandler.log("FotoGallery.init",4,tr);
    }

  }
  
  
  @Override 
  public void onLongPress(MotionEvent e) {	
	int orientation = FotoGalleryActivity.getActivityContext().getResources().getConfiguration().orientation;
	// Toggling is allowed on any non-smartphone, and on smartphones only when not in landscape; it
	// is also blocked when the fAlwaysFullscreen resource is "yes" or "true", ignoring case.
	if ((!FotoGalleryActivity.isSmartPhone()) || ((FotoGalleryActivity.isSmartPhone()) && (orientation!=Configuration.ORIENTATION_LANDSCAPE)))
	  if ((FotoGalleryActivity.getActivityContext().getString( R.string.fAlwaysFullscreen).compareToIgnoreCase("yes")!=0) &&
			  (FotoGalleryActivity.getActivityContext().getString( R.string.fAlwaysFullscreen).compareToIgnoreCase("true")!=0))
	  {
		 // Flips the flag and asks the activity to switch layout; the activity field is null after
		 // close.
		 if (!fullScreen)
		 {
		   fullScreen=true;
		   galleryActivity.fullScreenFotoGallery();			  
		 }
		 else
		 {
		   fullScreen=false;
		   galleryActivity.smallScreenFotoGallery();			  
		 }
	  }
  }
	  
  
  /**
   * Describes the download for the connection layer: source URL, local file and folder, a 15000
   * timeout, a 60 time-to-live, the context and this object as listener.
   */
  private ConnectionProperties createGalleryConnectionPropertyObject() {
    ConnectionProperties galleryConnectionProperty = new ConnectionProperties();
    galleryConnectionProperty.addProperty("mainURL", galleryURL);
    galleryConnectionProperty.addProperty("fileName", GALLERY_FILE_NAME);
    galleryConnectionProperty.addProperty("localFolder", GALLERY_FOLDER);
    galleryConnectionProperty.addProperty("timeout", 15000);
    galleryConnectionProperty.addProperty("context", FotoGalleryActivity.getActivityContext());
    galleryConnectionProperty.addProperty("listener", this);
    galleryConnectionProperty.addProperty("timeToLive", 60);
    return galleryConnectionProperty;
  }
  
  private static void showTransWheelMedia(Activity activity) {
    ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bar_Media);
    if (pb != null) {
	   ViewParent vp = pb.getParent();
	   // Bringing the wheel to the front keeps it drawn above its sibling views.
	   vp.bringChildToFront(pb);
	   pb.setVisibility(View.VISIBLE);
    }
  }
  
  private static void dismissTransWheelMedia(Activity activity) {
    // Null once the gallery activity is destroyed (a download may finish after that).
    if (activity == null)
      return;
    final ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bar_Media);
    if (pb != null)
   	   pb.setVisibility(View.INVISIBLE);
  }  

  @Override
  public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
    // The property and HTTP helper are not used; only the stream is parsed.
    parseGalleryXML(inputStream);
  }
  
  private void parseGalleryXML(InputStream inputStream){
    LogHandler.log("FotoGallery.parseGalleryXML",4);
	boolean foundTitle = false;	
    String name;
    // Starts at -1 so the first foto element gets index 0.
    parsedImg=-1; //Non ci sono immagini parsate
    try {
      imageGalleryItems = new ArrayList<FotoGalleryItem>();
      
      XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = pullParserFactory.newPullParser();
      parser.setInput(inputStream, null);
      
      int parserEvent = parser.getEventType();
      // nextToken, unlike next, reports CDATA sections as separate CDSECT events, which the title
      // and descriptions depend on.
      while (parserEvent != XmlPullParser.END_DOCUMENT){
       switch(parserEvent){

        case XmlPullParser.START_TAG:
         name = parser.getName();
         // Tag names are matched ignoring case. At a start tag the title is set from whatever
         // getText returns there; the CDATA section that follows overwrites it.
         if (name.compareToIgnoreCase("title") == 0) {
        	foundTitle = true;
        	setGalleryTitle(parser.getText());
         }
         else if(name.compareToIgnoreCase("foto") == 0){ 
		  // foundTitle stays true until the first foto tag, so every CDATA before that goes to the
		  // title.
		  foundTitle=false;
          	
          parsedImg = parsedImg+1; //Aggiorno l'indice delle immagini parsate
          if (parser.getAttributeValue(null, "src")!=null)
            addPhoto(parser.getAttributeValue(null, "src")); 
          else
        	addPhoto(null);
         }
         break;
            
         // CDATA content: gallery title or description of the current photo
         case XmlPullParser.CDSECT:
        	 // For example, <foto src="a.jpg"/> followed by CDATA "Sea" sets parsedImg to 0, finds
        	 // item 0 already present and sets its description to "Sea". CDATA before any foto,
        	 // with parsedImg at -1, is ignored.
        	 if (foundTitle)
        		 galleryTitle = parser.getText();
        	 else
        	   if (parsedImg > -1) {
                if ((imageGalleryItems != null) && (imageGalleryItems.size()>parsedImg))
                  imageGalleryItems.get(parsedImg).setImageDescription(parser.getText());
                else
                  imageGalleryItems.add(parsedImg, new FotoGalleryItem(null,GALLERY_FOLDER,parser.getText(),null,imageGalleryItems.size()+1));
             }
            break;
            
         default:
            break;
         }
       parserEvent = parser.nextToken();
      }
      
    }
    catch(Throwable tr) {LogHandler.log("FotoGallery.parseGalleryXML",4,tr);}
  }
  
  /**
   * A src not starting with "http", compared ignoring case, is treated as relative and prefixed
   * with the galleryRoot string resource. A null src still creates an item with a null URL.
   */
  private void addPhoto(String urlPhoto){
 	try{
 	  LogHandler.log("FotoGallery.addPhoto: "+urlPhoto+" in position: "+parsedImg,4);  
  	  
      //verifica se url è scritto in modo relativo o assoluto
      if (urlPhoto!=null && !urlPhoto.substring(0, 4).equalsIgnoreCase("http"))
        urlPhoto = FotoGalleryActivity.getActivityContext().getString(R.string.galleryRoot) + urlPhoto;       

      // Updates an existing slot, otherwise inserts at parsedImg, which equals the list size when
      // foto tags are read in order.
      if ((imageGalleryItems != null) && (imageGalleryItems.size()>parsedImg))
        imageGalleryItems.get(parsedImg).setImageURL(urlPhoto);
      else
        imageGalleryItems.add(parsedImg, new FotoGalleryItem(urlPhoto,GALLERY_FOLDER,null,null,imageGalleryItems.size()+1));
 	}
 	catch(Throwable tr) {LogHandler.log("FotoGallery.addPhoto",4,tr);}
  }

  @Override
  public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
    try
    {
      LogHandler.log("FotoGallery.onRemoteCallComplete",4);
	  if ((httpSupport!=null) && (httpSupport.statusCode == 200)) {
		if (isDisplay) {
		    if ((imageGalleryItems!=null) && (imageGalleryItems.size()>0)) {
		      ImageGalleryAdapter imageGalleryAdapter = new ImageGalleryAdapter(imageGalleryItems, FotoGalleryActivity.getActivityContext());
		      setAdapter(imageGalleryAdapter);
		      
		      titleView.setText(getGalleryTitle());
		      
		      TextView desc = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_desc);
		      desc.setText(imageGalleryItems.get(0).getImageDescription());
		      
		      TextView pages = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_pages);
		      pages.setText((String.valueOf(imageGalleryItems.get(0).getOrdinal())+" di "+String.valueOf(imageGalleryItems.size())));
		      
			  manageOmnitour(getGalleryTitle(),imageGalleryItems.get(0).getImageName());
		    }
		    else
		    	titleView.setText(GALLERY_NOT_FOUND);
		}
	  } else
		titleView.setText(GALLERY_NOT_FOUND);
    }
    catch(Throwable tr) {LogHandler.log("FotoGallery.onRemoteCallComplete",4,tr);}
	// Placed after the try so the wheel is hidden on every path, including after a caught
	// exception.
	dismissTransWheelMedia(FotoGalleryActivity.getActivityContext());
  }
  

  /**
   * A finger moving right (e2 further right than e1) means going back to the previous photo, the
   * lower index.
   */
  private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
    return e2.getX() > e1.getX();
  }
  
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean ret = false;
    try {
        int keyCode;
        // The target index is worked out before onKeyDown moves the selection.
        int obtainedPosition = getSelectedItemPosition();

        if (isScrollingLeft(e1, e2)) {
          keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
          obtainedPosition--;
        } else {
          keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
          obtainedPosition++;
        }
        // simulo il keyDown
        onKeyDown(keyCode, null);
        
        // At the ends nothing changes; for example, selecting item 0 and swiping right gives -1,
        // so the labels stay as they are.
        if ((obtainedPosition>=0) && (obtainedPosition<imageGalleryItems.size())) {
	        TextView desc = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_desc);
	        desc.setText(imageGalleryItems.get(obtainedPosition).getImageDescription());
	        
	        TextView pages = (TextView)FotoGalleryActivity.getActivityContext().findViewById(R.id.imagegallery_pages);
	        pages.setText((String.valueOf(imageGalleryItems.get(obtainedPosition).getOrdinal())+" di "+String.valueOf(imageGalleryItems.size())));
	        
	        manageOmnitour(getGalleryTitle(),imageGalleryItems.get(obtainedPosition).getImageName());
        }
        // The fling is reported as handled unless an exception was thrown.
        ret = true;
    } catch (Throwable e) {
      LogHandler.log("FotoGallery.onFling",4,e);
    }
    return ret;
  }
  
  public void close() {
	// Cleared before clean so that a late onRemoteCallComplete skips binding.
	isDisplay = false;
	clean();
  }
  
  private void deleteFolder(){
	try
	{
      LogHandler.log("FotoGallery.deleteFolder",4);
      File pathFilesDir = FotoGalleryActivity.getActivityContext().getFilesDir();
      File folder = new File(pathFilesDir,GALLERY_FOLDER);
      Utilities.deleteDirectory(folder);
	}
	catch (Throwable tr) {
      LogHandler.log("FotoGallery.deleteFolder",4,tr);
	}
  }
  
  /**
   * Releases each item, drops the list and the activity reference, then deletes the downloaded
   * folder. System.gc and Thread.yield are only hints to the runtime.
   */
  private void clean(){
    try
    {
      LogHandler.log("FotoGallery.clean()",4);
      galleryActivity = null;
      galleryTitle="";
      galleryURL="";
      if (imageGalleryItems!=null) {
        for (int i=0; i<imageGalleryItems.size();i++)
           imageGalleryItems.get(i).clean();
        imageGalleryItems.clear();
        imageGalleryItems = null;
      }
      deleteFolder();
      System.gc();
      Thread.yield();
    } catch (Throwable tr)
	  {
	      LogHandler.log("FotoGallery.clean()",4,tr);
	  }
  }
  
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
	// do Nothing!
	return false;
  }

  /**
   * Same full-screen toggle and conditions as onLongPress, but it always returns true, so the
   * double tap is consumed even when toggling is not allowed.
   */
  @Override
  public boolean onDoubleTap(MotionEvent e) {
	int orientation = FotoGalleryActivity.getActivityContext().getResources().getConfiguration().orientation;
	if ((!FotoGalleryActivity.isSmartPhone()) || ((FotoGalleryActivity.isSmartPhone()) && (orientation!=Configuration.ORIENTATION_LANDSCAPE)))
      if ((FotoGalleryActivity.getActivityContext().getString( R.string.fAlwaysFullscreen).compareToIgnoreCase("yes")!=0) &&
		  (FotoGalleryActivity.getActivityContext().getString( R.string.fAlwaysFullscreen).compareToIgnoreCase("true")!=0))
      {
        if (!fullScreen)
        {
          fullScreen=true;
    	   galleryActivity.fullScreenFotoGallery();			  
        }
        else
        {
          fullScreen=false;
          galleryActivity.smallScreenFotoGallery();			  
        }
      }
	return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
	// do Nothing! 
	return false;
  }
  
  /**
   * Reports the photo view to the tracker only when both a current issue and a current product
   * exist; otherwise nothing is sent.
   */
  private void manageOmnitour(String nomegallery, String idfoto) {
	String nomeedizione = null;
	if (RCSMainActivity.getActivity().getRCSController().getCurrentIssue()!=null) {
      nomeedizione = RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getIssueName();
	  String nomegiornale = null;
      if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct()!=null) {
		nomegiornale = RCSMainActivity.getActivity().getRCSController().getCurrentProduct().getTitle();
	    RCSOmnitour.FotoGallery(nomeedizione, nomegiornale, nomegallery, idfoto);		    
      }
    }
  }

}
