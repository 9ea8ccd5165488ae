package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.ImageUtilities;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSArrangementProduct;
import com.lanretro.document.RCSBox;
import com.lanretro.document.RCSGalleryBox;
import com.lanretro.document.RCSHpFile;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class RCSHomeActivity extends Activity {
	/**
	 * Overwritten by every onCreate and returned by getActivity, so callbacks posted from here
	 * reach the most recently created home screen rather than the one that posted them.
	 */
	private static RCSHomeActivity instance;
	/**
	 * Filled from the protocolName string resource inside initWebView just before a
	 * CustomWebClient is built; the client's prefix fields read it at construction, so the
	 * assignment has to come first or the prefixes start with "null".
	 */
	private String PROTOCOL_NAME = null;

	/**
	 * Compared with the screen_type string resource in convertToAndroidPixel; any value other than
	 * these two is sized like the 10-inch case.
	 */
	public static final String TABLET_7_INCH = "7-inch-tablet";
	public static final String TABLET_10_INCH = "10-inch-tablet";
	/**
	 * Lets createBars populate the bars at most once for this instance; reset to false at the
	 * start of onCreate.
	 */
	private volatile boolean isAlreadyCreated = false;

	/**
	 * Loaders for the bottom gallery images, keyed by local image name; a new loader for a name
	 * releases and replaces the old one, and the whole map is released in onDestroy or when the
	 * gallery is hidden while offline.
	 */
	private HashMap<String, RCSHomeImageAsyncLoader> bottonBarImages = new HashMap<String, RCSHomeImageAsyncLoader>();
	/**
	 * Loaders for the right bar boxes and the large preview image, keyed by local image name and
	 * released in onDestroy.
	 */
	private HashMap<String, RCSHomeImageAsyncLoader> rightBarImages = new HashMap<String, RCSHomeImageAsyncLoader>();

	/**
	 * Advertising image data taken from RCSBanner; setManigliaImage, setPiedoneImage and
	 * openPiedoneLink read it, and onResume clears it when the screen counts as restarted.
	 */
	private ImageProperties imagePropertiesRef = null;
	/**
	 * True while the footer advert is expanded; the handle toggles it, the close button forces it
	 * false, and setCorrectDimensionADV chooses its layout from it.
	 */
	private boolean homePiedoneOpen = false;

	/**
	 * Private file holding the day the subscription popup was last shown, written by
	 * markOpenedToday and compared by wasOpenedToday.
	 */
	private static final String LAST_OPENED_DATE_FILE = "popup.last.date";

	private boolean homeRestarted = false;

	public enum homeStatus{VOID,STARTED};
	/**
	 * VOID after creation or after leaving through one of this screen's own actions; onResume sets
	 * STARTED, so a later resume that still finds STARTED is treated as a restart and the adverts
	 * are reloaded.
	 */
	private homeStatus statusHomeActivity = homeStatus.VOID;
	
	/**
	 * True from onCreate until the end of the first onResume, so that resume skips the
	 * online/offline gallery check that onCreate has just done through createBottomBar.
	 */
	private boolean creatingHomeActivity = true;
	
	public static RCSHomeActivity getActivity() {
		return instance;
	}

	/**
	 * Reapplies orientation-dependent sizes in place: the fixed right bar widths, fresh downloads
	 * into the right boxes, the scaled layout (which rewrites the right bar width again), and the
	 * advert images for the new orientation; any failure is logged instead of propagating.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			setRightBarLayout(newConfig);
			RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
			if (rcsHpFile != null)
				createRightBar(rcsHpFile);
			setCorrectDimensions(newConfig);
			initBannerView();
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-onConfigurationChanged", 16, tr);
		}
	}

	/**
	 * Sets the right bar to 390 raw pixels in landscape or 180 in portrait and resizes the image
	 * button inside every non-spacer child; setCorrectDimensions later overwrites the bar width
	 * with scaled values.
	 */
	public void setRightBarLayout(Configuration newConfig) {
		try {
			ViewGroup homeRightBar = (ViewGroup) findViewById(R.id.homeRightBar);
			ViewGroup.LayoutParams homeRightBarPar = homeRightBar.getLayoutParams();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				homeRightBarPar.width = 390;
				for (int i = 0; i < homeRightBar.getChildCount(); i++) {
					View container = homeRightBar.getChildAt(i);
					// Children whose tag starts with "spacer" hold no image button, so they are
					// skipped before the lookup that would otherwise return null.
					if (container.getTag() != null && container.getTag().toString().startsWith("spacer"))
						continue;
					ImageButton homeRightBarItemImage = (ImageButton) container
							.findViewWithTag("homeRightBarItemImage");
					ViewGroup.LayoutParams homeRightBarItemImagePar = homeRightBarItemImage.getLayoutParams();
					// In landscape the box images become wide strips (302 by 45 or 60 design
					// pixels); in portrait below they become near-square tiles.
					homeRightBarItemImagePar.width = convertToAndroidPixel(302, 302, false);
					homeRightBarItemImagePar.height = convertToAndroidPixel(45, 60, false);
					homeRightBarItemImage.setLayoutParams(homeRightBarItemImagePar);
				}
			} else {
				homeRightBarPar.width = 180;
				for (int i = 0; i < homeRightBar.getChildCount(); i++) {
					View container = homeRightBar.getChildAt(i);
					Object tag = container.getTag();
					if (container.getTag() != null && container.getTag().toString().startsWith("spacer"))
						continue;
					ImageButton homeRightBarItemImage = (ImageButton) container
							.findViewWithTag("homeRightBarItemImage");
					ViewGroup.LayoutParams homeRightBarItemImagePar = homeRightBarItemImage.getLayoutParams();
					homeRightBarItemImagePar.width = convertToAndroidPixel(115, 133, true);
					homeRightBarItemImagePar.height = convertToAndroidPixel(100, 154, true);
					homeRightBarItemImage.setLayoutParams(homeRightBarItemImagePar);
				}
			}
			homeRightBar.setLayoutParams(homeRightBarPar);
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-setRightBarLayout", 16, tr);
		}
	}

	@Override
	protected void onDestroy() {
		// WebView cleanup and loader release sit inside the try so a failure is logged without
		// skipping super.onDestroy, which runs last.
		LogHandler.log("RCSWebView.onDestroy", 16);

		try {
			WebView mWebView = (WebView) findViewById(R.id.homeButtonItemWeb);
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.clearHistory();
				mWebView.clearFormData();
				mWebView.clearView();
				mWebView.freeMemory();
				mWebView.clearCache(true);
				mWebView.destroyDrawingCache();
			}
			releaseBottomBarImages();
			releaseRightBarImages();
		} catch (Throwable tr) {
			LogHandler.log("RCSWebView.onDestroy", 16, tr);
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		try {
			LogHandler.log("RCSWebView.onLowMemory", 16);
			WebView mWebView = (WebView) findViewById(R.id.homeButtonItemWeb);
			if (mWebView != null) {
				mWebView.freeMemory();
				mWebView.clearCache(true);
				mWebView.destroyDrawingCache();
			}
			System.gc();
			Thread.yield();
			super.onLowMemory();
		} catch (Throwable tr) {
			LogHandler.log("RCSWebView.onLowMemory", 16, tr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			creatingHomeActivity = true;
			isAlreadyCreated = false;
			LogHandler.log("RCSHomeActivity-onCreate", 16);
			// The layout has to be inflated before any findViewById below, and instance is set
			// before the banner code because that code wraps getActivity() in a WeakReference.
			setContentView(R.layout.home);

			instance = this;
			setRightBarLayout(getResources().getConfiguration());
			createElements();
			ImageButton wwwButton = (ImageButton) findViewById(R.id.homeTopBarWWW);
			wwwButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					openWebView();
				}
			});
			ImageButton profiloButton = (ImageButton) findViewById(R.id.homeTopBarSettings);
			profiloButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showProfilo();
				}
			});

			// Sizing runs after createElements so the views that received images and listeners are
			// the ones being resized.
			setCorrectDimensions(getResources().getConfiguration());

			ImageButton homeManigliaButton = (ImageButton) findViewById(R.id.homeOpenADVbtn);
			homeManigliaButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					openClosePiedone();
				}
			});
			ImageButton homeCloseButton = (ImageButton) findViewById(R.id.homeCloseADVbtn);
			homeCloseButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					homePiedoneOpen = false;
					setCorrectDimensionADV(homePiedoneOpen);
				}
			});
			ImageButton homePiedoneButton = (ImageButton) findViewById(R.id.homePiedoneButton);
			homePiedoneButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					openPiedoneLink();
					statusHomeActivity = homeStatus.VOID;
				}
			});

			RCSBanner bnr = RCSMainActivity.getActivity().getBanner();
			// If the banner already points at a home screen, the reference is swapped to this
			// instance and the banner's current image properties are applied right away; otherwise
			// the properties are applied only if the banner has already loaded them.
			if (bnr.homeActivity != null) {
				bnr.homeActivity = null;
				bnr.homeActivity = new WeakReference<RCSHomeActivity>(getActivity());
				
				imagePropertiesRef = bnr.getImageProperties();
				initBannerView();
			} else {
				bnr.homeActivity = new WeakReference<RCSHomeActivity>(getActivity());
				// the banner may have loaded before this screen was created
				if (bnr.getImageProperties() != null)
					setupADV(bnr.getImageProperties());
			}

			// Shows the subscription popup unless the user is subscribed or it was already shown
			// today.
			handlePopUp();
			
			// The no-connection alert appears only while the static flag on RCSMainActivity is
			// false, and the flag is then set, so it shows at most once until that flag is cleared
			// elsewhere.
			if(!NetworkUtilities.isOnline(this)) {
				if(!RCSMainActivity.noConnMessageShown)
					CustomAlerts.showAlert("Attenzione", "Connettivit\u00e0 assente, alcuni contenuti potrebbero non essere visibili in modalit\u00e0 offline", this);
				RCSMainActivity.noConnMessageShown = true;
			}
			
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-onCreate", 16, tr);
		}
	}

	/**
	 * Fills the title and both bars, then binds the preview button to the link of the first box in
	 * the list, whatever that box's position or type.
	 */
	public void createElements() {
		createTitle();
		createBars();
		RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
		if (rcsHpFile != null && rcsHpFile.getBoxes() != null && !rcsHpFile.getBoxes().isEmpty())
			setImagePreview(rcsHpFile.getBox(0).getLink());

	}

	private void createTitle() {
		RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
		if (rcsHpFile != null) {
			TextView titleView = (TextView) findViewById(R.id.homeTitle);
			if (titleView != null) {
				titleView.setTypeface(null, Typeface.ITALIC);
				titleView.setText(rcsHpFile.getHpTitle());
			}
		}
	}

	/**
	 * Does nothing when the home page file is not loaded yet or the bars were already built for
	 * this instance.
	 */
	private void createBars() {
		RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
		if (rcsHpFile != null && !isAlreadyCreated) {
			isAlreadyCreated = true;
			createBottomBar(rcsHpFile);
			createRightBar(rcsHpFile);
		}
	}

	/**
	 * Passes each box with its list index; createBox treats index 1 as the TV link when opening
	 * it.
	 */
	public void createRightBar(RCSHpFile rcsHpFile) {
		if (rcsHpFile.getBoxes() != null) {
			for (int j = 0; j < rcsHpFile.getBoxes().size(); j++) {
				createBox(rcsHpFile.getBox(j), j);
			}
		}
	}

	/**
	 * While offline the whole gallery row is hidden and no gallery downloads start; onResume
	 * rebuilds and shows it once the device is online again.
	 */
	public void createBottomBar(RCSHpFile rcsHpFile) {
		if(!NetworkUtilities.isOnline(this))
			findViewById(R.id.homeButtonBar).setVisibility(View.INVISIBLE);
		else {
			if (rcsHpFile.getGalleryboxes() != null) {
				for (int i = 0; i < rcsHpFile.getGalleryboxes().size(); i++) {
					createGalleryBox(rcsHpFile.getGalleryBox(i));
				}
			}
		}
	}

	private void releaseRightBarImages() {
		// Keys are copied to an array first, then each loader releases its image and the map is
		// emptied.
		Object[] key = rightBarImages.keySet().toArray();
		for (int i = 0; i < key.length; i++) {
			rightBarImages.get(key[i]).releaseImage();
		}
		rightBarImages.clear();
	}

	private void releaseBottomBarImages() {
		Object[] key = bottonBarImages.keySet().toArray();
		for (int i = 0; i < key.length; i++) {
			bottonBarImages.get(key[i]).releaseImage();
		}
		bottonBarImages.clear();
	}

	private void setImagePreview(final String link) {
		try {
			ImageButton homePreviewButton = (ImageButton) findViewById(R.id.homePreviewButton);
			if (homePreviewButton != null) {
				homePreviewButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						tappedHomeButton(link);
					}
				});
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-setImagePreview", 16, tr);
		}
	}

		/**
		 * Marks the application as being at home, finishes this screen with a fade, and resets the
		 * Omnitour first-page flag; the instance is reached through getActivity, so it finishes
		 * the most recently created home screen.
		 */
		public void closeHomeActivity() {
			try {
				LogHandler.log("RCSHomeActivity-closeHomeActivity", 16);
				RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_HOME);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				RCSOmnitour.setNoTraceFirstPage(false);
				System.gc();
				Thread.yield();
			} catch (Throwable tr) {
				LogHandler.log("RCSHomeActivity-closeHomeActivity", 16, tr);
			}
		}

	private void createBox(final RCSBox box, final int j) {
		try {
			LinearLayout homeRightBar = (LinearLayout) findViewById(R.id.homeRightBar);
			// A box is placed into the right bar child tagged "homeRightBarItem" plus its
			// position; when no such child exists it may instead be the preview.
			ViewGroup item = (ViewGroup) homeRightBar.findViewWithTag("homeRightBarItem" + box.getPos());
			if (item != null) {
				ImageButton homeButtonItemImage = (ImageButton) item.findViewWithTag("homeRightBarItemImage");
				ProgressBar homeButtonItemProgress = (ProgressBar) item.findViewWithTag("homeRightBarItemProgress");
				RCSHomeImageAsyncLoader image = new RCSHomeImageAsyncLoader();
				image.downloadImgAtURL(homeButtonItemImage, homeButtonItemProgress, box.getURLImage(),
						box.getLocalNameImage(), "hpimages", this, box.getTimestamp());
				// Replacing a loader for the same image name releases the earlier one first, so
				// repeated calls from onConfigurationChanged leave one loader per name.
				if (rightBarImages.containsKey(box.getLocalNameImage())) {
					rightBarImages.get(box.getLocalNameImage()).releaseImage();
					rightBarImages.remove(box.getLocalNameImage());
				}
				rightBarImages.put(box.getLocalNameImage(), image);

				final String link = box.getLink();
				homeButtonItemImage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The TV flag is true only for the box at list index 1.
						openBoxWebView(link, j == 1);
					}
				});
			} else if (box.getPos().equals("0") || box.getType().equalsIgnoreCase("pdf")) {
				ViewGroup itemPreview = (ViewGroup) findViewById(R.id.homePreviewContainer);
				ImageButton homeButtonPreviewImage = (ImageButton) itemPreview.findViewWithTag("homePreviewButton");
				ProgressBar homeButtonPreviewProgress = (ProgressBar) itemPreview.findViewWithTag("homePreviewProgress");

				ViewGroup.LayoutParams homeButtonPreviewImagePar = homeButtonPreviewImage.getLayoutParams();
				homeButtonPreviewImagePar.width = convertToAndroidPixel(426, 568, false);
				homeButtonPreviewImagePar.height = convertToAndroidPixel(579, 772, true);
				homeButtonPreviewImage.setLayoutParams(homeButtonPreviewImagePar);

				// The preview download starts only when no loader is stored under that name yet,
				// so later calls keep the existing image instead of downloading again.
				if (!rightBarImages.containsKey(box.getLocalNameImage())) {
					RCSHomeImageAsyncLoader image = new RCSHomeImageAsyncLoader();
					image.downloadImgAtURL(homeButtonPreviewImage, homeButtonPreviewProgress, box.getURLImage(),
							box.getLocalNameImage(), "hpimages", this, box.getTimestamp());
					rightBarImages.put(box.getLocalNameImage(), image);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-createBox", 16, tr);
		}
	}

	/**
	 * Fills the bottom gallery child tagged "homeButtonItem" plus the box position; an item
	 * without a title is hidden, position "4" is the embedded web page slot, and every other
	 * position gets a tappable image.
	 */
	private void createGalleryBox(final RCSGalleryBox galleryBox) {
		try {
			LinearLayout homeButtonBar = (LinearLayout) findViewById(R.id.homeButtonBar);
			LinearLayout item = (LinearLayout) homeButtonBar.findViewWithTag("homeButtonItem" + galleryBox.getPos());
			if (item != null) {
				if (galleryBox.getTitle() != null && galleryBox.getTitle().length() > 0) {
					TextView homeButtonItemTitle = (TextView) item.findViewWithTag("homeButtonItemTitle");

					if (homeButtonItemTitle != null) {
						ImageButton homeButtonItemImage = (ImageButton) item.findViewWithTag("homeButtonTitleImage");
						HashMap<String, RCSArrangementProduct> arrangementProducts = RCSMainActivity.getActivity()
						.getRCSController().getArrangementProduct();

						String galleryProduct = galleryBox.getProduct();
						String hgLogo = "";
						// The logo URL comes from the arrangement product named by the gallery
						// box; an empty product name or an unknown product leaves it empty and the
						// text title is shown instead.
						if(!galleryProduct.equals("") && arrangementProducts.containsKey(galleryProduct))
							hgLogo = arrangementProducts.get(galleryProduct).getHgLogo();

						// nel caso in cui esiste l'imageView, 
						// viene instanziata l'immagine con il logo
						// altrimenti viene lasciato il titolo 
						if (homeButtonItemImage != null  && 
								arrangementProducts.containsKey(galleryProduct) && 
								hgLogo.length() > 0) {
							ProgressBar homeButtonItemProgress = (ProgressBar) item.findViewWithTag("homeButtonTitleProgress");
							RCSHomeImageAsyncLoader image = new RCSHomeImageAsyncLoader();
							// The local file name is the last path segment of the logo URL, so
							// "a/b/logo.png" is stored as "logo.png"; a URL with no slash gives an
							// empty name.
							int iIndSlash = hgLogo.lastIndexOf("/");
							String sImageName = "";
							if(iIndSlash != -1)
								sImageName = hgLogo.substring(iIndSlash + 1);
							image.downloadImgAtURL(homeButtonItemImage, homeButtonItemProgress, 
									hgLogo,	sImageName , "hpimages", this, galleryBox.getTimestamp());
							//nascondo il titolo
							homeButtonItemTitle.setVisibility(View.INVISIBLE);
						} else {
							ProgressBar homeButtonItemProgress = 
								(ProgressBar) item.findViewWithTag("homeButtonTitleProgress");
							if(homeButtonItemProgress != null)
								homeButtonItemProgress.setVisibility(View.INVISIBLE);
							
							homeButtonItemTitle.setSingleLine();
							homeButtonItemTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
							homeButtonItemTitle.setTextSize(13.0f);
							homeButtonItemTitle.setTypeface(RCSApplicationFont.getBreraTextBold());
							homeButtonItemTitle.setText(galleryBox.getTitle());
						}
						
					}

					// Position "4" (any case) is handled by the else branch as a WebView; every
					// other position downloads its image and binds tappedHomeButton to its link.
					if (galleryBox.getPos().compareToIgnoreCase("4") != 0) {
						ImageButton homeButtonItemImage = (ImageButton) item.findViewWithTag("homeButtonItemImage");
						ProgressBar homeButtonItemProgress = (ProgressBar) item.findViewWithTag("homeButtonItemProgress");

						RCSHomeImageAsyncLoader image = new RCSHomeImageAsyncLoader();
						image.downloadImgAtURL(homeButtonItemImage, homeButtonItemProgress, galleryBox.getURLImage(),
								galleryBox.getLocalNameImage(), "hpimages", this, galleryBox.getTimestamp());
						if (bottonBarImages.containsKey(galleryBox.getLocalNameImage())) {
							bottonBarImages.get(galleryBox.getLocalNameImage()).releaseImage();
							bottonBarImages.remove(galleryBox.getLocalNameImage());
						}
						bottonBarImages.put(galleryBox.getLocalNameImage(), image);

						final String link = galleryBox.getLink();
						homeButtonItemImage.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								tappedHomeButton(link);
							}
						});
					} else {
						// The web slot is shown only for type "url", while online, with a
						// non-empty URL; in every other case the whole item is hidden.
						if (galleryBox.getType().equals("url") && NetworkUtilities.isOnline(this)) {
							WebView homeButtonItemWeb = (WebView) item.findViewWithTag("homeButtonItemWeb");
							if(galleryBox.getUrl() != null && galleryBox.getUrl().length() > 0)
								initWebView(homeButtonItemWeb, galleryBox);
							else
								item.setVisibility(View.INVISIBLE);
						} else {
							item.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					item.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeActivity-createGalleryBox", 16, tr);
		}
	}

	protected void tappedHomeButton(String link) {
		final String SFOGLIA_COMMAND = "sfoglia";
		final String CORRIERE_COMMAND = "corriere://";
		final String GAZZETTA_COMMAND = "gazzetta://";
		if (link != null && (link.startsWith(CORRIERE_COMMAND) || link.startsWith(GAZZETTA_COMMAND))) {
			int startIndex;
			if (link.startsWith(CORRIERE_COMMAND)) {
				startIndex = CORRIERE_COMMAND.length();
			} else {
				startIndex = GAZZETTA_COMMAND.length();
			}
			String cleanLink = link.substring(startIndex);
			if (cleanLink.startsWith(SFOGLIA_COMMAND) && cleanLink.length() > SFOGLIA_COMMAND.length()) {
				int index = cleanLink.indexOf(SFOGLIA_COMMAND);
				String sfogliaInfo = cleanLink.substring(index + SFOGLIA_COMMAND.length() + 1);
				String issue = null;
				String product = null;
				String page = null;
				int separatorIndex = sfogliaInfo.indexOf("/");
				if (separatorIndex > 0) {
					issue = sfogliaInfo.substring(0, separatorIndex);
					if (sfogliaInfo.length() > separatorIndex + 1) {
						sfogliaInfo = sfogliaInfo.substring(separatorIndex + 1);
						separatorIndex = sfogliaInfo.indexOf("/");
						if (separatorIndex > 0) {
							product = sfogliaInfo.substring(0, separatorIndex);
							if (sfogliaInfo.length() > separatorIndex + 1) {
								page = sfogliaInfo.substring(sfogliaInfo.indexOf("/") + 1);
							}
						} else {
							product = sfogliaInfo;
						}
					}
				}
				// A missing page defaults to the first page, which loadIssueByProductAndPage turns
				// into index 0.
				if (page == null) {
					page = "1";
				}
				loadIssueByProductAndPage(issue, product, page);
				// The home screen closes even when issue or product could not be parsed and
				// nothing was loaded.
				closeHomeActivity();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result = true;
	        switch(keyCode) {
	            case KeyEvent.KEYCODE_SEARCH:
	                break;
	            case KeyEvent.KEYCODE_BACK:
	            	String appName = RCSMainActivity.getActivity().getString(R.string.app_name);
	                // Gestisce l'uscita dall'applicazione
	            	if(getActivity() != null && !getActivity().isFinishing())
	            		CustomAlerts.exitAlert2("Attenzione", "Sei sicuro di voler uscire dall'applicazione " + appName + "?", getActivity(), RCSMainActivity.getActivity());
	            	break;
	            default:
	                result = super.onKeyDown(keyCode, event);
	                break;
	        }
	        return result;
	}

	private void openBoxWebView(final String link, boolean isCorriereTV) {
		RCSMainActivity.getActivity().createActionBar(false);
		final Intent webPageIntent = new Intent();
		try {
			webPageIntent.setClass(this, RCSWebView.class);
		} catch (Throwable tr) {
			LogHandler.log("RCSMainActivity.openBoxWebView", 16, tr);
			return;
		}
		String cleanUrl = link;
		if (link.startsWith("corriere://web/") || link.startsWith("gazzetta://web/")) {
			int index = -1;
			if (link.startsWith("corriere://web/")) {
				index = "corriere://web/".length();
			} else if (link.startsWith("gazzetta://web/")) {
				index = "gazzetta://web/".length();
			}

			cleanUrl = cleanUrl.substring(index);
		}
		webPageIntent.putExtra("openurl", cleanUrl);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The TV box carries a FORGE_AGENT extra set to true, which RCSWebView reads.
		if(isCorriereTV)
			webPageIntent.putExtra("FORGE_AGENT", Boolean.valueOf(true));
		
		// The network check runs when the posted task executes, so an offline device gets the
		// no-network alert instead of the web screen.
		RCSApplication.getApplicationHandler().post(new Runnable() {

			public void run() {
				if(NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {
					RCSMainActivity.getActivity().startActivity(webPageIntent);
					RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				}
				else
					CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoNetworkTitle(RCSHomeActivity.getActivity()),
							DocumentControllerMain.getAppMessage().getNoNetworkMessage(RCSHomeActivity.getActivity()),
							RCSHomeActivity.getActivity());
			}
		});
		// Marks the screen as left through its own action, so the next onResume does not reset the
		// adverts.
		statusHomeActivity = homeStatus.VOID;

	}
	
	private void setCorrectDimensions(Configuration configuration) {
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 
			setCorrectDimensionsPortrait();
		else
			setCorrectDimensionsLandscape();
	}

	/**
	 * Scales every region for landscape; the right bar children are given heights that add up to
	 * the main container height so the boxes sit centred between the first and last spacer
	 * children.
	 */
	private void setCorrectDimensionsLandscape(){
		try {

			// Home top bar
			View homeTopBar = findViewById(R.id.homeTopBar);
			ViewGroup.LayoutParams homeTopBarPar = homeTopBar.getLayoutParams();
			homeTopBarPar.height = convertToAndroidPixel(50, 60, true);
			homeTopBar.setLayoutParams(homeTopBarPar);

			// Sub Home Top Bar
			View homeSubTopBar = findViewById(R.id.homeSubTopBar);
			ViewGroup.LayoutParams homeSubTopBarPar = homeSubTopBar.getLayoutParams();
			homeSubTopBarPar.height = convertToAndroidPixel(30, 40, true);
			homeSubTopBar.setLayoutParams(homeSubTopBarPar);

			// Home Container
			View mainContainer = findViewById(R.id.homeMainContainer);
			ViewGroup.LayoutParams mainContainerPar = mainContainer.getLayoutParams();
			mainContainerPar.height = convertToAndroidPixel(284, 376, true);
			mainContainerPar.width = convertToAndroidPixel(1024, 1280, false);
			mainContainer.setLayoutParams(mainContainerPar);

			// Vertical Separator
			View homeVerticalSeparator = findViewById(R.id.homeVerticalSeparator);
			homeVerticalSeparator.setVisibility(View.INVISIBLE);

			int mainContH = mainContainerPar.height;
			// Right Bar
			View rightBarContainer = findViewById(R.id.homeRightBar);
			ViewGroup.LayoutParams rightBarContainerPar = rightBarContainer.getLayoutParams();
			rightBarContainerPar.width = convertToAndroidPixel(410, 482, false);
			rightBarContainer.setLayoutParams(rightBarContainerPar);

			LinearLayout homeRightBar = (LinearLayout) findViewById(R.id.homeRightBar);
			int views = homeRightBar.getChildCount();
			// The first and last children of the right bar are spacers, so the number of boxes is
			// the child count minus two.
			int boxs = views - 2;

			int boxsHeight = convertToAndroidPixel(42, 60, true);
			int boxsWidth = convertToAndroidPixel(410, 482, false);
			int boxsImageWidth = convertToAndroidPixel(100, 302, false);
			int boxsPad = convertToAndroidPixel(8, 9, true);
			//dati elementi
			int boxesSum = boxsHeight * boxs + (boxs - 1) * 2 * boxsPad; 
			int topBottomSpacer = (mainContH - boxesSum) / 2 ;
			for (int i = 0; i < homeRightBar.getChildCount(); i++) {
				View v = homeRightBar.getChildAt(i);
				ViewGroup.LayoutParams paramBox = v.getLayoutParams();
				paramBox.width = boxsWidth;
				// The first and last boxes get padding on their inner side only, middle boxes on
				// both sides, matching the 2*padding per gap counted in boxesSum.
				if(i == 0)
					paramBox.height = topBottomSpacer;
				else if (i == 1) 
					paramBox.height = boxsHeight + boxsPad;
				else if (i == views - 2) 
					paramBox.height = boxsPad + boxsHeight;
				else if (i == views - 1) 
					paramBox.height = topBottomSpacer;
				else 
					paramBox.height = boxsPad + boxsHeight + boxsPad;
				v.setLayoutParams(paramBox);
				//image dimensione
				if(i > 0 && i < views - 1) {
					View imageInside = v.findViewWithTag("homeRightBarItemImage");
					if(imageInside != null) {
						ViewGroup.LayoutParams imageInsidePar = imageInside.getLayoutParams();
						imageInsidePar.height = convertToAndroidPixel(45, 60, true);
						imageInsidePar.width = convertToAndroidPixel(302, 302, false);
						imageInside.setLayoutParams(imageInsidePar);
					}
				}
			}

			// Gallery Container
			View homeGallery = findViewById(R.id.homeButtonBar);
			ViewGroup.LayoutParams homeGalleryPar = homeGallery.getLayoutParams();
			homeGalleryPar.height = convertToAndroidPixel(196, 266, true);
			homeGallery.setLayoutParams(homeGalleryPar);

			LinearLayout homeGalleryBar = (LinearLayout) findViewById(R.id.homeButtonBar);
			int galleryWidth = homeGalleryPar.width;
			int galleryViews = homeGalleryBar.getChildCount();

			int oggiPerTeWidth = convertToAndroidPixel(236, 330, false);
			// The last child gets the fixed slot width and each other child a quarter of what
			// remains; for example a width of 1920 and a slot of 495 leave (1920 - 495) / 4 = 356
			// for each.
			int singleGalleryObjW = (galleryWidth - oggiPerTeWidth) / 4;
			for (int i = 0; i < galleryViews; i++) {
				View v = homeGalleryBar.getChildAt(i);
				ViewGroup.LayoutParams paramBox = v.getLayoutParams();
				if(i == galleryViews - 1){ 
					paramBox.width = oggiPerTeWidth;
				}
				else {
					paramBox.width = singleGalleryObjW;
				}
				v.setLayoutParams(paramBox);
				View imageInside = v.findViewWithTag("homeButtonItemImage");
				if(imageInside != null) {
					ViewGroup.LayoutParams imageInsidePar = imageInside.getLayoutParams();
					if(i != galleryViews - 1) {
						imageInsidePar.height = convertToAndroidPixel(134, 178, true);
						imageInsidePar.width = convertToAndroidPixel(102, 135, false);
					}
					imageInside.setLayoutParams(imageInsidePar);
				}
			}

			WebView homeButtonItemWeb = (WebView) findViewById(R.id.homeButtonItemWeb);
			ViewGroup.LayoutParams paramBoxWV = homeButtonItemWeb.getLayoutParams();
			paramBoxWV.height = convertToAndroidPixel(134, 178, true);
			paramBoxWV.width = convertToAndroidPixel(111, 149, false);
			homeButtonItemWeb.setLayoutParams(paramBoxWV);

			// Gallery Banner Bar
			View bannerBar = findViewById(R.id.homeBannerBar);
			ViewGroup.LayoutParams bannerBarPar = bannerBar.getLayoutParams();
			bannerBarPar.height = convertToAndroidPixel(42, 52, true);
			bannerBar.setLayoutParams(bannerBarPar);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Portrait counterpart of the landscape sizing: it also sizes the preview and the vertical
	 * separator, makes the separator visible, and sets a fixed height on every gallery child, but
	 * leaves the right bar images to setRightBarLayout.
	 */
	private void setCorrectDimensionsPortrait() {
		try {
			
			// Home top bar
			View homeTopBar = findViewById(R.id.homeTopBar);
			ViewGroup.LayoutParams homeTopBarPar = homeTopBar.getLayoutParams();
			homeTopBarPar.height = convertToAndroidPixel(64, 70, true);
			homeTopBar.setLayoutParams(homeTopBarPar);

			// Sub Home Top Bar
			View homeSubTopBar = findViewById(R.id.homeSubTopBar);
			ViewGroup.LayoutParams homeSubTopBarPar = homeSubTopBar.getLayoutParams();
			homeSubTopBarPar.height = convertToAndroidPixel(34, 38, true);
			homeSubTopBar.setLayoutParams(homeSubTopBarPar);
			
			// Home Container
			View mainContainer = findViewById(R.id.homeMainContainer);
			ViewGroup.LayoutParams mainContainerPar = mainContainer.getLayoutParams();
			mainContainerPar.height = convertToAndroidPixel(668, 850, true);
			mainContainerPar.width = convertToAndroidPixel(600, 800, false);
			mainContainer.setLayoutParams(mainContainerPar);

			// Preview Container
			View previewContainer = findViewById(R.id.homePreviewContainer);
			ViewGroup.LayoutParams previewContainerPar = previewContainer.getLayoutParams();
			previewContainerPar.height = convertToAndroidPixel(668, 850, true);
			previewContainerPar.width = convertToAndroidPixel(462, 616, false);
			previewContainer.setLayoutParams(previewContainerPar);

			// Preview Button
			View homePreview = findViewById(R.id.homePreviewButton);
			ViewGroup.LayoutParams homePreviewPar = homePreview.getLayoutParams();
			homePreviewPar.height = convertToAndroidPixel(579, 772, true);
			homePreviewPar.width = convertToAndroidPixel(426, 568, false);
			homePreview.setLayoutParams(homePreviewPar);

			// Vertical Separator
			View homeVerticalSeparator = findViewById(R.id.homeVerticalSeparator);
			ViewGroup.LayoutParams homeVerticalSeparatorPar = homeVerticalSeparator.getLayoutParams();
			homeVerticalSeparatorPar.height = convertToAndroidPixel(579, 772, true);
			homeVerticalSeparator.setLayoutParams(homeVerticalSeparatorPar);
			homeVerticalSeparator.setVisibility(View.VISIBLE);

			int mainContH = mainContainerPar.height;
			// Right Bar
			View rightBarContainer = findViewById(R.id.homeRightBar);
			ViewGroup.LayoutParams rightBarContainerPar = rightBarContainer.getLayoutParams();
			rightBarContainerPar.width = convertToAndroidPixel(136, 180, false);
			rightBarContainer.setLayoutParams(rightBarContainerPar);

			LinearLayout homeRightBar = (LinearLayout) findViewById(R.id.homeRightBar);
			int views = homeRightBar.getChildCount();
			int boxs = views - 2;

			int boxsHeight = convertToAndroidPixel(115, 154, true);
			int boxsWidth = convertToAndroidPixel(136, 180, false);
			int boxsImageWidth = convertToAndroidPixel(100, 133, false);
			int boxsPad = convertToAndroidPixel(15, 15, true);
			//dati elementi
			int boxesSum = boxsHeight * boxs + (boxs - 1) * 2 * boxsPad; 
			int topBottomSpacer = (mainContH - boxesSum) / 2 ;
			for (int i = 0; i < homeRightBar.getChildCount(); i++) {
				View v = homeRightBar.getChildAt(i);
				ViewGroup.LayoutParams paramBox = v.getLayoutParams();
				paramBox.width = boxsWidth;
				if(i == 0)
					paramBox.height = topBottomSpacer;
				else if (i == 1) 
					paramBox.height = boxsHeight + boxsPad;
				else if (i == views - 2) 
					paramBox.height = boxsPad + boxsHeight;
				else if (i == views - 1) 
					paramBox.height = topBottomSpacer;
				else 
					paramBox.height = boxsPad + boxsHeight + boxsPad;
				v.setLayoutParams(paramBox);
			}

			// Gallery Container
			View homeGallery = findViewById(R.id.homeButtonBar);
			ViewGroup.LayoutParams homeGalleryPar = homeGallery.getLayoutParams();
			homeGalleryPar.height = convertToAndroidPixel(216, 265, true);
			homeGallery.setLayoutParams(homeGalleryPar);

			LinearLayout homeGalleryBar = (LinearLayout) findViewById(R.id.homeButtonBar);
			int galleryWidth = homeGalleryPar.width;
			int galleryViews = homeGalleryBar.getChildCount();

			int oggiPerTeWidth = convertToAndroidPixel(136, 180, false);
			// Same split as landscape, except the last slot uses the narrower 136 or 180 design
			// width.
			int singleGalleryObjW = (galleryWidth - oggiPerTeWidth) / 4;
			for (int i = 0; i < galleryViews; i++) {
				View v = homeGalleryBar.getChildAt(i);
				ViewGroup.LayoutParams paramBox = v.getLayoutParams();
				if(i == galleryViews - 1){ 
					paramBox.width = oggiPerTeWidth;
				}
				else {
					paramBox.width = singleGalleryObjW;
				}
				paramBox.height = convertToAndroidPixel(214, 265, true);
				v.setLayoutParams(paramBox);
				View imageInside = v.findViewWithTag("homeButtonItemImage");
				if(imageInside != null) {
					ViewGroup.LayoutParams imageInsidePar = imageInside.getLayoutParams();
					if(i != galleryViews - 1) {
						imageInsidePar.height = convertToAndroidPixel(134, 178, true);
						imageInsidePar.width = convertToAndroidPixel(102, 135, false);
					}
					imageInside.setLayoutParams(imageInsidePar);
				}
			}

			WebView homeButtonItemWeb = (WebView) findViewById(R.id.homeButtonItemWeb);
			ViewGroup.LayoutParams paramBoxWV = homeButtonItemWeb.getLayoutParams();
			paramBoxWV.height = convertToAndroidPixel(134, 178, true);
			paramBoxWV.width = convertToAndroidPixel(111, 149, false);
			homeButtonItemWeb.setLayoutParams(paramBoxWV);

			// Gallery Banner Bar
			View bannerBar = findViewById(R.id.homeBannerBar);
			ViewGroup.LayoutParams bannerBarPar = bannerBar.getLayoutParams();
			bannerBarPar.height = convertToAndroidPixel(48, 64, true);
			bannerBar.setLayoutParams(bannerBarPar);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Real pixel size of the default display, read each time it is needed so it follows rotation.
	 */
	private DisplayMetrics getScreenDimension() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	/**
	 * Converts a design-pixel value for the 7-inch (600x1024) or 10-inch (800x1280) reference into
	 * real pixels by the ratio of the device dimension to the matching reference side, rounding
	 * down.
	 */
	private int convertToAndroidPixel(int RCSPixel7Inch, int RCSPixel10Inch, boolean isHeight) {
		boolean is7inch;
		String tabletSize = getTabletSize();
		if(tabletSize.equals(TABLET_7_INCH))
			is7inch = true;
		else if(tabletSize.equals(TABLET_10_INCH))
			is7inch = false;
		else {
			// Screen types other than the two known values fall back to the 10-inch reference.
			is7inch = false;
		}
		
  	boolean isLandscape;
		Configuration conf = getResources().getConfiguration();
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		else
			isLandscape = false;
		
		float rcs_7_w = 600;
		float rcs_7_h = 1024;
		float rcs_10_w = 800;
		float rcs_10_h = 1280;
		
		DisplayMetrics mtr = getScreenDimension();

		float this_device_w = mtr.widthPixels;
		float this_device_h = mtr.heightPixels;
		
		float rcs_w;
		float rcs_h;
		int RCSPixel;
		int result;
		
		if(is7inch) { 
			RCSPixel = RCSPixel7Inch;
			rcs_w = rcs_7_w;
			rcs_h = rcs_7_h;
		} else {
			RCSPixel = RCSPixel10Inch;
			rcs_w = rcs_10_w;
			rcs_h = rcs_10_h;
		}
		
		// In landscape the short reference side scales heights and the long side scales widths; on
		// a 10-inch 1920x1200 landscape screen, height 54 becomes floor(1200/800*54) = 81 and
		// width 226 becomes floor(1920/1280*226) = 339.
		if(isHeight) {
			if(isLandscape)
				result = (int)Math.floor((this_device_h / rcs_w) * (RCSPixel));
				else
					result = (int)Math.floor((this_device_h / rcs_h) * (RCSPixel));
		} else {
			if(isLandscape)
				result = (int)Math.floor((this_device_w / rcs_h) * (RCSPixel));
				else
					result = (int)Math.floor((this_device_w / rcs_w) * (RCSPixel));
		}
		return result;
	}

	/**
	 * Opens the site address from the webLink string resource in RCSWebView, with the same posted
	 * online check as openBoxWebView.
	 */
	private void openWebView() {
		final Intent webPageIntent = new Intent();
		try {
			webPageIntent.setClass(this, RCSWebView.class);
		} catch (Throwable tr) {
			LogHandler.log("RCSMainActivity.openWebView", 16, tr);
			return;
		}
		String url = getString(R.string.webLink);
		webPageIntent.putExtra("openurl", url);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RCSApplication.getApplicationHandler().post(new Runnable() {

			public void run() {
				if(NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {
					RCSMainActivity.getActivity().startActivity(webPageIntent);
					RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				}
				else
					CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoNetworkTitle(RCSHomeActivity.getActivity()),
							DocumentControllerMain.getAppMessage().getNoNetworkMessage(RCSHomeActivity.getActivity()),
							RCSMainActivity.getActivity());
			}
		});
		statusHomeActivity = homeStatus.VOID;
	}

	
	/**
	 * Shows the profile only when a payment client exists, its login succeeded and the
	 * subscription is valid; every other case shows the subscription screen.
	 */
	protected void showProfilo() {
		RCSMainActivity.getActivity().createActionBar(false);
		MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
		if(mobilePayClient != null) {
			if (mobilePayClient.getLoginItem() != null && mobilePayClient.getLoginItem().isStatusSuccess()) {
				if (mobilePayClient.isSubscriptionValid()) {
					RCSMainActivity.getActivity().showProfilo();
				} else {
					RCSMainActivity.getActivity().showAbbonamento();
				}
			} else {
				RCSMainActivity.getActivity().showAbbonamento();
			}
		} else {
			RCSMainActivity.getActivity().showAbbonamento();
		}
		statusHomeActivity = homeStatus.VOID;
	}

	/**
	 * Navigates to an issue page: if the requested issue and product match the current ones
	 * (ignoring case) it jumps to the page, or reloads the issue without a valid subscription;
	 * otherwise it searches the product issue list and loads the match.
	 */
	public void loadIssueByProductAndPage(String issue, String product, String page) {

		// A link without issue or product names nothing to load.
		if (issue == null || product == null)
			return;
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
		Issue currentIssue = documentController.getCurrentIssue();
		RCSProduct currentProduct = currentIssue.getProduct();
		// Page numbers in links start at 1, so page "3" becomes gallery index 2.
		boolean sameIssue = (currentIssue.getIssueName().compareToIgnoreCase(issue) == 0);
		if(sameIssue && currentProduct.getName().compareToIgnoreCase(product) == 0) {
			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			boolean subscriptionValid = false;
			if(mobilePayClient != null) {
				subscriptionValid = mobilePayClient.isSubscriptionValid();
			}
			if(subscriptionValid)	{
				((RCSDocumentLoadingRate) DocumentControllerMain.getLoadingRateDelegate()).runDownload();
				if(page != null)
					gallery.jumpToPage(Integer.parseInt(page) -1);
				else
					gallery.jumpToPage(0);
			} else {
				// Without a valid subscription the current issue is loaded again through the
				// controller instead of jumping to the page.
				documentController.loadIssue(issue, currentProduct, null);
			}
		} else {
			// Each RCSProductIssue is itself a Vector of RCSProduct, so the inner loop scans the
			// products published under the matching issue name.
			Vector<RCSProductIssue> productIssues = documentController.getProductIssues();

			for(int i = 0; i < productIssues.size(); i++) {
				if(productIssues.elementAt(i).getName().compareToIgnoreCase(issue) == 0) {
					Vector<RCSProduct> products = productIssues.elementAt(i); 
					for(int j = 0; j < products.size(); j++) {
						if(products.elementAt(j).getName().compareToIgnoreCase(product) == 0) {
							documentController.loadIssue(productIssues.elementAt(i).getName(), products.elementAt(j), null);
							((RCSDocumentLoadingRate) DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
							if(page != null)
								gallery.setGalleryStartPoint(Integer.parseInt(page) -1);
							// The break leaves only the product loop; the issue loop keeps
							// scanning the remaining entries.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the screen_type string resource, expected to equal one of the two tablet constants.
	 */
	public String getTabletSize() {
		String size = getResources().getString(R.string.screen_type);
		return size;
	}

	/**
	 * Entry point for the banner once its images are ready: stores the properties and applies
	 * handle, footer image and sizes.
	 */
	public void setupADV(ImageProperties imageProperties) {
		imagePropertiesRef = imageProperties;
		initBannerView();
	}
	
	/**
	 * Uses the current orientation to pick the footer image, then reapplies the advert sizes for
	 * the current homePiedoneOpen state.
	 */
	private void initBannerView() {
		boolean isLandscape = false;
		Configuration conf = getResources().getConfiguration();
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		else {
			isLandscape = false;
		}

		setManigliaImage();
		setPiedoneImage(isLandscape);
		setCorrectDimensionADV(false);
	}
	/**
	 * Shows the footer image for the orientation, scaled down to the display width with its
	 * proportions kept when wider; narrower images are shown at their own size.
	 */
	private void setPiedoneImage(boolean isLandscape){
		ImageButton imageButtonPiedone = (ImageButton) findViewById(R.id.homePiedoneButton);
		if(isLandscape) {
			DisplayMetrics mtr = getScreenDimension();
			int displayWidth = mtr.widthPixels;
			int widthImage = imagePropertiesRef.getWidthPiedoneLan();
			int heightImage = imagePropertiesRef.getHeightPiedoneLan();
			
			Bitmap imageBitmapPiedoneLan= ImageUtilities.bitmapFromFile(imagePropertiesRef.originalBitmapPiedoneLan, false);
			if (widthImage > displayWidth)
			{
				// Height is multiplied before dividing to keep integer precision: a 1600x200 image
				// on a 1280-wide display becomes 200*1280/1600 = 160 high and 1280 wide.
				heightImage = (heightImage * displayWidth) / widthImage;
				widthImage = displayWidth;
				imageBitmapPiedoneLan = Bitmap.createScaledBitmap(imageBitmapPiedoneLan, widthImage, heightImage, true); 
			}
			imageButtonPiedone.setImageResource(R.drawable.tiny);
			imageButtonPiedone.setImageBitmap(imageBitmapPiedoneLan);
		} else {
			DisplayMetrics mtr = getScreenDimension();
			int displayWidth = mtr.widthPixels;
			int widthImage = imagePropertiesRef.getWidthPiedonePor();
			int heightImage = imagePropertiesRef.getHeightPiedonePor();
						
			Bitmap imageBitmapPiedonePor= ImageUtilities.bitmapFromFile(imagePropertiesRef.originalBitmapPiedonePor, false);
			if (widthImage > displayWidth)
			{
				heightImage = (heightImage * displayWidth) / widthImage;
				widthImage = displayWidth;
				imageBitmapPiedonePor = Bitmap.createScaledBitmap(imageBitmapPiedonePor, widthImage, heightImage, true); 
			}
			imageButtonPiedone.setImageResource(R.drawable.tiny);
			imageButtonPiedone.setImageBitmap(imageBitmapPiedonePor);
		}
	}

	/**
	 * The layout is chosen from the homePiedoneOpen field and imagePropertiesRef; open, the
	 * container holds the handle plus the footer at its stored image height, closed it is only as
	 * tall as the handle.
	 */
	private void setCorrectDimensionADV(boolean isOpen) {
		boolean isLandscape = false;
		Configuration conf = getResources().getConfiguration();
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		else {
			isLandscape = false;
		}

		View homeBannerADVContainer = findViewById(R.id.homeBannerADVContainer);
		ViewGroup.LayoutParams param = homeBannerADVContainer.getLayoutParams();
		if(homePiedoneOpen && imagePropertiesRef != null) {
			if(isLandscape){
				int manHeight = convertToAndroidPixel(40, 48, true);
				int piedoneHeight = imagePropertiesRef.getHeightPiedoneLan();

				View piedoneContainer = findViewById(R.id.homePiedoneContainer);
				ViewGroup.LayoutParams cp = piedoneContainer.getLayoutParams();
				cp.height = piedoneHeight;
				piedoneContainer.setLayoutParams(cp);
				View piedoneButton = findViewById(R.id.homePiedoneButton);
				ViewGroup.LayoutParams pp = piedoneButton.getLayoutParams();
				pp.height = piedoneHeight;
				piedoneButton.setLayoutParams(pp);
				
				
				//Container
				param.height = manHeight + piedoneHeight;
				homeBannerADVContainer.setLayoutParams(param);
			} else {
				int manHeight = convertToAndroidPixel(40, 46, true);
				int piedoneHeight = imagePropertiesRef.getHeightPiedonePor();

				View piedoneContainer = findViewById(R.id.homePiedoneContainer);
				ViewGroup.LayoutParams cp = piedoneContainer.getLayoutParams();
				cp.height = piedoneHeight;
				piedoneContainer.setLayoutParams(cp);
				View piedoneButton = findViewById(R.id.homePiedoneButton);
				ViewGroup.LayoutParams pp = piedoneButton.getLayoutParams();
				pp.height = piedoneHeight;
				piedoneButton.setLayoutParams(pp);
				
				
				//Container
				param.height = manHeight + piedoneHeight;
				homeBannerADVContainer.setLayoutParams(param);
			}	
		} else {
			View maniglia = findViewById(R.id.homeOpenADVbtn);
			ViewGroup.LayoutParams mp = maniglia.getLayoutParams();
			mp.height = convertToAndroidPixel(41, 54, true);
			maniglia.setLayoutParams(mp);
			param.height = convertToAndroidPixel(41, 54, true);
			homeBannerADVContainer.setLayoutParams(param);
		}
	}	

	/**
	 * Scales the handle bitmap to exactly the scaled handle size unless it already matches, then
	 * shows it on the handle button.
	 */
	private void setManigliaImage(){
		ImageButton imageButtonManiglia = (ImageButton) findViewById(R.id.homeOpenADVbtn);
		Bitmap imageBitmapManiglia = ImageUtilities.bitmapFromFile(imagePropertiesRef.originalBitmapManiglia, false);
		if (imageBitmapManiglia.getWidth() != getManigliaWidthDimension() || 
				imageBitmapManiglia.getHeight() != getManigliaHeightDimension())
		{
			imageBitmapManiglia = Bitmap.createScaledBitmap(imageBitmapManiglia, 
					getManigliaWidthDimension(), getManigliaHeightDimension(), true);
		}
		imageButtonManiglia.setImageResource(R.drawable.tiny);
		imageButtonManiglia.setImageBitmap(imageBitmapManiglia);
	}
	private int getManigliaWidthDimension()
	{
		return convertToAndroidPixel(170, 226, false);
	}
	private int getManigliaHeightDimension()
	{
		return convertToAndroidPixel(42, 54, true);
	}
	/**
	 * Flips the footer between open and closed and resizes the advert container to match.
	 */
	public void openClosePiedone() {
		homePiedoneOpen = !homePiedoneOpen;
		setCorrectDimensionADV(homePiedoneOpen);
	}
	/**
	 * Opens the footer's landscape or portrait link in RCSWebView; nothing happens without advert
	 * data, and no online check is made before starting the web screen.
	 */
	public void openPiedoneLink() {
		boolean isLandscape = false;
		Configuration conf = getResources().getConfiguration();
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		else {
			isLandscape = false;
		}
		String link;
		if(imagePropertiesRef == null)
			return;
		if(isLandscape){
			link = imagePropertiesRef.imageLinkPiedoneLan;
		} else {
			link = imagePropertiesRef.imageLinkPiedonePor;
		}
		final Intent webPageIntent = new Intent();
		webPageIntent.setClass(getActivity(), RCSWebView.class);
		webPageIntent.putExtra("openurl", link);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		RCSApplication.getApplicationHandler().post(new Runnable() {

			public void run() {
				RCSMainActivity.getActivity().startActivity(webPageIntent);
			}
		});

	}

	private void initWebView(final WebView oggiWeb, final RCSGalleryBox galleryBox) {
		// The background thread only hands the work to the UI thread, where the WebView is
		// configured and loads the gallery URL, because WebView calls belong on the UI thread.
		Thread oggiThread = new Thread(new Runnable() {
			public void run() {
				RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
					
					public void run() {
						PROTOCOL_NAME = RCSMainActivity.getActivity().getString(R.string.protocolName);
						// PROTOCOL_NAME is assigned on the line above because the new client reads
						// it in its field initialisers.
						oggiWeb.setWebViewClient(new CustomWebClient());
						oggiWeb.getSettings().setJavaScriptEnabled(true);
						oggiWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
						oggiWeb.getSettings().setBuiltInZoomControls(true);
						oggiWeb.getSettings().setSupportZoom(true);
						oggiWeb.getSettings().setDisplayZoomControls(false);
						oggiWeb.getSettings().setUseWideViewPort(true);
						oggiWeb.getSettings().setLoadWithOverviewMode(true);
						oggiWeb.loadUrl(galleryBox.getUrl());
					}
				});
				
			}
		});
		oggiThread.setPriority(Thread.MIN_PRIORITY);
		oggiThread.start();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		RCSOmnitour.start(this);
		// A resume that still finds STARTED came back without this screen's own navigation (for
		// example from the background), so the advert images are cleared and the main activity is
		// asked to reload them.
		if(statusHomeActivity == homeStatus.VOID)
			homeRestarted = false;
		else 
			homeRestarted = true;
		statusHomeActivity = homeStatus.STARTED;
		if(homeRestarted){
			ImageButton imageButtonManiglia = (ImageButton) findViewById(R.id.homeOpenADVbtn);
			imageButtonManiglia.setImageResource(R.drawable.tiny);
			ImageButton imageButtonPiedone = (ImageButton) findViewById(R.id.homePiedoneButton);
			imageButtonPiedone.setImageResource(R.drawable.tiny);
			imagePropertiesRef = null;
			RCSMainActivity.getActivity().advRestart();
			homeRestarted = false;
		}
		
		// bloccare la procedura se include un activity
		if(!creatingHomeActivity) {
			if(NetworkUtilities.isOnline(this)) {
				// if online and view is hide -> show view
				View homeGallery = findViewById(R.id.homeButtonBar);
				if(homeGallery != null && homeGallery.getVisibility() == View.INVISIBLE) { 
					RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
					if(rcsHpFile != null) {
						for (int i = 0; i < rcsHpFile.getGalleryboxes().size(); i++) {
							createGalleryBox(rcsHpFile.getGalleryBox(i));
						}
						homeGallery.setVisibility(View.VISIBLE);
					}
				}
			} else {
				View homeGallery = findViewById(R.id.homeButtonBar);
				if(homeGallery != null && homeGallery.getVisibility() == View.VISIBLE) { 
					// offline: the gallery must be hidden
					homeGallery.setVisibility(View.INVISIBLE);
					releaseBottomBarImages();
				}
			}
		}
		creatingHomeActivity = false;
		RCSOmnitour.HomePage();
	}

	
	/**
	 * Subscribers never see the popup; for others it is wired and shown at most once per calendar
	 * day, and the day is recorded as soon as it is shown, not when it is dismissed.
	 */
	private void handlePopUp() {
		MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
		boolean isSubscribed = mobilePayClient!=null && mobilePayClient.isSubscriptionValid();
		if(isSubscribed) {
			findViewById(R.id.popuphomeContainer).setVisibility(View.GONE);
		} else {
			boolean openedToday = wasOpenedToday();
			if(!openedToday) {
				/*
				 * Buttons listeners
				 */
				Button cancelButton = (Button)findViewById(R.id.popupCancelButton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.popuphomeContainer).setVisibility(View.GONE);
					}
				});
				ImageButton closeButton = (ImageButton)findViewById(R.id.popupButtonClose);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.popuphomeContainer).setVisibility(View.GONE);
					}
				});
				ImageButton attivaButton = (ImageButton) findViewById(R.id.popupButtonAttiva);
				attivaButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Both the activate button and the popup image hide the popup, open the
						// subscription screen and mark the exit as the screen's own so onResume
						// does not reset the adverts.
						findViewById(R.id.popuphomeContainer).setVisibility(View.GONE);
						RCSMainActivity.getActivity().showAbbonamento();
						statusHomeActivity = homeStatus.VOID;
					}
				});
				ImageView imgBtn = (ImageView) findViewById(R.id.popupview);
				imgBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						findViewById(R.id.popuphomeContainer).setVisibility(View.GONE);
						RCSMainActivity.getActivity().showAbbonamento();
						statusHomeActivity = homeStatus.VOID;
					}
				});
				
				findViewById(R.id.popuphomeContainer).setVisibility(View.VISIBLE);
				markOpenedToday();
			}
		}
	}
	
	/**
	 * True only when the date file exists and holds exactly today's date string; a missing or
	 * unreadable file means the popup was not shown today.
	 */
	private boolean wasOpenedToday() {
		boolean result = false;
		String fileName = LAST_OPENED_DATE_FILE;
		String fileDir = getFilesDir().getAbsolutePath();
		File openedDate = new File(fileDir + "//"+fileName);
		if(openedDate.exists()) {
			String memDate = readString(fileName);
			String todayDate = getTodayDate();
			if(todayDate.equals(memDate)) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Appends every UTF record in the private file until reading fails; readUTF throws at end of
	 * stream, which ends the loop, and any read or close failure leaves what was read so far.
	 */
	private String readString(String filename) {
		DataInputStream in = null;
		StringBuffer acc = new StringBuffer();
		try {
			in = new DataInputStream(openFileInput(filename));
			for (;;) {
				String val = in.readUTF();
				if (val == null) {
					break;
				}
				acc.append(val);
			}
		} catch (Exception ex) {
		} // ignore
		try {
			in.close();
		} catch (Exception ex) {
		} // ignore
		return acc.toString();
	}
	/**
	 * Replaces the private file with one UTF record; failures are ignored, so the popup may show
	 * again the same day.
	 */
	private void writeString(String filename, String value) {
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(
					filename, MODE_PRIVATE));
			out.writeUTF(value);
			out.close();
		} catch (Exception ex) {
		} // ignore
	}
	private String getTodayDate() {
		// Day, month and four-digit year with no separators in the default time zone, so
		// wasOpenedToday is an exact string match on the calendar day.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.ITALIAN);
		String returnDate = sdf.format(new Date());
		return returnDate;
	}
	private void markOpenedToday() {
		String date = getTodayDate();
		String filePath = LAST_OPENED_DATE_FILE;
		writeString(filePath, date);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with RCSOmnitour.start in onResume so tracking runs only while the screen is in
		// the foreground.
		RCSOmnitour.stop();
	}



	/**
	 * Routes links from the embedded gallery page: custom-protocol prefixes open external views,
	 * profile, subscription or an issue, and everything else loads inside the same WebView.
	 */
	private class CustomWebClient extends WebViewClient {
		/**
		 * Each prefix is built from PROTOCOL_NAME once, when the client is created.
		 */
		private String PROTOCOL_WEB = PROTOCOL_NAME + "://web";
		private String PROTOCOL_ACCOUNT = PROTOCOL_NAME + "://account";
		private String PROTOCOL_REGISTRAZIONE = PROTOCOL_NAME + "://registrazione";
		private String PROTOCOL_ABBONAMENTO = PROTOCOL_NAME + "://abbonamento";
		private String PROTOCOL_SFOGLIA = PROTOCOL_NAME + "://sfoglia";
		private String PROTOCOL_ITUNES = PROTOCOL_NAME + "://itunes";
		
		CustomWebClient()
		{
			LogHandler.log("CustomWebClient-tor", 16);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Store links go to the system; if no app can handle them the error is logged and the
			// page stays put.
			if(url.startsWith("market://")) {
				Intent market_intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				try{
					RCSMainActivity.getActivity().startActivity(market_intent);
				}catch(ActivityNotFoundException e){
					LogHandler.log("RCSHomeActivity.shouldOverrideUrlLoading", 16, e);
				}
			}
			else if(url.startsWith(PROTOCOL_ITUNES))
			{
				String webUrl = url.substring(PROTOCOL_ITUNES.length() + 1);
				Intent web_intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(webUrl));
				RCSMainActivity.getActivity().startActivity(web_intent);
			}
			else if(url.startsWith(PROTOCOL_WEB))
			{
				String webUrl = url.substring(PROTOCOL_WEB.length() + 1);
				Intent web_intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(webUrl));
				RCSMainActivity.getActivity().startActivity(web_intent);
			}
			else if(url.startsWith(PROTOCOL_ACCOUNT)) {
				RCSMainActivity.getActivity().showProfilo();
			}
			else if(url.startsWith(PROTOCOL_REGISTRAZIONE)) {
				RCSMainActivity.getActivity().showProfilo();
			}
			else if(url.startsWith(PROTOCOL_ABBONAMENTO)) {
				RCSMainActivity.getActivity().showAbbonamento();
			}
			else if(url.startsWith(PROTOCOL_SFOGLIA)) {

				// Parsed the same way as tappedHomeButton: "<protocol>://sfoglia/abc/xyz/3" loads
				// issue "abc", product "xyz", page 3, and the home screen is then closed.
				if(url.length() > PROTOCOL_SFOGLIA.length() + 1) {
					String sfogliaInfo = url.substring(PROTOCOL_SFOGLIA.length() + 1);

					String issue = null;
					String product = null;
					String page = null;
					int separatorIndex = sfogliaInfo.indexOf("/");
					if(separatorIndex > 0) {
						issue = sfogliaInfo.substring(0, separatorIndex);
						if(sfogliaInfo.length() > separatorIndex + 1) {
							sfogliaInfo = sfogliaInfo.substring(separatorIndex + 1);
							separatorIndex = sfogliaInfo.indexOf("/");
							if(separatorIndex > 0) {
								product = sfogliaInfo.substring(0, separatorIndex);
								if(sfogliaInfo.length() > separatorIndex + 1) {
									page = sfogliaInfo.substring(sfogliaInfo.indexOf("/") + 1);
								}
							} else
								product = sfogliaInfo;
						}
					}
					if(page == null)
						page = "1";
					loadIssueByProductAndPage(issue, product, page);
					closeHomeActivity();
				}
			}else {
				view.loadUrl(url);
			}
			// Returning true always keeps the WebView from loading on its own; ordinary URLs are
			// loaded explicitly by the branch above.
			return true;
		}
	}

}
