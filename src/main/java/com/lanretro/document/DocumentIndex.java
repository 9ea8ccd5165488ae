/*
 * Turns an XML index of issues into an in-memory list of Issue objects and starts loading one
 * issue into the gallery. loadIndex either pushes a download request to RemoteCallTask, with this
 * object as listener, or reads a cached copy under the app's files directory on a background
 * thread. Both paths pass the stream to parse, which rebuilds the list in descending name order
 * and then deletes stored issue folders that the index no longer lists. Afterwards the UI thread
 * is asked to load the first issue. The list, the selected issue, the selected product and the
 * index name are shared by all of these steps. Lookups match the selected issue by name, not by
 * identity, so they still work after the list is rebuilt.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.DeviceUtil;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocumentIndex implements RemoteCallListener {

	/**
	 * The {@link WeakReference} to host {@link Activity}.
	 */
	private WeakReference<Activity> clientActivity;

	/**
	 * The list of issues, inside the index.
	 */
	private Vector<Issue> issues;

	/**
	 * The actual issue.
	 */
	private Issue currentIssue;

	/**
	 * The actual product.
	 */
	private RCSProduct currentProduct = null;

	/**
	 * The name of the index.
	 */
	private String indexName;

	/**
	 * The default constructor.
	 * 
	 * @param clientActivity
	 *            the {@link Activity}.
	 */
	public DocumentIndex(Activity clientActivity) {
		super();
		// Holding the activity weakly leaves it free to be garbage collected; every later
		// clientActivity.get() call therefore needs the activity to still be reachable.
		this.clientActivity = new WeakReference<Activity>(clientActivity);
	}

	/**
	 * Returns the Activity.
	 * 
	 * @return the activity.
	 */
	public Activity getClientActivity() {
		return clientActivity.get();
	}

	/**
	 * Returns the list of issues, inside the index.
	 * 
	 * @return the list of issues, inside the index
	 */
	public Vector<Issue> getIssues() {
		return issues;
	}

	/**
	 * Sets the list of issues, inside the index.
	 * 
	 * @param issues
	 *            the list of issues
	 */
	public void setIssues(Vector<Issue> issues) {
		this.issues = issues;
	}

	/**
	 * Returns the actual issue.
	 * 
	 * @return the actual issue.
	 */
	public Issue getCurrentIssue() {
		// Returns the list entry whose name equals the selected issue's name, or the first entry
		// when nothing is selected, or null when the list is empty or the selected name is absent;
		// with list [C, B] and selected B it returns the B in the list.
		Issue issue = null;
		if (issues != null && issues.size() > 0) {
			if (currentIssue != null) {
				for (int i = 0; i < issues.size(); i++) {
					if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
						return issues.elementAt(i);
					}
				}
			} else {
				issue = issues.elementAt(0);
			}
		}

		return issue;
	}

	/**
	 * Returns the actual product.
	 * 
	 * @return the actual product.
	 */
	public RCSProduct getCurrentProduct() {
		return currentProduct;
	}

	/**
	 * Sets the actual issue.
	 * 
	 * @param currentIssue
	 *            the actual issue.
	 */
	public void setCurrentIssue(Issue currentIssue) {
		this.currentIssue = currentIssue;
	}

	/**
	 * Returns the number of pages of the actual issue.
	 * 
	 * @return the number of pages of the actual issue
	 */
	public int getPageNumbersOfCurrentIssue() {
		// Uses the same name matching as getCurrentIssue and falls back to 0 when there is no
		// list, no entries or no match.
		if (issues != null && issues.size() > 0) {
			if (currentIssue != null) {
				for (int i = 0; i < issues.size(); i++) {
					if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
						return issues.elementAt(i).getNumberOfPage();
					}
				}
			} else {
				return issues.elementAt(0).getNumberOfPage();
			}
		}

		return 0;
	}

	/**
	 * Returns a page of the actual issue.
	 * 
	 * @return the page of the actual issue.
	 */
	public Page getPageOnCurrentIssue(int pagePosition) {
		// pagePosition goes unchecked to Issue.getPage of the matched issue; null comes back only
		// when no issue can be matched.
		if (issues != null && issues.size() > 0) {
			if (currentIssue != null) {
				for (int i = 0; i < issues.size(); i++) {
					if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
						return issues.elementAt(i).getPage(pagePosition);
					}
				}
			} else {
				return issues.elementAt(0).getPage(pagePosition);
			}
		}

		return null;
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperty, HTTPUtility utility) {
		LogHandler.log("AthesisIndex-onRemoteCallComplete -end file: " + connectionProperty.getProperty("fileName"), 4);

		// A null utility or any status other than 200 falls back to the cached index file;
		// STORE_FOLDER/indexName is relative, and loadLocalIndex prefixes it with the files
		// directory.
		if (utility == null || utility.statusCode != 200) {
			loadLocalIndexOnThread(new StringBuilder(getIndexLocalFolder()).append("/").append(indexName).toString());
		} else {
			// On status 200 this goes straight to loading the first issue and relies on the issue
			// list already having been filled.
			loadFirstIssue();
		}
	}

	/**
	 * Returns the URL for the index, on the Server.
	 * 
	 * @return the Index base URL.
	 */
	public String getIndexBaseURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(DocumentConfiguration.BASE_URL);

		return ret.toString();
	}

	/**
	 * Returns the URL for the index, on the Server.
	 * 
	 * @return the Index URL.
	 */
	private String getIndexURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(getIndexBaseURL());
		// No separator is inserted, so the configured base URL must already end with the separator
		// the server path needs before the index file name is appended.
		ret.append(this.indexName);

		return ret.toString();
	}

	/**
	 * Returns the Folder for the index, on the device.
	 * 
	 * @return the Folder for the index, on the device
	 */
	public String getIndexLocalFolder() {
		StringBuffer ret = new StringBuffer();
		ret.append(DocumentConfiguration.STORE_FOLDER);

		return ret.toString();
	}

	private void loadLocalIndexOnThread(final String indexName) {
		Thread indexThread = new Thread(new Runnable() {
			public void run() {
				loadLocalIndex(indexName);
			}
		});

		// Priority 9 is one step below Thread.MAX_PRIORITY (10).
		indexThread.setPriority(9);
		indexThread.start();
	}

	private void loadLocalIndex(final String indexName) {
		try {
			String rootDir = clientActivity.get().getFilesDir().getAbsolutePath();
			File file = new File(new StringBuilder(rootDir).append("/").append(indexName).toString());
			if (file.exists()) {
				LogHandler.log("AthesisIndex-loadLocalIndex: file: " + indexName, 4);
				InputStream inputStream = new FileInputStream(file);

				// parse handles its own failures: when parsing throws, it empties the list and
				// shows the error dialog, and execution still continues to loadFirstIssue, which
				// then does nothing because the list is empty.
				parse(inputStream, null, null);
				inputStream.close();

				loadFirstIssue();
			} else {
				LogHandler.log("AthesisIndex-NO!! loadLocalIndex  file: " + indexName, 4);
				// A missing cached file is reported with the same no-network dialog that is used
				// for parse failures.
				displayErrorOnMainThread();
			}
		} catch (Throwable e) {
			// Catching Throwable also covers a failure to open the stream and a host activity that
			// is no longer reachable.
			LogHandler.log("AthesisIndex-NO!! loadLocalIndex  file: " + indexName, 4, e);
			displayErrorOnMainThread();
		}
	}

	private void displayErrorOnMainThread() {
		// The dialog is posted to the UI thread because this method is reached from the background
		// index thread.
		clientActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				CustomAlerts.endApp(DocumentControllerMain.getAppMessage().getNoNetworkTitle(
						clientActivity.get()), DocumentControllerMain.getAppMessage().getNoNetworkMessage(clientActivity.get()),
						clientActivity.get());
			}
		});
	}

	private void loadFirstIssue() {
		// loadIssueOnGallery changes views, so it must run on the UI thread; this method is called
		// from the background loader and from the remote callback.
		clientActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				// A null issue name selects element 0, and a null product forces a reload whenever
				// a product is currently active.
				loadIssueOnGallery(null, null, DocumentControllerMain.getFirstIssueDelegate());
			}
		});
	}

	public void loadIssueOnGallery(String issueName, RCSProduct product, IIssueDelegate firstIssueDelegate) {
		if (issues == null || issues.size() <= 0) {
			return;
		}

		boolean needToLoadIssue = false;
		if (currentProduct == null) {
			// Without an active product, only a change of issue name triggers a reload.
			needToLoadIssue = currentIssue == null || currentIssue.getIssueName().compareTo(issueName) != 0;
		} else {
			// With an active product, a null product or one with a different name also triggers a
			// reload, even when the issue name is unchanged.
			needToLoadIssue = (currentIssue == null || currentIssue.getIssueName().compareTo(issueName) != 0)
					|| (product == null || currentProduct.getName().compareTo(product.getName()) != 0);
		}

		if (needToLoadIssue) {
			// The gallery is hidden behind the wait view; this method makes it visible again only
			// when the requested name is not found.
			DocumentGallery documentGallery = (DocumentGallery) clientActivity.get().findViewById(
					R.id.lanretroGallery);
			documentGallery.setVisibility(View.INVISIBLE);
			documentGallery.displayWaitView();

			boolean issueFound = false;

			// currentProduct is replaced before the search, so it changes even when the issue is
			// not found; currentIssue is not updated here.
			this.currentProduct = product;
			if (issueName != null) {
				for (int i = 0; i < issues.size(); i++) {
					if (issues.elementAt(i).getIssueName().compareTo(issueName) == 0) {
						issueFound = true;

						// The queues are dropped only once a match exists, right before that issue
						// starts loading.
						RemoteCallTask.deleteQueues();
						issues.elementAt(i).loadIssue(product, firstIssueDelegate);

						break;
					}
				}

				if (issueFound == false) {
					LogHandler.log("Issue " + issueName + " not found", 4);
					documentGallery.setVisibility(View.VISIBLE);
				}
			} else {
				RemoteCallTask.deleteQueues();
				issues.elementAt(0).loadIssue(product, firstIssueDelegate);
			}
		}
	}

	public void loadIndex(String name, long timestamps) {

		// Only the timestamp is set on this product, which is all createIndexConnectionProperty
		// reads from it.
		RCSProduct product = new RCSProduct();
		product.setTimestamp(timestamps);

		loadIndex(name, product);
	}

	public void loadIndex(String name, RCSProduct product) {
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();

		if (gallery != null) {
			gallery.displayWaitView();
		}

		// indexName is stored first because getIndexURL and onRemoteCallComplete both read it for
		// this request.
		this.indexName = name;

		ConnectionProperties indexConnectionProperty = createIndexConnectionProperty(name, product);
		// Offline, or online while the cached copy is judged current by needToLoad, the local file
		// is used; only the remaining case downloads.
		if (NetworkUtilities.isOnline(clientActivity.get())) {
			if (NetworkUtilities.needToLoad(indexConnectionProperty)) {
				LogHandler.log("AthesisIndex-loadIndex remote  file: " + name, 4);
				RemoteCallTask.defaultManager.push(indexConnectionProperty);
			} else {
				loadLocalIndexOnThread(new StringBuilder(getIndexLocalFolder()).append("/").append(name)
						.toString());
			}
		} else {
			loadLocalIndexOnThread(new StringBuilder(getIndexLocalFolder()).append("/").append(name).toString());
		}
	}

	private ConnectionProperties createIndexConnectionProperty(String name, RCSProduct product) {
		ConnectionProperties indexConnectionProperty = new ConnectionProperties();
		indexConnectionProperty.addProperty("mainURL", getIndexURL());
		indexConnectionProperty.addProperty("fileName", name);
		indexConnectionProperty.addProperty("timeout", Integer.valueOf(15000));
		indexConnectionProperty.addProperty("context", clientActivity.get());
		indexConnectionProperty.addProperty("localFolder", getIndexLocalFolder());
		indexConnectionProperty.addProperty("listener", this);
		// Only the presence of TIME_TO_LIVE is checked; the value sent is always 0.
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			indexConnectionProperty.addProperty("timeToLive", Integer.valueOf(0));
		}

		// A timestamp of 0 means none, so no timeStamp property is added.
		if (product != null && product.getTimestamp() != 0) {
			indexConnectionProperty.addProperty("timeStamp", product.getTimestamp());
		}

		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			indexConnectionProperty.resetCookies();
			// COOKIE_VERSION and COOKIE_SECURE are strings parsed here; null stays null, and a
			// non-numeric version makes parseInt throw NumberFormatException.
			indexConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME,
					DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH, DocumentConfiguration.COOKIE_VERSION == null ? null
							: Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
					DocumentConfiguration.COOKIE_SECURE == null ? null : Boolean
							.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}

		return indexConnectionProperty;
	}

	/**
	 * Returns true when the list is null, when no name matches ignoring case, or when a null entry
	 * is met before a match; a thrown error returns false, so the folder is kept. With issues [B,
	 * A], "a" gives false and "C" gives true.
	 */
	private boolean isOldIssue(String dirNameIssue) {
		try {
			if (issues != null) {
				for (int i = 0; i < issues.size(); i++) {
					Issue issueTemp = issues.elementAt(i);
					if (issueTemp == null) {
						LogHandler.log("AthesisIndex.isOldIssue - " + dirNameIssue + " OLD", 4);

						return true;
					} else {
						if (issueTemp.getIssueName().equalsIgnoreCase(dirNameIssue)) {
							return false;
						}
					}
				}

				LogHandler.log("AthesisIndex.isOldIssue - " + dirNameIssue + " OLD", 4);

				return true;
			} else {
				LogHandler.log("AthesisIndex.isOldIssue - empty issues", 4);

				return true;
			}
		} catch (Throwable t) {
			LogHandler.log("AthesisIndex.isOldIssue", 4, t);
		}

		return false;
	}

	private void deleteOldIssues() {
		try {
			// Only the entry of the files directory that is a directory named STORE_FOLDER
			// (ignoring case) is scanned; a null listing deletes that whole folder, and otherwise
			// only its subdirectories with unlisted names are removed, while plain files stay.
			String[] fileList = clientActivity.get().fileList();
			if (fileList != null) {
				for (int n = 0; n < fileList.length; n++) {
					File pathFilesDir = clientActivity.get().getFilesDir();
					File fileOrDir = new File(pathFilesDir, fileList[n]);
					if (fileOrDir.isDirectory() && fileList[n].compareToIgnoreCase(DocumentConfiguration.STORE_FOLDER) == 0) {
						File[] subfileList = fileOrDir.listFiles();
						if (subfileList == null) {
							DeviceUtil.deleteDirectory(fileOrDir);
						} else {
							for (int i = 0; i < subfileList.length; i++) {
								if (subfileList[i].isDirectory() && isOldIssue(subfileList[i].getName()) == true) {
									DeviceUtil.deleteDirectory(subfileList[i]);
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			LogHandler.log("AthesisIndex.deleteOldIssues", 4, t);
		}
	}

	@Override
	public void parse(InputStream inputstream, ConnectionProperties connectionProperty,
			HTTPUtility httpRemoteUtilities) {
		try {
			if (inputstream != null) {
				parseIndex(inputstream);
				// Because parseIndex rethrows on failure, old folders are deleted only after a
				// successful parse and never against an empty list produced by an error.
				deleteOldIssues();
				LogHandler.log("AthesisIndex-parse  file: " + indexName, 4);
			}
		} catch (Exception exc) {
			LogHandler.log("AthesisIndex-NO!! parse  file: " + indexName, 4, exc);
			displayErrorOnMainThread();
		}
	}

	/**
	 * Element and attribute names read from the index XML.
	 */
	private static final String TAG_ISSUE = "issue";

	private static final String A_NAME = "name";

	private static final String A_TITLE = "title";

	/**
	 * The list is cleared and refilled in place, so any holder of getIssues() sees the new
	 * contents. An exception empties the list and is passed on to the caller.
	 */
	private void parseIndex(InputStream inputstream) {
		// Locks this instance while the list is cleared and refilled.
		synchronized (this) {
			try {

				if (issues != null) {
					issues.clear();
				} else {
					issues = new Vector<Issue>();
				}

				// create a new instance of the parser
				XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();
				parser.setInput(inputstream, null);

				int parserEvent = parser.getEventType();

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						// Tag names are compared ignoring case; an issue element without a name or
						// with an empty name is skipped, while a missing title stays null.
						if (parser.getName().compareToIgnoreCase(TAG_ISSUE) == 0) {

							String name = parser.getAttributeValue(null, A_NAME);
							String title = parser.getAttributeValue(null, A_TITLE);

							if (name != null && name.length() > 0) {
								Issue currentIssue = new Issue(name, title, this);

								int issueIndex = getIssueIndex(name);
								// getIssueIndex keeps the list in descending name order as entries
								// arrive.
								issues.insertElementAt(currentIssue, issueIndex);
							}
						}
						break;
					}

					parserEvent = parser.next();
				}
			} catch (Exception e) {
				LogHandler.log("AthesisIndex-NO!! parse  file: " + indexName, 4, e);
				// Clearing on failure leaves callers with an empty list, so loadIssueOnGallery
				// returns without doing anything.
				issues.clear();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the first position whose name sorts below the new name, or the end of the list:
	 * inserting B into [C, A] gives 1, so the list becomes [C, B, A]; a duplicate C gives 1 as
	 * well, after the existing C, so lookups by name find the earlier one.
	 */
	private int getIssueIndex(String name) {
		if (issues != null) {
			for (int i = 0; i < issues.size(); i++) {
				if (issues.elementAt(i).getIssueName().compareTo(name) < 0) {
					return i;
				}
			}
			return issues.size();
		}
		return 0;
	}

	public void clearAllPagesOnCurrentIssue() {
		if (issues != null && issues.size() > 0) {
			// If the selected issue's name is no longer in the list, no pages are cleared.
			if (currentIssue != null) {
				for (int i = 0; i < issues.size(); i++) {
					if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
						clearAllPagesOnIssue(i);
						break;
					}
				}
			} else {
				clearAllPagesOnIssue(0);
			}
		}

		// System.gc only requests a collection and Thread.yield only offers the processor; neither
		// is guaranteed to take effect.
		System.gc();
		Thread.yield();
	}

	private void clearAllPagesOnIssue(int i) {
		Issue issue = issues.elementAt(i);
		issue.cleanPages();
	}

	public void clearPagesOnCurrentIssueAroundPage(int position, boolean bSwipeRight) {
		if (issues != null && issues.size() > 0) {
			// Orientation selects the window of kept pages: two pages per position in landscape,
			// one per position in portrait.
			Configuration config = clientActivity.get().getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (currentIssue != null) {
					for (int i = 0; i < issues.size(); i++) {
						if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
							clearPagesOnIssueAroundPagePortrait(i, position, bSwipeRight);
							break;
						}
					}
				} else {
					clearPagesOnIssueAroundPagePortrait(0, position, bSwipeRight);
				}
			} else {
				if (currentIssue != null) {
					for (int i = 0; i < issues.size(); i++) {
						if (issues.elementAt(i).getIssueName().compareTo(currentIssue.getIssueName()) == 0) {
							clearPagesOnIssueAroundPageLandscape(i, position, bSwipeRight);
							break;
						}
					}
				} else {
					clearPagesOnIssueAroundPageLandscape(0, position, bSwipeRight);
				}
			}
		}
	}

	private void clearPagesOnIssueAroundPageLandscape(int i, int position, boolean bSwipeRight) {
		Issue issue = issues.elementAt(i);

		// The bound resolves the current issue again on every pass. Swiping right keeps pages 2p-2
		// to 2p, otherwise 2p-1 to 2p+1; with p=3, right keeps 4 to 6 and left keeps 5 to 7, and
		// every other page is cleared with clearPage(false).
		for (int j = 0; j < getPageNumbersOfCurrentIssue(); j++) {
			if (bSwipeRight) {
				if (j < position * 2 - 2 || j > position * 2) {
					Page page = issue.getPage(j);
					page.clearPage(false);
				}
			} else {
				if (j < position * 2 - 1 || j > position * 2 + 1) {
					Page page = issue.getPage(j);
					page.clearPage(false);
				}
			}
		}
	}

	private void clearPagesOnIssueAroundPagePortrait(int i, int position, boolean bSwipeRight) {
		Issue issue = issues.elementAt(i);

		// Swiping right keeps pages p-2 to p, otherwise p to p+2; with p=5, right keeps 3, 4 and 5
		// and left keeps 5, 6 and 7, and every other page is cleared.
		for (int j = 0; j < getPageNumbersOfCurrentIssue(); j++) {
			if (bSwipeRight) {
				if (j < position - 2 || j > position) {
					Page page = issue.getPage(j);
					page.clearPage(false);
				}
			} else {
				if (j < position || j > position + 2) {
					Page page = issue.getPage(j);
					page.clearPage(false);
				}
			}
		}
	}

}
