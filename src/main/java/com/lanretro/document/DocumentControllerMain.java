package com.lanretro.document;

import android.app.Activity;
import android.view.View;

import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.RCSMessage;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

// this is the main interface class of Document Engine
// every external request to the library start from here
public class DocumentControllerMain {
	private DocumentConfiguration documentConfiguration;
	
	/**
	 * These are static, so each use of the full constructor replaces them for every instance. The
	 * activity is held weakly, and get() returns null once it is collected.
	 */
	private static WeakReference<Activity> clientActivity=null;
	private static IDocumentGalleryGesture galleryGestureDelegate=null;
	private static IHomePage hpDelegate=null;
	private static IIssueDelegate firstIssueDelegate=null;
	private static IDocumentLoadingRate loadingRateDelegate=null;
	private static IAppMessage appMessage=null;

	
	public static IHomePage getHpDelegate() {
		return hpDelegate;
	}
	
	public static IIssueDelegate getFirstIssueDelegate() {
		return firstIssueDelegate;
	}
	
	public static IDocumentGalleryGesture getGalleryGestureDelegate() {
		return galleryGestureDelegate;
	}

	public static IDocumentLoadingRate getLoadingRateDelegate() {
		return loadingRateDelegate;
	}

	public static IAppMessage getAppMessage() {
		if (appMessage==null)
			appMessage=new RCSMessage();
		return appMessage;
	}

	public static void setAppMessage(IAppMessage _appMessage) {
		appMessage = _appMessage;
	}

	/**
	 * Sets no activity and no configuration. onCreate then loads nothing, and the gallery lookup
	 * depends on an activity stored by an earlier instance.
	 */
	public DocumentControllerMain() {
		RemoteCallTask.init();
	}
	
	
	public DocumentControllerMain(IDocumentGalleryGesture _galleryGestureDelegate, IDocumentLoadingRate _loadingRateDelegate, 
								  IIssueDelegate _firstIssueDelegate, IAppMessage _appMessage, Activity _clientActivity,
								  IHomePage _hpDelegate) {
		clientActivity=new WeakReference<Activity>(_clientActivity);
		// setDebug reads its string through clientActivity, so the reference has to be set first.
		setDebug();
		
		RemoteCallTask.init();
		documentConfiguration=new DocumentConfiguration();
		
		galleryGestureDelegate=_galleryGestureDelegate;
		loadingRateDelegate=_loadingRateDelegate;
		firstIssueDelegate=_firstIssueDelegate;
		appMessage=_appMessage;
		hpDelegate=_hpDelegate;
	}

	public void onCreate() {
		// load the configuration 
		if (documentConfiguration!=null)
			documentConfiguration.loadConfiguration(clientActivity.get());

			// Runs even when no configuration was loaded. A null gallery shows the alert once an
			// activity reference has been set.
			if (getDocumentGallery()==null && clientActivity!=null) {
				CustomAlerts.showAlert("Attenzione", "Oggetto Gallery non trovato all'interno del layout dell'applicazione", clientActivity.get());
			}
	}

	/**
	 * Logging is on only when the debug string reads yes or true. A missing resource or a missing
	 * activity keeps it off. Only log type 64 is passed for display.
	 */
	private void setDebug() {
		boolean debug=false;
		try {
			String tmp=clientActivity.get().getString(R.string.debug);
			
			if (tmp.compareToIgnoreCase("yes")==0 || tmp.compareToIgnoreCase("true")==0)
				debug=true;
		} catch (Throwable tr) {
			// keep the default value
		}
		
		LogHandler.enableLog=debug;
		LogHandler.LOG_TAG="DocumentController";
		Vector<Integer> logEnabled=new Vector<Integer>();
		logEnabled.add(64);
		
		LogHandler.setTypeOfLogToDisplay(logEnabled);
	}
	
