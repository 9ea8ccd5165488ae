/*
 * Shows one article, the application's current annotation, as HTML in a web view. A one, two or
 * three column layout string resource is chosen by device type and orientation, and its
 * placeholders are filled with the escaped headings, the split body text and the saved font size.
 * Page moves, page counts and text resizing run as scripts from string resources. The page answers
 * through JavaScript alerts, which the chrome client reads according to the pending action field,
 * updating currentPage, totalPage and the page-dot control. A jump button moves the document
 * gallery to a continuation page and searches there, on a worker thread, for the matching article,
 * then either reloads this screen with it or closes. When the adv resource allows, an ad image is
 * downloaded into a view above the article and opens a web page when tapped.
 */
package com.lanretro.rcs.pdfviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomPageControl;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.WaitPanel;
import com.lanretro.document.Annotation;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implements IADVLoader so the ad view can report its finished download back through
 * onRemoteCallComplete. All work runs on the UI thread or through the application handler, except
 * the article search after a jump, which runs on its own worker thread.
 */
public class RCSArticleDetailsActivity extends Activity implements IADVLoader{

	/**
	 * Turns horizontal flings into page moves on tablets, where a touch listener feeds every web
	 * view touch to it. The scrolling flag lets one move run at a time. It is cleared when the
	 * page's alert answer arrives or when no move is possible.
	 */
	private class ArticleGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) throws ClassCastException {

			// A fling that arrives while a move is still pending is consumed and dropped.
			if (!scrolling) {
				scrolling = true;

				// isScrollingLeft is true when the finger ends to the right of where it started.
				// That case steps back a page through scrollRight; the other case steps forward
				// through scrollLeft.
				if (isScrollingLeft(e1, e2)) {
					scrollRight();
				} else {
					scrollLeft();
				}
			}
			return true;
		}

		private void scrollRight() {
			RCSApplication.getApplicationHandler().post(new Runnable() {
				public void run() {
					try {
						// On page 1 there is nothing before, so no script runs and the flag is
						// released here, because no alert will arrive to release it. action is set
						// before the script so that onJsAlert reads the answer as a backward move.
						if (currentPage > 1) {
							action = LEFT;
							articleWebView.loadUrl("javascript:(function() { " + getArticleActivity().getString(R.string.goRight) + "})()");
						} else {
							scrolling = false;
						}
					} catch (final Throwable error) {
						LogHandler.log("ArticleDetailsActivity.onFling", 16, error);
					}
				}
			});
		}

		private void scrollLeft() {
			RCSApplication.getApplicationHandler().post(new Runnable() {
				public void run() {
					try {
						// totalPage must already hold a number. A parse failure is caught and
						// logged, and scrolling is then released.
						if (Integer.parseInt(totalPage) > currentPage) {
							// RIGHT tells onJsAlert to count the move forward once the page
							// confirms it.
							action = RIGHT;
							articleWebView.loadUrl("javascript:(function() { " + getArticleActivity().getString(R.string.goLeft) + "})()");
						} else {
							scrolling = false;
						}
					} catch (final Throwable error) {
						scrolling = false;
						LogHandler.log("ArticleDetailsActivity.onFling", 16, error);
					}
				}
			});
		}
	}

	private class ArticleWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				   super.onPageFinished(view, url);
				
					// After each load the page is asked for its page count. The answer comes back
					// as an alert, read under whatever action is pending, which
					// loadArticleHTMLPage sets to START. This client is attached only on tablets.
					view.loadUrl("javascript:(function() { " + 
							getArticleActivity().getString(R.string.getPageNum) + 
							"})()");
				
			} catch (Throwable error) {
				LogHandler.log("ArticleDetailsActivity.onPageFinished", 16, error);
			}
		}

	}

	private class ArticleWebView extends WebView {

		public ArticleWebView(final Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
			super.onSizeChanged(w, h, ow, oh);
		}
	}

	/**
	 * Receives the page's answers: each script sent to the web view reports back through a
	 * JavaScript alert, and the pending action says how to read the message.
	 */
	private class ArticleWebChromeClient extends WebChromeClient {

		/**
		 * Set while a shrink of the text is walking currentPage back inside the new page count, so
		 * that the follow-up alerts are not parsed as count-and-size answers.
		 */
		private boolean back = false;

		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			try {
				
				switch (action) {
					case LEFT:
						// A message equal to "1" means the page did move. Any other answer leaves
						// currentPage as it was but still ends the move.
						if (message.compareToIgnoreCase("1") == 0) {
							currentPage--;
							UpdatePageNumbers();
						}
						action = DEFAULT;
						scrolling = false;
						break;
						
					case RIGHT:
						if (message.compareToIgnoreCase("1") == 0) {
							currentPage++;
							UpdatePageNumbers();
						}
						action = DEFAULT;
						scrolling = false;
						break;
						
					case INCREASE_TEXT:

						// The message is read as count, dash, size. For example "7-19" gives
						// totalPage "7" and saves font size "19". Without a dash, substring(0, -1)
						// throws, the error is logged and action stays INCREASE_TEXT.
						totalPage = message.substring(0, message.indexOf("-"));
						savePreferedFontSize(message.substring(message.indexOf("-") + 1, message.length()));

						UpdatePageNumbers();
						
						action = DEFAULT;
						break;
						
					case DECREASE_TEXT:

						if (back == false) {
							totalPage = message.substring(0, message.indexOf("-"));
							savePreferedFontSize(message.substring(message.indexOf("-") + 1, message.length()));
						}
						// Smaller text can leave fewer pages than the current position. Example:
						// on page 5, the answer "3-15" sets totalPage to 3. Since 5 > 3, the page
						// is moved back, currentPage becomes 4 and action stays DECREASE_TEXT. The
						// next alert gives 4 > 3 and currentPage becomes 3, and at 3 the walk ends
						// with back cleared and action DEFAULT.
						if (currentPage > Integer.parseInt(totalPage)) {
							back = true;
							articleWebView.loadUrl("javascript:(function() { " + getArticleActivity().getString(R.string.goRight) + "})()");
							currentPage--;
						} else {
							back = false;
							action = DEFAULT;
						}
						UpdatePageNumbers();
						break;
					case START:
						try {
							// A non-numeric count falls back to a single page. action is left at
							// START.
							Integer.parseInt(message);
							totalPage = message;
						} catch (Exception e) {
							totalPage = "1";
						}
						UpdatePageNumbers();

						break;
				}

			} catch (final Throwable error) {
				LogHandler.log("ArticleDetailsActivity.onJsAlert", 16, error);
			}
			// Confirming and returning true closes the dialog without the system showing it, also
			// when handling failed above.
			result.confirm();
			return true;
		}

		/**
		 * Rebuilds the dots only when the count changes, then marks the current page. The control
		 * is zero-based, so currentPage 3 selects index 2. A non-numeric totalPage is logged and
		 * leaves the control unchanged.
		 */
		private void UpdatePageNumbers() {
			try {
				if (pageController.getPageNumbers() != Integer.parseInt(totalPage)) {
					pageController.removeAllPoints();
					pageController.setNumberPages(Integer.parseInt(totalPage), getArticleActivity().getResources());
				}

				pageController.setSelectedPage(currentPage - 1);
			} catch (final Throwable error) {
				LogHandler.log("ArticleDetailsActivity.UpdatePageNumbers", 16, error);
			}
		}
	}

	/**
	 * Prefix of the jump button label; the page number is appended as it comes from the
	 * annotation.
	 */
	private static final String CONTINUA_A_PAGINA = "continua a pagina ";

	/**
	 * Values of action, telling onJsAlert how to read the next alert message.
	 */
	private static final int DECREASE_TEXT = 4;	
    private static final int START=5;

	private static final int DEFAULT = 0;

	private static final int LEFT = 1;

	private static final int RIGHT = 2;

	private static final int INCREASE_TEXT = 3;

	/**
	 * Placeholders in the layout string resources. Each is replaced only where it first occurs. If
	 * a layout lacks one that its builder searches for, indexOf returns -1 and replace throws.
	 */
	private static final String FONT_SIZE = "#fontSize";

	private static final String TITLE = "#title";

	private static final String SUBTITLE = "#subtitle";

	private static final String SUB_HEAD = "#subHead";

	private static final String TEXT_3 = "#text3";

	private static final String TEXT_2 = "#text2";

	private static final String TEXT_1 = "#text1";

	/**
	 * Name of the private preferences file, and the key in it, that keep the chosen font size
	 * across launches.
	 */
	private static final String PREFERED_ARTICLE_OPTIONS = "PreferedArticleOptions";

	private static final String PREFERED_ARTICLE_FONT_SIZE = "ArticleFontSize";

	/**
	 * Label that marks the jump button as a return to the previous article. The click handler
	 * compares against it ignoring case.
	 */
	private static final String INDIETRO = "Indietro";

	private GestureDetector gestureDetector;

	private CustomPageControl pageController;

	/**
	 * Weak, so the static accessor does not keep a finished activity alive. It is replaced in each
	 * onCreate.
	 */
	private static WeakReference<Activity> instance;

	/**
	 * Fallback for getPreferedFontSize. onCreate overwrites it from the defaultArticleFont
	 * resource and keeps this literal if that lookup fails.
	 */
	private static String DEFAULT_ARTICLE_FONT_SIZE = "17";

	private ArticleWebView articleWebView;

	/**
	 * One-based page shown in the web view, reset to 1 on each load.
	 */
	private int currentPage;

	/**
	 * Page count last reported by the page, kept as text and parsed at each use.
	 */
	private String totalPage;

	/**
	 * True while a page move waits for its alert, so that flings do not overlap.
	 */
	private boolean scrolling = false;

	/**
	 * Pending request, one of the constants above; it decides how onJsAlert reads the next
	 * message.
	 */
	private int action;

	/**
	 * HTML of the article being shown, rebuilt by setHTMLPage before each load.
	 */
	private StringBuilder htmlPage;

	/**
	 * Annotation shown before the last successful jump; when it is non-null, setBackLabel offers
	 * the way back.
	 */
	private Annotation oldAnnotation = null;
	
	private WaitPanel waitView;
	
	/**
	 * Static, so the last value read from the adv resource is shared by every instance.
	 */
	private static boolean isADVEnabled = false;
	
	private ADVView advArticleView = null;
	
	/**
	 * Returns null when no instance was created yet, or when the reference has been cleared and
	 * enqueued.
	 */
	public static synchronized Activity getArticleActivity() {
		return instance != null && !instance.isEnqueued() ? 
			   instance.get(): null;
	}

	@Override
	public void onLowMemory() {
		try {
			// Frees the web view's memory and cache before passing the warning on.
			if (articleWebView != null) {
				articleWebView.freeMemory();
				articleWebView.clearCache(true);
				articleWebView.destroyDrawingCache();
			}
			System.gc();
			Thread.yield();
			super.onLowMemory();
		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.onLowMemory", 16, error);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		boolean result = true;

		switch (keyCode) {
  	      case KeyEvent.KEYCODE_SEARCH		: //ignore the search key
  	    	    break;
  	      
  	      // Back leaves through the same steps as closeArticleActivity, but without releasing the
  	      // ad view. Search and back both return true, so the system does not act on them.
  	      case KeyEvent.KEYCODE_BACK		: //back button
					try {
						RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_ARTICLE);
						getArticleActivity().finish();
						getArticleActivity().overridePendingTransition(0, R.anim.translate_down);
					} catch (final Throwable error) {
						try {
							LogHandler.log("ArticleDetailsActivity.onKeyDown", 16, error);
						} catch (final Throwable exception) {
							LogHandler.log("ArticleDetailsActivity.onKeyDown", 16, exception);
						}
					}
					break;

  	      default							: //use the standard behaviour
  	    	  									result = super.onKeyDown(keyCode, msg);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		try {
			// Teardown runs only when the layout was inflated. The web view is hidden, cleared and
			// detached from its parent before destroy is called.
			final View docCont = findViewById(R.id.articleDetailContainer);
			if (docCont != null) {
				docCont.setVisibility(View.INVISIBLE);
				clearArticleWebView();
				if (articleWebView != null) {
					final ViewGroup parent = (ViewGroup) articleWebView.getParent();
					if (parent != null) {
						parent.removeView(articleWebView);
						articleWebView.destroy();
					}
				}
			}
		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.onDestroy", 16, error);
		}
		super.onDestroy();
		System.gc();
		Thread.yield();
	}

	@Override
	protected void onPause() {
		
		// Leaving the screen by any path other than finishing closes it. The status set here
		// replaces the RCS_ARTICLE status that closeArticleActivity writes.
		if (getArticleActivity() != null && getArticleActivity().isFinishing() == false) {
			closeArticleActivity();
		    RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_MAIN_APPLICATION);
			 
		}
		super.onPause();
		// Tracking stops on every pause and is restarted in onResume.
		RCSOmnitour.stop();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.articledetails);
			// Must be stored before any call to getArticleActivity below.
			instance = new WeakReference<Activity>(this);
			try {
				DEFAULT_ARTICLE_FONT_SIZE = getString(R.string.defaultArticleFont);
			} catch (final Throwable e) {
			}
			
			// Built hidden; it is shown during a jump search and hidden again by
			// loadArticleHTMLPage.
			addWaitView((ViewGroup)findViewById(R.id.articleDetailContainer));
			
			final Annotation annot = RCSApplication.getInstance().getCurrentAnnotation();
			// Without a current annotation nothing else is set up. No HTML is loaded here: the
			// layout listener in setArticleWebviewSettings builds and loads the page once the web
			// view has been laid out.
			if (annot != null) {
				setJumpToPageButton(annot);
				createAndSetArticleWebView();
				setPageController();

				final RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.articleDetailADVContainer);
				
				checkADVStatus();
				
				if (RCSArticleDetailsActivity.isADVEnabled) {
					setADVArticle();

					// The number is put into the ad address in place of the @RANDOMNUMBER token in
					// setupADVArticle.
					final String randomNumber =RCSMainActivity.generateRandomADVNumber();
					
					setupADVArticle(randomNumber);

					advSplashContainer.setVisibility(View.VISIBLE);
					advSplashContainer.addView(advArticleView);
				} else
					advSplashContainer.setVisibility(View.GONE);

				
				
				// The detector exists only on tablets, and dispatchTouchEvent uses it only when it
				// is set.
				if (!RCSMainActivity.isSmartPhone())
					gestureDetector = new GestureDetector(getArticleActivity(), new ArticleGestureDetector());
				setCloseArticleButton();
				setIncreaseTextButton();
				setDecreaseTextButton();
			}
		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.onCreate", 16, error);
		}
	}

	private void checkADVStatus() {
		
		final String advEnable = getArticleActivity().getString(R.string.adv);
		   // Ads are on only when the resource reads true or yes, in any letter case.
		   if (advEnable.compareToIgnoreCase("true") == 0 || advEnable.compareToIgnoreCase("yes") == 0)
			   RCSArticleDetailsActivity.isADVEnabled = true;
		   else
			   RCSArticleDetailsActivity.isADVEnabled = false;
	}

	/**
	 * commit writes synchronously. The value is the size the page reports after a resize.
	 */
	private void savePreferedFontSize(final String fontSize) {
		final SharedPreferences settings = getSharedPreferences(PREFERED_ARTICLE_OPTIONS, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor settings_editor = settings.edit();
		settings_editor.putString(PREFERED_ARTICLE_FONT_SIZE, fontSize);
		settings_editor.commit();
	}

	/**
	 * Returns the saved size, or DEFAULT_ARTICLE_FONT_SIZE when none was saved.
	 */
	private String getPreferedFontSize() {
		final SharedPreferences settings = getSharedPreferences(PREFERED_ARTICLE_OPTIONS, Activity.MODE_PRIVATE);
		return settings.getString(PREFERED_ARTICLE_FONT_SIZE, DEFAULT_ARTICLE_FONT_SIZE);
	}

	/**
	 * True only when the trimmed jump page parses as an int: " 12 " passes, while "12a" or an
	 * empty page fails. A null page throws inside the try and gives false.
	 */
	private boolean isValidJumpPage(final Annotation annot) {
		final boolean validJumpPage = false;
		try {
			Integer.parseInt(annot.getAPag().trim());
			return true;
		} catch (final Throwable e) {
		}
		return validJumpPage;
	}

  /**
   * Adds a full-size, hidden wait panel to the given container.
   */
  private void addWaitView(final ViewGroup container) {
        
        waitView = new WaitPanel(this);
        
        final RelativeLayout.LayoutParams waitViewParameters = 
        	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
        waitView.setLayoutParams(waitViewParameters);
        waitView.setVisibility(View.INVISIBLE);
        container.addView(waitView);
        
    }
    
    
    /**
     * Brings the panel in front of its siblings before showing it.
     */
    private void displayWaitView() {
        
        if (waitView != null) {
            
            waitView.bringToFront();
            waitView.setVisibility(View.VISIBLE);
            
        }
        
    }
    
    
    public void hideWaitView() {
        
        if (waitView != null) {
            
            waitView.setVisibility(View.INVISIBLE);
            
        }
    }

	/**
	 * Shows the jump button only for a numeric continuation page, labelled with the prefix and
	 * that page, and keeps the page as its tag. The listener set here stays in place after
	 * setBackLabel relabels the button. The label then decides whether a click returns directly or
	 * searches the new page.
	 */
	private void setJumpToPageButton(final Annotation annot) {
		final Button jumpToPage = (Button) findViewById(R.id.articleJumpTo);
		if (annot.getAPag() != null && annot.getAPag().trim().length() > 0 && isValidJumpPage(annot) == true	&& jumpToPage != null) {
			jumpToPage.setText(CONTINUA_A_PAGINA + annot.getAPag());
			jumpToPage.setVisibility(View.VISIBLE);
			jumpToPage.setTag(annot.getAPag());

			jumpToPage.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					try {
						final String pagePosition = (String) v.getTag();
						final String currentText = (String) ((Button) v).getText();
						
						if (currentText.equalsIgnoreCase(INDIETRO)) {
							jumpToPageAndArticle(Integer.parseInt(pagePosition), true);
						} else {
							// The panel covers the wait for the worker-thread search.
							// loadArticleHTMLPage hides it when an article is found; otherwise the
							// screen closes.
							displayWaitView();
							jumpToPageAndArticle(Integer.parseInt(pagePosition), false);
						}
					} catch (final Throwable error) {
						LogHandler.log("ArticleDetailsActivity.jumpToPage", 16, error);
					}
				}
			});
		} else {
			jumpToPage.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the jump button into the back button after a successful jump. The tag becomes the old
	 * page in one-based form: position 4 gives "5", which jumpToPageAndArticle turns back into
	 * gallery page 4.
	 */
	private void setBackLabel(final Annotation currentAnnotation) {

		final Button jumpToLabel = (Button) findViewById(R.id.articleJumpTo);

		if (oldAnnotation != null) {
			jumpToLabel.setText(INDIETRO);
			jumpToLabel.setTag(String.valueOf(oldAnnotation.getPagePosition() + 1));
			jumpToLabel.setVisibility(View.VISIBLE);
		} else {
			jumpToLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * pagePosition is one-based, and the gallery is moved first in both cases. A direct jump
	 * closes this screen; otherwise an article matching the current one is searched for on the
	 * target page.
	 */
	private void jumpToPageAndArticle(final int pagePosition, final boolean direct) {
		final DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
		docGallery.jumpToPage(pagePosition - 1);

		if (direct) {
			closeArticleActivityAfterJump();
		} else {
			// The matching article is searched for on a worker thread. The annotation change, the
			// page build, the label and the web view load go back to the UI thread.
			final Thread jumpToPageThread = new Thread(new Runnable() {
				public void run() {
					// The criteria come from the current annotation, which is still the one being
					// left, because it is replaced later on the UI thread.
					final HashMap<String, String> searchCriteria = createSearchCriteria();
					final DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
					// The gallery receives the zero-based page.
					final Annotation newAnnotation = docGallery.checkTextAnnotation(searchCriteria,	pagePosition - 1);

					if (newAnnotation != null) {
						getArticleActivity().runOnUiThread(new Runnable() {
							public void run() {
								// The annotation being left is remembered so that setBackLabel can
								// offer the return.
								oldAnnotation = RCSApplication.getInstance().getCurrentAnnotation();
								RCSApplication.getInstance().setCurrentAnnotation(newAnnotation);

								setHTMLPage(newAnnotation);
								setBackLabel(RCSApplication.getInstance().getCurrentAnnotation());
								loadArticleHTMLPage();
							}
						});
					} else {
						closeArticleActivityAfterJump();
					}
				}
			});
			// MAX_PRIORITY - 1 is 9.
			jumpToPageThread.setPriority(Thread.MAX_PRIORITY - 1);
			jumpToPageThread.start();
		}
	}

	/**
	 * Builds the criteria from the current annotation: its zero-based page, title and summary
	 * under fixed keys.
	 */
	private HashMap<String, String> createSearchCriteria() {
		final Annotation annot = RCSApplication.getInstance().getCurrentAnnotation();
		final HashMap<String, String> searchCriteria = new HashMap<String, String>();
		searchCriteria.put("searchFromPage", String.valueOf(annot.getPagePosition()));
		searchCriteria.put("searchTitle", annot.title());
		searchCriteria.put("searchSummary", annot.summary());
		return searchCriteria;
	}

	/**
	 * Posts to the UI thread because it is also called from the search thread. Clearing
	 * oldAnnotation drops the way back.
	 */
	private void closeArticleActivityAfterJump() {
		getArticleActivity().runOnUiThread(new Runnable() {
			public void run() {
				oldAnnotation = null;
				closeArticleActivity();
			}
		});
	}

	/**
	 * START makes onJsAlert read the page-count answer that follows from onPageFinished as
	 * totalPage. currentPage returns to 1 because a new load starts at the first page.
	 */
	private void loadArticleHTMLPage() {
		action = START;
		articleWebView.loadDataWithBaseURL(null, htmlPage.toString(), "text/html", "UTF-8", null);
		articleWebView.setVisibility(View.VISIBLE);
		currentPage = 1;
		hideWaitView();
	}

	/**
	 * Phones get one column. Tablets get two in portrait and three in any other orientation.
	 */
	private void setHTMLPage(final Annotation annot) {

		final int orientation = getResources().getConfiguration().orientation;

		if (RCSMainActivity.isSmartPhone()) {
			setHTMLInfo1Column(annot);
		} else {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				setHTMLInfo2Column(annot);
			} else {
				setHTMLInfo3Column(annot);
			}
		}
	}

	/**
	 * Looks the page control up only once and keeps it.
	 */
	private void setPageController() {
		try {
			if (pageController == null)
				pageController = (CustomPageControl) getArticleActivity().findViewById(R.id.articlePageController);

		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.setPageController", 16, error);
		}
	}

	/**
	 * Stops and empties the web view without destroying it.
	 */
	private void clearArticleWebView() {
		if (articleWebView != null) {
			articleWebView.stopLoading();
			articleWebView.clearHistory();
			articleWebView.clearFormData();
			articleWebView.clearView();
			articleWebView.freeMemory();
			articleWebView.clearCache(true);
			articleWebView.destroyDrawingCache();
		}

	}

	/**
	 * Cuts the body near one third and near two thirds of its length, each cut moved forward to a
	 * space by findTextIndex. It then fills the three text slots, the font size and the headings.
	 * A cut of 0 leaves the first slot empty.
	 */
	private void setHTMLInfo3Column(final Annotation annot) {
		String text1 = "";
		String text2 = "";
		String text3 = "";
		int position = 0;

		htmlPage = new StringBuilder(getString(R.string.articleLayout_3_Column));

		final String articleText = annot.text().trim();

		// An empty body leaves all three slots empty.
		if (articleText != null && articleText.length() > 0) {

			position = findTextIndex(articleText, 0.333333333f);
			if (position >= 0) {
				text1 = articleText.substring(0, position);
				if (text1 != null && text1.length() > 0)
					text1 = text1.trim();
			}

			final int secondPosition = findTextIndex(articleText, 0.666666667f);

			if (position >= 0 && secondPosition >= 0) {
				text2 = articleText.substring(position, secondPosition);
				if (text2 != null && text2.length() > 0)
					text2 = text2.trim();
			}

			if (secondPosition >= 0) {
				text3 = articleText.substring(secondPosition);
				if (text3 != null && text3.length() > 0)
					text3 = text3.trim();
			}

		}

		// Replace the text variables
		int index = htmlPage.indexOf(TEXT_1);
		htmlPage.replace(index, index + TEXT_1.length(), TextUtils.htmlEncode(text1.trim()));

		index = htmlPage.indexOf(TEXT_2);
		htmlPage.replace(index, index + TEXT_2.length(), TextUtils.htmlEncode(text2.trim()));

		index = htmlPage.indexOf(TEXT_3);
		htmlPage.replace(index, index + TEXT_3.length(), TextUtils.htmlEncode(text3.trim()));

		// Replace the font size variable
		index = htmlPage.indexOf(FONT_SIZE);
		htmlPage.replace(index, index + FONT_SIZE.length(), getPreferedFontSize());

		replaceHTML2(annot);

	}

	/**
	 * Fills the subhead, title and subtitle, escaped for HTML. The subtitle slot takes the
	 * annotation's summary.
	 */
	private void replaceHTML2(final Annotation annot) {

		int index = htmlPage.indexOf(SUB_HEAD);
		htmlPage.replace(index, index + SUB_HEAD.length(), TextUtils.htmlEncode(annot.subhead().trim()));

		index = htmlPage.indexOf(TITLE);
		htmlPage.replace(index, index + TITLE.length(), TextUtils.htmlEncode(annot.title().trim()));

		index = htmlPage.indexOf(SUBTITLE);
		htmlPage.replace(index, index + SUBTITLE.length(),	TextUtils.htmlEncode(annot.summary().trim()));

	}

	/**
	 * Phone layout: the whole trimmed body goes into one slot.
	 */
	private void setHTMLInfo1Column(Annotation annot) {
		htmlPage = new StringBuilder(getString(R.string.articleLayout_1_Column));

		int index = htmlPage.indexOf(TEXT_1);
		htmlPage.replace(index, index + TEXT_1.length(), TextUtils.htmlEncode(annot.text().trim()));

		index = htmlPage.indexOf(FONT_SIZE);
		htmlPage.replace(index, index + FONT_SIZE.length(), getPreferedFontSize());
		replaceHTML2(annot);
	}

	/**
	 * Two-column layout: CR LF pairs are removed, then the body is cut near its middle at a space.
	 */
	private void setHTMLInfo2Column(Annotation annot) {
		htmlPage = new StringBuilder(getString(R.string.articleLayout_2_Column));
		String text1;
		String text2;
		final String articleText = annot.text().trim().replaceAll("\\r\\n", "");

		int position = findTextIndex(articleText, 0.5f);
		text1 = articleText.substring(0, position);
		if (text1 != null && text1.length() > 0)
			text1 = text1.trim();

		text2 = articleText.substring(position);
		if (text2 != null && text2.length() > 0)
			text2 = text2.trim();

		// Replace the text variables
		int index = htmlPage.indexOf(TEXT_1);
		htmlPage.replace(index, index + TEXT_1.length(), TextUtils.htmlEncode(text1.trim()));

		index = htmlPage.indexOf(TEXT_2);
		htmlPage.replace(index, index + TEXT_2.length(), TextUtils.htmlEncode(text2.trim()));

		// Replace the font size variable
		index = htmlPage.indexOf(FONT_SIZE);
		htmlPage.replace(index, index + FONT_SIZE.length(), getPreferedFontSize());

		replaceHTML2(annot);

	}

	/**
	 * The web view is created in code and added to its container, in front of the other children.
	 */
	private void createAndSetArticleWebView() {
		final RelativeLayout childContainer = (RelativeLayout) findViewById(R.id.articleDetailWebViewContainer);
		articleWebView = new ArticleWebView(this);
		setArticleWebViewSize();
		setArticleWebviewSettings();
		// Add the view to the container
		childContainer.addView(articleWebView);
		articleWebView.bringToFront();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setArticleWebviewSettings() {
		// Zoom is off, the wide viewport is on and JavaScript is on, because paging, sizing and
		// page counts all run through scripts.
		articleWebView.getSettings().setBuiltInZoomControls(false);
		articleWebView.getSettings().setUseWideViewPort(true);
		articleWebView.getSettings().setSupportZoom(false);
		articleWebView.getSettings().setJavaScriptEnabled(true);

		articleWebView.setHorizontalScrollBarEnabled(false);

		articleWebView.setWebChromeClient(new ArticleWebChromeClient());
		articleWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// All-zero bounds mean the view has no size yet, so nothing is built. Any other
				// layout change, such as a rotation, rebuilds the HTML for the current orientation
				// and reloads it, which returns to page 1.
				if (left == 0 && top == 0 && right == 0 && bottom == 0) {

				} else {
					Annotation annot = RCSApplication.getInstance().getCurrentAnnotation();
					setHTMLPage(annot);
					loadArticleHTMLPage();
				}
			}
		});

		// On tablets every touch goes to the gesture detector and is consumed, so the page moves
		// only by flings and scripts. Phones keep normal vertical scrolling and attach no web
		// client, so no page count is requested after a load.
		if (!RCSMainActivity.isSmartPhone()) {
			articleWebView.setVerticalScrollBarEnabled(false);
			articleWebView.setWebViewClient(new ArticleWebClient());
			articleWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(final View v, final MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});
		} else
			articleWebView.setVerticalScrollBarEnabled(true);
	}

	private void setArticleWebViewSize() {
		// Let the article view fill its container
		final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// Aligning to both parent edges stretches the view to the container's height.
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		articleWebView.setLayoutParams(layout);
	}

	private void setIncreaseTextButton() {
		final Button incButton = (Button) findViewById(R.id.articleDetailIncrease);
		if (incButton != null) {
			incButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					RCSApplication.getApplicationHandler().post(new Runnable() {
						public void run() {
							try {
								// action is set before the script so that the count-and-size alert
								// it triggers is read by the INCREASE_TEXT case.
								action = INCREASE_TEXT;
								articleWebView.loadUrl("javascript:(function() { " + getArticleActivity().getString(R.string.biggerText) + "})()");
							} catch (final Throwable error) {
								LogHandler.log("ArticleDetailsActivity.setIncreaseTextButton.onClick", 16, error);
							}
						}
					});
				}
			});
		}
	}

	private void setDecreaseTextButton() {
		final Button incButton = (Button) findViewById(R.id.articleDetailDecrease);
		if (incButton != null) {
			incButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					RCSApplication.getApplicationHandler().post(new Runnable() {
						public void run() {
							try {
								// Same pattern for smaller text; the DECREASE_TEXT case may then
								// walk the page back.
								action = DECREASE_TEXT;
								articleWebView.loadUrl("javascript:(function() { "	+ getArticleActivity().getString(R.string.smallerText) + "})()");
							} catch (final Throwable error) {
								LogHandler.log("ArticleDetailsActivity.setDecreaseTextButton.onClick", 16, error);
							}
						}
					});
				}
			});
		}
	}

	private void setCloseArticleButton() {
		final Button closeButton = (Button) findViewById(R.id.articleDetailClose);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Disabling the button blocks a second close while the activity finishes.
						v.setEnabled(false);

						closeArticleActivity();
					} catch (final Throwable error) {
						LogHandler.log("ArticleDetailsActivity.closeButton.onClick", 16, error);
					}
				}
			});
		}
	}
	
	/**
	 * Reports the article view to RCSOmnitour with the issue name, the product title and the
	 * article title. It reports only when the issue, the product and the annotation are all
	 * present.
	 */
	private void manageOmnitour(){
		
		if (RCSMainActivity.getActivity().getRCSController().getCurrentIssue()!=null)
		{   String cDate=RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getIssueName();
		    if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct()!=null)
		   {   String prodName=RCSMainActivity.getActivity().getRCSController().getCurrentProduct().getTitle();
			   Annotation article = RCSApplication.getInstance().getCurrentAnnotation();
			   if (article!=null)
			   {
			   RCSOmnitour.ArticoloOttimizzato(cDate, prodName, article.title());
			   }  
		 
		   }
		}
		
	}

	/**
	 * Releases the ad view, marks the application as back at RCS_ARTICLE and finishes with a
	 * slide-down exit animation.
	 */
	private void closeArticleActivity() {

		releaseADVView(advArticleView);

		RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_ARTICLE);
		getArticleActivity().finish();
		getArticleActivity().overridePendingTransition(0, R.anim.translate_down);
	}
	
	/**
	 * Drops the ad's drawable and its callback so the image can be freed. If that fails, release
	 * is still called.
	 */
	private void releaseADVView(final ADVView advView) {
		
		if (advView != null) {
			try {
				advView.release();
				if (advView.getDrawable() != null) 
					advView.getDrawable().setCallback(null);
				
				advView.setImageDrawable(null);
				advView.getResources().flushLayoutCache();
				advView.destroyDrawingCache();
				
			} catch (final Throwable e) {
				if (advView != null)
					advView.release();
			}
		}
	}

	/**
	 * Returns a cut index near ratio times the length, moved forward to the next space when it
	 * does not land on one. Example: "one two three" at 0.5 gives 6, which is a letter; the next
	 * space is 1 further on, so the result is 7. With no later space, indexOf gives -1 and the
	 * index moves back by one. Empty text throws in charAt and gives 0.
	 */
	private static int findTextIndex(final String text, final float ratio) {
		int middlePosition = 0;
		try {
			middlePosition = (int) (text.length() * ratio);
			final char c = text.charAt(middlePosition);

			if (c != ' ') {
				middlePosition += text.substring(middlePosition).indexOf(' ');
			}

		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.findTextMiddleIndex", 16, error);
			middlePosition = 0;
		}
		return middlePosition;
	}

	/**
	 * True when the fling ends to the right of where it started.
	 */
	private boolean isScrollingLeft(final MotionEvent e1, final MotionEvent e2) {
		return (e2.getX() > e1.getX());
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches that reach the activity itself are consumed.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent e) {
		// With a detector, the event still goes through normal dispatch first, but the detector's
		// result is what is returned. Any error returns false.
		boolean handledTouchEvent = false;
		try {
			if (gestureDetector != null) {
				super.dispatchTouchEvent(e);
				handledTouchEvent = gestureDetector.onTouchEvent(e);
			} else {
				handledTouchEvent = super.dispatchTouchEvent(e);
			}

		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.dispatchTouchEvent", 16, error);
		}
		return handledTouchEvent;
	}
	
	/**
	 * Creates the ad view centred and hidden; onRemoteCallComplete shows it once an image is
	 * ready.
	 */
	private void setADVArticle() {
		
		try {
			advArticleView = new ADVView(this); 
			final RelativeLayout.LayoutParams advViewParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			advViewParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
			advArticleView.setLayoutParams(advViewParameters);
			advArticleView.setVisibility(View.INVISIBLE);
		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.setADVArticle", 16, error);
		}
	}
	
	/**
	 * Looks up the path attribute for an ad type in the map held by the payment client. A missing
	 * client, map or type gives null.
	 */
	private String getADVPath(final String type) {
		
		String adv = null;
		
		try {
			final MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			final HashMap<String, HashMap<String, String>> advs = mobilePayClient.getADV();
			if (advs == null)
				adv = null;
			else
				adv = advs.get(type).get("path");
		} catch (final Throwable error) {
			LogHandler.log("SplashScreen.getADVPath", 16, error);
		} 

		return adv;
	}
	
	/**
	 * Without a path the ad container is hidden. Otherwise the token in the address is replaced
	 * and the view is asked to download the image, reporting back to this activity through
	 * onRemoteCallComplete.
	 */
	private void setupADVArticle(final String randomNumber) {
		
		try {
			if (RCSArticleDetailsActivity.isADVEnabled) {
				
				String advSplashURL = getADVPath("articolo");

				if (advSplashURL == null) {
					
					final RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.articleDetailADVContainer);
					advSplashContainer.setVisibility(View.GONE);
				} else {
					advSplashURL = advSplashURL.replace("@RANDOMNUMBER", randomNumber);
				
					final ConnectionProperties articleConnectionProperty = new ConnectionProperties();
					articleConnectionProperty.addProperty("mainURL", advSplashURL);
					articleConnectionProperty.addProperty("fileName", "advArticle");
					articleConnectionProperty.addProperty("localFolder", "ADV/ARTICLE");
					articleConnectionProperty.addProperty("timeout", "15");
					articleConnectionProperty.addProperty("context", this);
					articleConnectionProperty.addProperty("ADVView", advArticleView);
					
					advArticleView.setCookiesContext(this);
					advArticleView.setup(articleConnectionProperty, this);
	
				}
			}
		} catch (final Throwable error) {
			LogHandler.log("ArticleDetailsActivity.setupADVArticle", 16, error);
		}
		
	}
	
	@Override
	public void onRemoteCallComplete(final ImageProperties imageProperties) {
		
			// Only a valid image is shown; anything else hides the ad container.
			if (imageProperties != null && imageProperties.getImageStatus() == ImageProperties.IMAGE_VALID) {
				
				if (advArticleView != null) {
					
					final View advViewParent = (View)advArticleView.getParent();
					
					// The image is sized to the parent when the parent has been measured. A zero
					// width or height falls back to the view's own default sizing.
					if (advViewParent != null) {
						final int pw = advViewParent.getWidth();
						final int ph = advViewParent.getHeight();
						
						if (pw == 0 || ph == 0)
							advArticleView.setADVImageSize();
						else
							advArticleView.setADVImageSize(pw, ph);
					} else {
						advArticleView.setADVImageSize();
					}

				// The bitmap is drawn at the view's layout width and height, and then the ad
				// becomes visible and clickable.
				advArticleView.setADVImageBitmap(0, advArticleView.getLayoutParams().width, advArticleView.getLayoutParams().height);
					advArticleView.setVisibility(View.VISIBLE);
					setWebViewClick();
				} else {
					final RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.articleDetailADVContainer);
					advSplashContainer.setVisibility(View.GONE);
				}
			} else {
				final RelativeLayout advSplashContainer = (RelativeLayout) findViewById(R.id.articleDetailADVContainer);
				advSplashContainer.setVisibility(View.GONE);
			}
	
	}

	/**
	 * A tap opens the ad's link in RCSWebView, started from the main activity in a new task.
	 */
	private void setWebViewClick() {
		
		advArticleView.setClickable(true);
		advArticleView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(final View v) {
	        	
	        	try {
		            Intent localIntent = new Intent();
		            localIntent.setClass(RCSMainActivity.getActivity(), RCSWebView.class);
		            localIntent.putExtra("openurl", advArticleView.getImageProperties().imageLink);
		            localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		            final Intent webPageIntent = localIntent;
		            
		            RCSApplication.getApplicationHandler().post(new Runnable() {
						public void run() {
							RCSMainActivity.getActivity().startActivity(webPageIntent);
						}
					}); 
		            
	        		
	        	} catch (final Throwable error){
	        		LogHandler.log("ArticleDetailsActivity.setupADVInterstitial", 16, error);
	        	}
	        }
    	});
		
	}

	@Override
	protected void onResume() {
    	super.onResume();
    	// Tracking restarts on each resume, and the current article is reported again.
    	RCSOmnitour.start(this);
		manageOmnitour();
	}

}
