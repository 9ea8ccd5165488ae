/*
 * Represents one edition of a document. It gets the issue.xml descriptor in one of two ways: by
 * queuing a remote download, or by reading the cached copy from app storage on a worker thread.
 * The descriptor is parsed into parallel vectors of Page and ThumbItem objects, and the result
 * goes to the gallery and to the IIssueDelegate. Remote results arrive through the
 * RemoteCallListener callbacks: parse fills the vectors, and onRemoteCallComplete starts page
 * loading. Local reads run the same parse and post the follow-up to the UI thread. The product
 * passed to loadIssue shapes both the URL and the local folder, and manageError rolls it back to
 * the previous one.
 */
package com.lanretro.document;

import android.util.Base64;
import android.view.View;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSGalleryGestureManage;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Issue implements RemoteCallListener {

    /**
     * Points to this object; the anonymous runnables below pass it to the delegate callbacks.
     */
    private Issue instance;
    /**
     * Starts empty and is set from the issue element's id attribute, which setId Base64-decodes
     * first.
     */
    private String issueId;
    private String issueName;
    private String issueTitle;
    /**
     * Taken from the issue element's prefix attribute; stays null if the XML has none.
     */
    private String prefix;
    /**
     * Filled by parseIssue together with thumbs, one ThumbItem per Page, so position i in one
     * vector matches position i in the other.
     */
    private Vector<Page> pages;
    private Vector<ThumbItem> thumbs;
    private IIssueDelegate issueDelegate;
    private DocumentIndex index;
    /**
     * Created only when the closing issue tag is parsed, sized to the page count at that moment;
     * loadPages calls resetCounter on it.
     */
    private DocumentLoadingRate loadingRate = null;
    private RCSProduct product;
    /**
     * Product that was current before the last loadIssue(product, delegate), kept so manageError
     * can restore it.
     */
    private RCSProduct oldProduct;

    /**
     * When true (the default), a successful load also rebuilds the gallery and starts page
     * loading; when false only the delegate is told.
     */
    private boolean loadPages;

    /**
     * Only created by loadIssue for a daily product whose name matches
     * RCSProduct.NATIVE_AVAILABLE_NAME; null otherwise.
     */
    private ConfigNativa configNat = null;
    public ConfigNativa getConfigNat() {
	return configNat;
    }

    private static final String TAG_DOCUMENT = "document";
    private static final String TAG_ISSUE = "issue";

    private static final String A_NAME = "name";
    private static final String A_PATH = "path";
    private static final String A_PREFIX = "prefix";
    private static final String A_DATE = "date";
    private static final String A_SECTION = "section";
    private static final String A_TIMESTAMP = "timestamp";
    private static final String A_ID = "id";
    private static final String ISSUE_XML_FILE_NAME = "issue.xml";

    /**
     * No product is set yet, so URLs and folders built before loadIssue(product, delegate) leave
     * the product segment out.
     */
    public Issue(String issueNameData, String issueTitleData, DocumentIndex documentIndex) {
	issueName = issueNameData;
	issueTitle = issueTitleData;
	index = documentIndex;
	loadPages = true;
	instance = this;
	issueId = "";

    }

    public void setLoadPages(boolean value) {
	loadPages = value;
    }

    public void setIssueDelegate(IIssueDelegate delegate) {
	issueDelegate = delegate;
    }

    public RCSProduct getProduct() {
	return product;
    }

    public Vector<Page> getPages() {
	return pages;
    }

    public Vector<ThumbItem> getThumbs() {
	return thumbs;
    }

    /**
     * Needs pages to be non-null; parseIssue calls it when the issue element closes.
     */
    public void setupLoadingRate() {
	loadingRate = new DocumentLoadingRate(pages.size());
    }

    public String getId() {
	return issueId;
    }

    /**
     * Decodes the id as Base64 and reads the bytes as UTF-8. Null or empty input is stored
     * unchanged, and any decoding failure stores an empty string instead.
     */
    public void setId(String id) {
	try {
	    if (id != null && !id.isEmpty()) {
		byte[] dataCrypt = Base64.decode(id, Base64.DEFAULT);
		String decrypt;
		decrypt = new String(dataCrypt, "UTF-8");
		id = decrypt;
	    }
	} catch (Throwable e) {
	    LogHandler.log("setId: ", 4, e);
	    id = "";
	}
	issueId = id;
    }

    /**
     * Returns null when pages is null or empty or the index is outside 0..size-1; e.g. with 12
     * pages, getPage(12) and getPage(-1) both return null.
     */
    public Page getPage(int pageNumber) {
	return ((pages == null) || (pages.size() <= 0) || (pages.size() <= pageNumber) || (pageNumber < 0)) ? null : (Page) pages.elementAt(pageNumber);
    }

    /**
     * Calls clean on each thumbnail but keeps them in the vector, unlike resetIssue, which resets
     * and then empties both vectors.
     */
    public void cleanThumbs() {
	if ((thumbs != null) && (thumbs.size() > 0)) {
	    for (int index = 0; index < thumbs.size(); index++) {
		((ThumbItem) thumbs.elementAt(index)).clean();
	    }
	}
	// Asks the VM to collect freed memory and yields the thread; both are hints with no guaranteed
	// effect.
	System.gc();
	Thread.currentThread().yield();
    }

    public void cleanPages() {
	if ((pages != null) && (pages.size() > 0)) {
	    for (int index = 0; index < pages.size(); index++) {
		((Page) pages.elementAt(index)).clearPage(true);
	    }
	}
	System.gc();
	Thread.currentThread().yield();
    }

    public void resetIssue() {
	resetIssue(pages, thumbs);
    }

    /**
     * Takes the vectors as parameters so older lists can be reset after the fields have been
     * replaced, as ResetInfoRunnable does.
     */
    private void resetIssue(Vector<Page> pages, Vector<ThumbItem> thumbs) {
	if ((thumbs != null) && (thumbs.size() > 0)) {
	    for (int index = 0; index < thumbs.size(); index++) {
		((ThumbItem) thumbs.elementAt(index)).reset();
	    }
	    thumbs.clear();
	}
	if ((pages != null) && (pages.size() > 0)) {
	    for (int index = 0; index < pages.size(); index++) {
		((Page) pages.elementAt(index)).reset();
	    }
	    pages.clear();
	}
	System.gc();
	Thread.currentThread().yield();
    }

    public DocumentLoadingRate getLoadingRate() {
	return loadingRate;
    }

    public int getNumberOfPage() {
	return pages == null ? 0 : pages.size();
    }

    public String getIssueName() {
	return issueName;
    }

    public String getIssueTitle() {
	return issueTitle;
    }

    private void addPage(Page page) {
	pages.add(page);
    }

    private void addThumb(ThumbItem thumb) {
	thumbs.add(thumb);
    }

    /**
     * Carries the vectors as they were before a new parse, so the UI-thread reset works on the old
     * lists even after initIssueVariables has installed new ones.
     */
    class ResetInfoRunnable implements Runnable {
	private Vector<Page> pages;
	private Vector<ThumbItem> thumbs;

	public void setPages(Vector<Page> pages) {
	    this.pages = pages;
	}

	public void setThumbs(Vector<ThumbItem> thumbs) {
	    this.thumbs = thumbs;
	}

	public void run() {
	    resetIssue(pages, thumbs);
	}
    }

    /**
     * Applies the arrangement colour first, then starts loading every page on a minimum-priority
     * thread.
     */
    public void loadPagesInBackground() {
	final int type = DocumentControllerMain.getArrangmentColor();
	DocumentControllerMain.setMainAppColorifNecessary(type);
	Thread pagesBackgroundThread = new Thread(new Runnable() {
	    public void run() {
		loadPages();
	    }
	});
	pagesBackgroundThread.setPriority(Thread.MIN_PRIORITY);
	pagesBackgroundThread.start();
    }

    /**
     * Same as loadPagesInBackground, but only the first page is started; used when the gallery is
     * disabled.
     */
    public void loadJustFirstPageInBackground() {
	final int type = DocumentControllerMain.getArrangmentColor();
	DocumentControllerMain.setMainAppColorifNecessary(type);
	Thread pagesBackgroundThread = new Thread(new Runnable() {
	    public void run() {
		loadJustFirstPage();
	    }
	});
	pagesBackgroundThread.setPriority(Thread.MIN_PRIORITY);
	pagesBackgroundThread.start();
    }

    private void loadJustFirstPage() {
	final int type = DocumentControllerMain.getArrangmentColor();
	DocumentControllerMain.setMainAppColorifNecessary(type);
	if ((pages != null) && (pages.size() > 0)) {
	    ((Page) pages.elementAt(0)).loadPageInBackground();
	}
    }

    /**
     * With index base B, product P and issue N, the result is B followed by P/N/; without a
     * product it is B followed by N/.
     */
    public String getIssueBaseURL() {
	StringBuffer ret = new StringBuffer();
	ret.append(index.getIndexBaseURL());
	if (product != null) {
	    ret.append(product.getName());
	    ret.append("/");
	}
	ret.append(issueName);
	ret.append("/");
	return ret.toString();
    }

    private String getIssueURL() {
	StringBuffer ret = new StringBuffer();
	ret.append(getIssueBaseURL());
	ret.append(ISSUE_XML_FILE_NAME);
	return ret.toString();
    }

    /**
     * Unlike the URL, the slash goes before each segment and none at the end: folder F, product P
     * and issue N give F/P/N; callers append /issue.xml.
     */
    public String getIssueLocalFolder() {
	StringBuffer ret = new StringBuffer();
	ret.append(index.getIndexLocalFolder());
	if (product != null) {
	    ret.append("/");
	    ret.append(product.getName());
	}
	ret.append("/");
	ret.append(issueName);
	return ret.toString();
    }

    /**
     * Bundles what the download manager needs: the issue.xml URL, a timeout of 15000, the local
     * folder to save into and this object as listener. The product timestamp is only added when it
     * is non-zero, and the cookie only when configuration enables it, with its version and secure
     * flag left null when unset.
     */
    private ConnectionProperties createIssueConnectionProperty() {
	ConnectionProperties indexConnectionProperty = new ConnectionProperties();
	indexConnectionProperty.addProperty("mainURL", getIssueURL());
	indexConnectionProperty.addProperty("fileName", ISSUE_XML_FILE_NAME);
	indexConnectionProperty.addProperty("timeout", 15000);
	indexConnectionProperty.addProperty("context", index.getClientActivity());
	indexConnectionProperty.addProperty("localFolder", getIssueLocalFolder());
	indexConnectionProperty.addProperty("listener", this);
	if (DocumentConfiguration.TIME_TO_LIVE != null) {
	    indexConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
	}
	if ((product != null) && (product.getTimestamp() != 0)) {
	    indexConnectionProperty.addProperty("timeStamp", product.getTimestamp());
	}
	if (DocumentConfiguration.COOKIE_AVAILABILITY) {
	    indexConnectionProperty.resetCookies();
	    indexConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, DocumentConfiguration.COOKIE_VERSION == null ? null: Integer.parseInt(DocumentConfiguration.COOKIE_VERSION),
					     DocumentConfiguration.COOKIE_SECURE == null ? null:Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
	}
	return indexConnectionProperty;
    }

    // --- reset Omnitout advertising if need
    private void resetadv(RCSProduct product) {
	// Daily products restore the main advertising, while others replace it with the product's own;
	// any exception here is only logged, so loading continues.
	try {
	    MobilePayClient mpc = RCSMainActivity.getActivity().getMobilePayClient();
	    if (mpc != null) {
		if (product.getTipoedic().equals(RCSProduct.DAILY))
		    mpc.setmainadv();
		else
		    mpc.replaceadv(product);
	    }
	} catch (Exception ex) {
	    LogHandler.log("resetadv ", 4, ex);
	}
    }

    /**
     * Remembers the current product before switching, so manageError can restore it. Any previous
     * native configuration is reset before a new one is built and loaded.
     */
    public void loadIssue(RCSProduct product, IIssueDelegate delegate) {
	if (this.product != null) {
	    oldProduct = this.product;
	}
	resetadv(product);
	this.product = product;
	loadIssue();
	setIssueDelegate(delegate);
	if ((product.getType().equalsIgnoreCase(RCSProduct.DAILY)) && (product.getName().equalsIgnoreCase(RCSProduct.NATIVE_AVAILABLE_NAME))) {
	    if (configNat != null) configNat.reset();
	    configNat = new ConfigNativa(product, this.issueName, this.issueTitle, this.index);
	    configNat.loadConfig();
	}
    }

    /**
     * Queues a download only when online and needToLoad says so; otherwise, and whenever offline,
     * parses the local issue.xml on a worker thread.
     */
    public void loadIssue() {
	ConnectionProperties issueConnectionProperty = createIssueConnectionProperty();
	if (NetworkUtilities.isOnline(index.getClientActivity())) {
	    if (NetworkUtilities.needToLoad(issueConnectionProperty)) {
		LogHandler.log("Issue-loadIssue remote  file: " + ISSUE_XML_FILE_NAME, 4);
		RemoteCallTask.defaultManager.push(issueConnectionProperty);
	    } else {
		loadLocalIssueOnThread(getIssueLocalFolder() + "/" + ISSUE_XML_FILE_NAME);
	    }
	} else {
	    loadLocalIssueOnThread(getIssueLocalFolder() + "/" + ISSUE_XML_FILE_NAME);
	}
    }

    /**
     * Parses on a worker thread and then, only if the parse yielded pages, posts gallery setup and
     * didFinishLoadIssue to the UI thread. An existing file that yields no pages triggers neither
     * the success nor the error path.
     */
    private void loadLocalIssueOnThread(final String issueName) {
	Thread issueThread = new Thread(new Runnable() {
	    public void run() {

		boolean loadissue = loadLocalIssue(issueName);
		if ((pages != null) && (pages.size() > 0) && (loadissue)) {
		    index.getClientActivity().runOnUiThread(new Runnable() {
		    public void run() {
			if (loadPages) {
			    manageLoadPages();
			}
			if (issueDelegate != null) {
			    issueDelegate.didFinishLoadIssue(instance);
			}
		    }
		    });
		}
	    }
	});
	issueThread.setPriority(Thread.NORM_PRIORITY);
	issueThread.start();
    }

    /**
     * The path is relative to the app's files directory. Returns true once the file was read, even
     * if parsing failed, because parse catches its own exceptions. A missing file or an I/O
     * failure calls manageError and returns false.
     */
    private boolean loadLocalIssue(String issueName) {
	try {
	    File rootDir = index.getClientActivity().getFilesDir();
	    String fullFilePath = rootDir.getAbsolutePath() + "/" + issueName;
	    File file = new File(fullFilePath);
	    if (file.exists()) {
		LogHandler.log("Issue-loadLocalIssue: file: " + issueName, 4);
		InputStream inputStream = new FileInputStream(file);
		parse(inputStream, null, null);
		inputStream.close();
		return true;
	    } else {
		LogHandler.log("Issue-NO!! loadLocalIndex  file: " + issueName, 4);
		manageError();
	    }
	} catch (Throwable th) {
	    LogHandler.log("Issue-NO!! loadLocalIndex  file: " + issueName, 4, th);
	    manageError();
	}
	return false;
    }

    /**
     * Tells the delegate if one is set, otherwise shows the no-edition alert; either way, the
     * product switched in by loadIssue is restored from oldProduct.
     */
    private void manageError() {
	if (issueDelegate != null) {
	    issueDelegate.didFailLoadIssue(instance);
	} else {
	    displayErrorOnMainThread();
	}
	if (oldProduct != null) {
	    product = oldProduct;
	    oldProduct = null;
	}
    }

    private void displayErrorOnMainThread() {
	index.getClientActivity().runOnUiThread(new Runnable() {
	    public void run() {
		// Shows the gallery again and removes its wait view before raising the alert, whose title
		// uses the product title or an empty string when there is none.
		DocumentGallery documentGallery = (DocumentGallery) index.getClientActivity().findViewById(R.id.lanretroGallery);
		documentGallery.setVisibility(View.VISIBLE);
		documentGallery.hideWaitView();
		String edizione = "";
		if ((getProduct() != null) && (getProduct().getTitle() != null)) {
		    edizione = getProduct().getTitle();
		}
		CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoEditionTitle(index.getClientActivity(), edizione), DocumentControllerMain.getAppMessage().getNoEditionMessage(index.getClientActivity()), index.getClientActivity());
	    }
	});
    }

    //--- RemoteCallListener implementation
    @Override
    public void onRemoteCallComplete(ConnectionProperties connectionProperty, HTTPUtility httpSupport) {
	LogHandler.log("Issue-onRemoteCallComplete -end file: " + connectionProperty.getProperty("fileName"), 4);
	// Only status 200 counts as success; any other status or a null httpSupport falls back to the
	// cached issue.xml on disk.
	if ((httpSupport != null) && (httpSupport.statusCode == 200)) {
	    if (loadPages) {
		manageLoadPages();
	    }
	    if (issueDelegate != null) {
		issueDelegate.didFinishLoadIssue(instance);
	    }
	} else {
	    loadLocalIssueOnThread(getIssueLocalFolder() + "/" + ISSUE_XML_FILE_NAME);
	}
    }

    /**
     * Does nothing when there are no pages. Otherwise it clears the gallery adapter and resets the
     * previously current issue's pages and thumbs. Only then does it register this issue with the
     * index and rebuild the gallery. With the gallery enabled all pages are loaded; otherwise only
     * the first page is.
     */
    private void manageLoadPages() {
	if ((pages != null) && (pages.size() > 0)) {
	    DocumentGallery documentGallery = DocumentControllerMain.getDocumentGallery();
	    documentGallery.resetZoom(true);
	    DocumentImageAdapter imageAdapter = (DocumentImageAdapter) documentGallery.getAdapter();
	    if (imageAdapter != null) {
		imageAdapter.clear();
	    }
	    // Skips the reset when this issue is already current, since resetIssue would empty the
	    // very pages about to be shown.
	    if ((index.getCurrentIssue() != null) && (index.getCurrentIssue() != this)) {
		index.getCurrentIssue().resetIssue(index.getCurrentIssue().getPages(), index.getCurrentIssue().getThumbs());
	    }
	    index.setCurrentIssue(this);
	    documentGallery.setupGallery(index);
	    if (documentGallery.isGalleryEnable()) {
		loadPagesInBackground();
	    } else {
		if (DocumentControllerMain.getGalleryGestureDelegate() != null) {
		    ((RCSGalleryGestureManage) DocumentControllerMain.getGalleryGestureDelegate()).manageOmnitourFirstInstall(0);
		}
		loadJustFirstPageInBackground();
	    }
	    documentGallery.setVisibility(View.VISIBLE);
	}
    }

    //--- RemoteCallListener implementation
    @Override
    public void parse(InputStream inputStream, ConnectionProperties properties, HTTPUtility httpSupport) {
	// Null streams are ignored; exceptions are logged and swallowed, so callers cannot tell a
	// failed parse from a successful one.
	if (inputStream != null) {
	    try {
		parseIssue(inputStream);
		LogHandler.log("Issue-parse  file: " + ISSUE_XML_FILE_NAME, 4);
	    } catch (Exception e) {
		LogHandler.log("Issue parse  file: " + ISSUE_XML_FILE_NAME, 4, e);
	    }
	}
    }

    private void parseIssue(InputStream xmlData) {
	// Synchronised on the Issue so two parses cannot interleave their writes to the vectors.
	synchronized (this) {
	    try {
		XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
		parser.setInput(xmlData, null);
		int parserEvent = parser.getEventType();
		// Runs only after the parser and its input are set up, so a failure there leaves the
		// previous vectors in place.
		initIssueVariables();
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
		    switch (parserEvent) {
			case XmlPullParser.START_TAG:
			    String tag = parser.getName();
			    if (tag.compareToIgnoreCase(TAG_DOCUMENT) == 0) {
				String name = parser.getAttributeValue(null, A_NAME);
				String path = parser.getAttributeValue(null, A_PATH);
				String date = parser.getAttributeValue(null, A_DATE);
				String section = parser.getAttributeValue(null, A_SECTION);
				String timestamp = parser.getAttributeValue(null, A_TIMESTAMP);
				// Elements without a path are skipped and take no number. The number is the
				// current page count, so the first kept document is 0, the second 1, and so on.
				if (path != null && path.length() > 0) {
				    Page page = new Page(name, path, getNumberOfPage(), date, section, timestamp, this, index);
				    ThumbItem thumb = new ThumbItem(name, path, getNumberOfPage(), date, section, timestamp, this, index);
				    addPage(page);
				    addThumb(thumb);
				}
			    } else if (tag.compareToIgnoreCase(TAG_ISSUE) == 0) {
				String id = parser.getAttributeValue(null, A_ID);
				if (id != null) {
				    setId(id);
				}
				String prefix = parser.getAttributeValue(null, A_PREFIX);
				if (prefix != null) {
				    this.prefix = prefix;
				}
			    }
			    break;
			case XmlPullParser.END_TAG:
			    String endTag = parser.getName();
			    if (endTag.compareToIgnoreCase(TAG_ISSUE) == 0) {
				// Sizes the loading rate from the pages added so far, so only documents parsed
				// before the issue end tag are counted.
				setupLoadingRate();
			    }
			    break;
		    }
		    parserEvent = parser.next();
		}
	    } catch (Exception e) {
		LogHandler.log("Issue-parseIssue", 4, e);
	    }
	}
    }

    /**
     * Hands the old vectors to a UI-thread reset and cleans their pages and thumbs on the current
     * thread. It then installs fresh empty vectors, so a parse never appends to the previous
     * issue's lists.
     */
    private void initIssueVariables() {
	ResetInfoRunnable resetInfoRunnable = new ResetInfoRunnable();
	resetInfoRunnable.setPages(pages);
	resetInfoRunnable.setThumbs(thumbs);
	index.getClientActivity().runOnUiThread(resetInfoRunnable);
	if (pages != null) {
	    cleanPages();
	}
	if (thumbs != null) {
	    cleanThumbs();
	}
	pages = new Vector<Page>();
	thumbs = new Vector<ThumbItem>();
	System.gc();
	Thread.currentThread().yield();
    }

    //--- individual page loading method
    private void loadPages() {
	// Requires loadingRate, which is created when the issue end tag is parsed. Each page is locked
	// while it starts its background load, and pages whose getIssue() returns null are skipped.
	if ((pages != null) && (pages.size() > 0)) {
	    loadingRate.resetCounter();
	    for (int index = 0; index < pages.size(); index++) {
		Page tmpPage = (Page) pages.elementAt(index);
		synchronized (tmpPage) {
		    if (tmpPage.getIssue() == null) continue;
		    tmpPage.loadPageInBackground();
		    // Starts the thumbnail at the same position as the page, if the thumbs vector is that
		    // long.
		    if ((thumbs != null) && (thumbs.size() > 0) && (index < thumbs.size())) {
		    ((ThumbItem) thumbs.elementAt(index)).loadThumbInBackground();
		    }

		}

	    }
	}
    }

    public String getPrefix() {
	return prefix;
    }

}
