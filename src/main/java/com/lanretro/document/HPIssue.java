package com.lanretro.document;

import android.app.Activity;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.HTTPUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An issue as the home page shows it: only its issue.xml is read, to find the preview image of the
 * first page. It shares the issue.xml cache of Issue. Every load ends with one didloadissue on the
 * UI thread, whether it worked or not, so the home page file is loaded anyway.
 * The request does not go through the connection queues: DocumentIndex empties them when an
 * issue is opened, and a dropped request would never report back.
 */
public class HPIssue {
	private static final String ISSUE_XML_FILE_NAME = "issue.xml";
	private static final String TAG_DOCUMENT = "document";
	private static final String A_PATH = "path";

	private String issueName;
	private String issueTitle;
	private WeakReference<Activity> clientActivity;
	private IRCSHpFile listener;
	private RCSProduct product;
	private String imageURL = "";
	/**
	 * Renewed by each load; a load that is no longer the last one reports nothing.
	 */
	private volatile int loadCheckPoint = 0;

	public HPIssue(String issueName, String issueTitle, Activity activity, IRCSHpFile listener) {
		clientActivity = new WeakReference<Activity>(activity);
		set(issueName, issueTitle, listener);
	}

	public void set(String name, String title, IRCSHpFile listener) {
		this.issueName = name;
		this.issueTitle = title;
		this.listener = listener;
	}

	public String getIssueName() {
		return issueName;
	}

	public String getProductName() {
		return product != null ? product.getName() : "";
	}

	/**
	 * The product title followed by the issue title, e.g. "Milano - Lunedi 3 marzo".
	 */
	public String getIssueFullName() {
		String productTitle = product != null && product.getTitle() != null ? product.getTitle() : "";
		String title = issueTitle != null ? issueTitle : "";
		if (productTitle.length() == 0 || title.length() == 0)
			return productTitle + title;
		return productTitle + " - " + title;
	}

	/**
	 * The preview image of the first page, as Page.getPreviewPageURL builds it; empty until an
	 * issue.xml has been read.
	 */
	public synchronized String getImageURL() {
		return imageURL;
	}

	/**
	 * Loads the product with the given name (ignoring case); without one, the load just fails.
	 */
	public void loadIssue(RCSProductIssue productIssue, String productName) {
		RCSProduct found = null;
		for (int i = 0; productIssue != null && i < productIssue.size(); i++) {
			if (productIssue.elementAt(i).getName().equalsIgnoreCase(productName)) {
				found = productIssue.elementAt(i);
				break;
			}
		}
		loadIssue(found);
	}

	public void loadIssue(RCSProduct product) {
		final int checkPoint;
		synchronized (this) {
			this.product = product;
			imageURL = "";
			checkPoint = ++loadCheckPoint;
		}
		Thread issueThread = new Thread(new Runnable() {
			public void run() {
				String url = null;
				try {
					url = readIssue();
				} catch (Throwable th) {
					LogHandler.log("HPIssue-loadIssue: " + issueName, 4, th);
				}
				endLoad(checkPoint, url);
			}
		});
		issueThread.setPriority(Thread.NORM_PRIORITY);
		issueThread.start();
	}

	private String getIssueBaseURL() {
		return DocumentConfiguration.BASE_URL + product.getName() + "/" + issueName + "/";
	}

	private String getIssueLocalFolder() {
		return DocumentConfiguration.STORE_FOLDER + "/" + product.getName() + "/" + issueName;
	}

	/**
	 * Same request as Issue makes for its issue.xml.
	 */
	private ConnectionProperties createIssueConnectionProperty(Activity activity) {
		ConnectionProperties cp = new ConnectionProperties();
		cp.addProperty("mainURL", getIssueBaseURL() + ISSUE_XML_FILE_NAME);
		cp.addProperty("fileName", ISSUE_XML_FILE_NAME);
		cp.addProperty("timeout", 15000);
		cp.addProperty("context", activity);
		cp.addProperty("localFolder", getIssueLocalFolder());
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			cp.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		}
		if (product.getTimestamp() != 0) {
			cp.addProperty("timeStamp", product.getTimestamp());
		}
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			cp.resetCookies();
			cp.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, DocumentConfiguration.COOKIE_VERSION == null ? null : Integer.parseInt(DocumentConfiguration.COOKIE_VERSION),
					DocumentConfiguration.COOKIE_SECURE == null ? null : Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		return cp;
	}

	/**
	 * Refreshes the cached issue.xml when online and stale, then reads the cached copy. Returns the
	 * image URL, or null when there is no usable issue.xml.
	 */
	private String readIssue() throws Exception {
		Activity activity = clientActivity.get();
		if (product == null || activity == null)
			return null;
		ConnectionProperties cp = createIssueConnectionProperty(activity);
		if (NetworkUtilities.isOnline(activity) && NetworkUtilities.needToLoad(cp)) {
			LogHandler.log("HPIssue-loadIssue remote file: " + cp.getProperty("mainURL"), 4);
			HTTPUtility http = HTTPUtility.executeGet(cp);
			if (http.statusCode == 200 && http.inputStream != null) {
				http.persistStream(cp, http.inputStream);
			}
			http.closeStream();
		}
		File file = new File(activity.getFilesDir(), getIssueLocalFolder() + "/" + ISSUE_XML_FILE_NAME);
		if (!file.exists())
			return null;
		InputStream stream = new FileInputStream(file);
		try {
			return parseFirstPage(stream);
		} finally {
			stream.close();
		}
	}

	private String parseFirstPage(InputStream stream) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(stream, null);
		int parserEvent = parser.getEventType();
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			if (parserEvent == XmlPullParser.START_TAG && parser.getName().compareToIgnoreCase(TAG_DOCUMENT) == 0) {
				String path = parser.getAttributeValue(null, A_PATH);
				if (path != null && path.length() > 0) {
					int index = path.toLowerCase().indexOf(".pdf");
					if (index != -1)
						path = DocumentConfiguration.PAGE_PREFIX + path.substring(0, index) + DocumentConfiguration.PAGE_FILE_EXTENSION;
					return getIssueBaseURL() + path;
				}
			}
			parserEvent = parser.next();
		}
		return null;
	}

	private void endLoad(final int checkPoint, String url) {
		synchronized (this) {
			if (checkPoint != loadCheckPoint)
				return;
			if (url != null)
				imageURL = url;
		}
		Activity activity = clientActivity.get();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (checkPoint == loadCheckPoint && listener != null) {
					listener.didloadissue();
				}
			}
		});
	}
}