	/**
	 * The gallery must be in the layout, since a null gallery makes this method throw.
	 */
	public void onDestroy() {
		DocumentGallery gallery=getDocumentGallery();
		DocumentIndex index=gallery.getIndex();
			
		if (index!=null) {
			index.clearAllPagesOnCurrentIssue();
		}
	}
	
	
	public void onConfigurationChanged() {
	}
	
	
	public Issue getCurrentIssue() {
		Issue currentIssue=null;
		try {
			// get the gallery
			DocumentGallery gallery=getDocumentGallery();
			if (gallery!=null) {
				// get the index from the gallery
				DocumentIndex index=gallery.getIndex();
				if (index!=null)
					// get and return the current issue
					currentIssue=index.getCurrentIssue();
			}
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.getCurrentIssue", 4, tr);
		}
		return currentIssue;
	}

	
	/**
	 * Returns null, not an empty vector, when the gallery or index is missing. The throw from a
	 * null gallery is caught and logged.
	 */
	public Vector<Issue> getIssues() {
		Vector<Issue> issues=null;
		try {
			// get the gallery
			DocumentGallery gallery=getDocumentGallery();
			
			// get the index from gallery
			DocumentIndex index=gallery.getIndex();
			if (index!=null)
				// get and return the issues
				issues=index.getIssues();
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.getIssues", 4, tr);
		}
		return issues;
	}

	public Vector<RCSProductIssue> getProductIssues() {
		Vector<RCSProductIssue> issues=null;
		try {
			// get downloaded issues
			// reading the global file
			RCSGlobalFile globalFile=RCSGlobalFile.getRCSGlobalFileInstance();
			if (globalFile!=null)
				issues=globalFile.getProductIssues();
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.getProductIssues", 4, tr);
		}
		return issues;
	}

	
	public RCSProduct getCurrentProduct() {
		RCSProduct product=null;
		try {
			// get the gallery
			DocumentGallery gallery=getDocumentGallery();
			
			// get the index from gallery
			DocumentIndex index=gallery.getIndex();
			if (index!=null)
				// get and return current product
				product=index.getCurrentProduct();
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.getCurrentProduct", 4, tr);
		}
		return product;
	}

	
	public void loadIssue(String issueName, IIssueDelegate issueDelegate) {
		// get the gallery
		DocumentGallery gallery=getDocumentGallery();

		// get the index from gallery
		DocumentIndex index=gallery.getIndex();
		if (index!=null)
			// load the issue on the gallery
			index.loadIssueOnGallery(issueName, null, issueDelegate);
	}
	
	// find the issue by name and load it with the given product
	public void loadIssue(String issueName, RCSProduct product, IIssueDelegate issueDelegate) {
		// A null result from getIssues makes the loop throw. Names match case-insensitively, and
		// only the first match is loaded. Its position in this list is passed on as the issue
		// number. No match loads nothing.
		Vector<Issue> actualIssues=getIssues();
		
		for (int i=0; i<actualIssues.size(); i++) {
			Issue actualIssue=actualIssues.elementAt(i);
			if (actualIssue.getIssueName().compareToIgnoreCase(issueName)==0) {
				loadIssue(i, product, issueDelegate);
				break;
			}
		}
	}
	
	
	public HashMap<String, RCSArrangementProduct> getArrangementProduct() {
			RCSArrangementFile arrangementFile=RCSArrangementFile.getRCSArrangementFileInstance();
			return arrangementFile.getArrangementProducts();
	}
	
	public HashMap<String, RCSArrangementGroup> getArrangementGroup() {
		RCSArrangementFile arrangementFile=RCSArrangementFile.getRCSArrangementFileInstance();
		return arrangementFile.getArrangementGroups();
	}

	
	public void loadIssue(int issueNumber, RCSProduct product, IIssueDelegate issueDelegate) {
		RCSGlobalFile globalFile=RCSGlobalFile.getRCSGlobalFileInstance();
		globalFile.loadProductOnIssue(product, issueNumber, issueDelegate);
	}

	/**
	 * Returns null when the activity is gone or no view has this id. A view that is not a
	 * DocumentGallery throws a ClassCastException, which is caught, so that also gives null.
	 */
	public static DocumentGallery getDocumentGallery() {
		DocumentGallery _galleryObj=null;
		
		try {
			_galleryObj=(DocumentGallery)clientActivity.get().findViewById(R.id.lanretroGallery);
		} catch (Throwable t) {
			LogHandler.log("Gallery not available", 4, t);
		}
		
 		return _galleryObj;
	}
	
	
	/**
	 * Disabling also moves the selection back to position 0.
	 */
	public void disableDocumentGallery() {
		// load the document gallery from clientActivity layout
		DocumentGallery _lanretroGallery=getDocumentGallery();
		if (_lanretroGallery!=null) {
			// disable it
			_lanretroGallery.setGalleryEnable(false);
			
			// go home
			_lanretroGallery.setSelection(0);
		}
	}
	
	public void enableDocumentGallery() {
		// load the document gallery from clientActivity layout
		DocumentGallery _lanretroGallery=getDocumentGallery();
		if (_lanretroGallery!=null) {
			// enable Document Gallery
			_lanretroGallery.setGalleryEnable(true);
		}
	}
	
	public boolean isDocumentGalleryEnabled() {
		// load the document gallery from clientActivity layout
		DocumentGallery _lanretroGallery=getDocumentGallery();
		if (_lanretroGallery!=null) {
			// return the Document Gallery state
			return _lanretroGallery.isGalleryEnable();
		}
		return false;
	}
	
	/**
	 * Only empties the background queue. resumeLoadingBackgroundPages starts loading again for the
	 * current issue.
	 */
	public void stopLoadingBackgroundPages() {
		RemoteCallTask.backgroundManager.deleteQueue();
	}
	
	public void resumeLoadingBackgroundPages() {
		// get the gallery
		DocumentGallery gallery=getDocumentGallery();
		// get the index from gallery and load pages
		DocumentIndex index=gallery.getIndex();
		if (index!=null)
			// load the pages of the current issue in background
			index.getCurrentIssue().loadPagesInBackground();

	}
	
	/**
	 * Checks run in order and stop at the first false one. Each getter runs again for every check,
	 * so the gallery is looked up several times. A throw, for example from a null type or name,
	 * gives false.
	 */
	public boolean isCurrentProductNative() {
		boolean bRet = false;
		try {
			if (getCurrentProduct() != null &&
				getCurrentProduct().getType().equalsIgnoreCase(RCSProduct.DAILY) && 
				getCurrentProduct().getName().equalsIgnoreCase(RCSProduct.NATIVE_AVAILABLE_NAME )&&
				getCurrentIssue()!= null && 
				getCurrentIssue().getConfigNat().isLoaded()) {
				bRet = true;
			}
		} catch (Throwable tr) {
			LogHandler.log("DocumentControllerMain.isCurrentProductDaily", 4, tr);
		}
		return bRet;
	}
	
	
	/**
	 * return the color from the current issue 
	 * @return int color
	 */
	public static int getArrangmentColor() {
		// Default returned when no product name matches, the index is null, or any step throws.
		int _color = 16777215;
		try {
			// get the gallery
			DocumentGallery gallery=getDocumentGallery();
			
			// get the index from gallery
			DocumentIndex index=gallery.getIndex();
			if (index!=null) {
				
				// scan arrangement product list to look for the product color
				HashMap<String, RCSArrangementProduct> arrangementProducts = RCSMainActivity
				.getActivity().getRCSController().getArrangementProduct();
				// Linear scan with a case-insensitive name match, where the first match wins.
				// HashMap order is not fixed, so with two entries of the same name either color
				// may be chosen.
				Set<String> keysSet = arrangementProducts.keySet();
				Object[] keys = keysSet.toArray();
				String sCurrentProdName = index.getCurrentIssue().getProduct().getName();
				
		
				for (int j = 0; j < keys.length; j++) {
					RCSArrangementProduct arrangementProduct = arrangementProducts.get(keys[j]);
					
					// find current product to retrieve the color
					if (sCurrentProdName.compareToIgnoreCase(arrangementProduct.getName())==0) {
						// found current issue
						_color = arrangementProduct.getColor();
						break;
					} 
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("Page.getArrangmentColor", 1, tr);
		}
		return _color;
	}

	
	/**
	 * Nothing happens while the main activity is null or finishing. The view is repainted and the
	 * color saved only when it differs from the stored color, so calling this again with the same
	 * color does no work.
	 */
	public static void setMainAppColorifNecessary(int _color) {
		// change application background
		try {
			if (RCSMainActivity.getActivity() != null &&  !RCSMainActivity.getActivity().isFinishing()) {
				View MainView = RCSMainActivity.getActivity().findViewById(R.id.mainLayout);
				if (MainView != null && RCSMainActivity.getActivity().getCurrentBkgColor() != _color) {
					MainView.setBackgroundColor(_color);
					RCSMainActivity.getActivity().saveBkgColor(_color);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("Page.setMainAppColorifNecessary", 1, tr);
		}
	}
}
