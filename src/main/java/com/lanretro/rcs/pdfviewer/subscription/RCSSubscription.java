/*
 * Checks a subscription with a server and, when the device is offline, falls back to a locally
 * cached status file. runCheckSubscription either queues a remote call with this object as
 * listener or reads status.xml on a worker thread. The remote response goes through parse, which
 * fills the shared subscriptions list and subscriptionSuccess flag. onRemoteCallComplete then
 * rewrites or deletes the cache from that state. Both paths end in returnToMobilePayClient, which
 * reports to the MobilePayClient on the UI thread.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;
import android.util.Xml;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RCSSubscription implements RemoteCallListener {

	/**
	 * Names matched case-insensitively in the server response; EXPIRATION_DATE and ROOT also shape
	 * the local status.xml file.
	 */
	private static final String CHANNEL = "channel";
	private static final String EXPIRATION_DATE = "expirationDate";
	private static final String START_DATE = "startDate";
	private static final String DAYS_LEFT = "daysLeft";
	private static final String ACCESS_LEFT = "accessLeft";
	private static final String ROOT = "root";
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String REASON = "reason";
	private static final String MESSAGE = "message";
	private static final String SUBSCRIPTION = "subscription";

	/**
	 * Held weakly, so both getters can return null once the objects are collected, and the calls
	 * below use them without a check.
	 */
	private WeakReference<Activity> clientActivity;
	private WeakReference<MobilePayClient> mobilePayClient;

	private Vector<RCSSubscriptionItem> subscriptions;
	/**
	 * Starts false. Each parsed subscription or cached date sets it true, an error element sets it
	 * false, and clearSubscriptionInfo sets it true, so it means success only together with a
	 * non-null list.
	 */
	private boolean subscriptionSuccess;
	private boolean fromBackground;
	/**
	 * When set, a failed check sends a purchase-updates request instead of calling
	 * subscriptionFail, provided the main activity has a purchasing object.
	 */
	private boolean checkAmazon;

	public RCSSubscription(MobilePayClient client, Activity activity, boolean checkAmazon, boolean fromBackground) {
		super();
		this.mobilePayClient = new WeakReference<MobilePayClient>(client);
		this.clientActivity = new WeakReference<Activity>(activity);
		this.checkAmazon = checkAmazon;
		this.fromBackground = fromBackground;
		this.subscriptions = new Vector<RCSSubscriptionItem>();
	}

	public MobilePayClient getMobilePayClient() {
		return mobilePayClient.get();
	}

	public Activity getClientActivity() {
		return clientActivity.get();
	}

	public Vector<RCSSubscriptionItem> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(Vector<RCSSubscriptionItem> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public boolean isSubscriptionSuccess() {
		return subscriptionSuccess;
	}

	public void setSubscriptionSuccess(boolean subscriptionSuccess) {
		this.subscriptionSuccess = subscriptionSuccess;
	}

	public boolean isFromBackground() {
		return fromBackground;
	}

	/**
	 * Builds the request settings: the check URL, a timeout of 15 * 1000 = 15000, this object as
	 * listener and a timeToLive of 0.
	 */
	private ConnectionProperties createSubscriptionConnectionProperty(String urlString) {
		ConnectionProperties coonectionProperty = null;
		coonectionProperty = new ConnectionProperties();
		coonectionProperty.addProperty("mainURL", urlString);
		coonectionProperty.addProperty("timeout", 15 * 1000);
		coonectionProperty.addProperty("context", this.getClientActivity());
		coonectionProperty.addProperty("listener", this);
		coonectionProperty.addProperty("timeToLive", 0);

		// attach the configured cookie, if any
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			coonectionProperty.resetCookies();
			// A non-numeric COOKIE_VERSION makes Integer.parseInt throw, and the catch in
			// runCheckSubscription still reports back. Null version or secure values are passed as
			// null.
			coonectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH,
					(DocumentConfiguration.COOKIE_VERSION == null) ? null : Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)),
					(DocumentConfiguration.COOKIE_SECURE == null) ? null : Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}

		return coonectionProperty;

	}

	/**
	 * Client errors are cleared first so that parse can record fresh ones. A null or empty URL
	 * does nothing, and the client then gets no callback.
	 */
	public void runCheckSubscription(String checkUrl) {
		try {
			getMobilePayClient().clearError();
			if (checkUrl != null && checkUrl.length() > 0) {
				if (NetworkUtilities.isOnline(this.getClientActivity())) {
					ConnectionProperties coonectionProperty = createSubscriptionConnectionProperty(checkUrl);
					RemoteCallTask.notPersistManager.push(coonectionProperty, ConnectionManager.NOT_PERSIST);
					LogHandler.log("Subscription-runCheckSubscription - load remote: " + checkUrl, 16);
				} else {
					loadLocalSubscriptionInformationOnThread();
				}
			}
		} catch (Throwable e) {
			// Any failure, including the cookie parsing, still produces one callback to the
			// client.
			LogHandler.log("Subscription-runCheckSubscription", 4);
			returnToMobilePayClient();
		}
	}

	/**
	 * Acts on the state that parse left. With no response, or a status other than 200, it reports
	 * back without touching the cache. With a 200 and a successful parse, it caches the item the
	 * client picks through getSubscriptionForChannel; otherwise it deletes the cache.
	 */
	@Override
	public void onRemoteCallComplete(ConnectionProperties remoteConfiguration, HTTPUtility support) {
		try {
			if (support != null) {
				if (support.statusCode == 200) {
					if (getSubscriptions() != null && isSubscriptionSuccess()) {
						RCSSubscriptionItem item = getMobilePayClient().getSubscriptionForChannel(null, getSubscriptions());
						if (item != null) {
							saveLocalSubscriptionInformation("status.xml", item);
							returnToMobilePayClient();
						} else {
							// Deleting also runs clearSubscriptionInfo and nulls the list, so the
							// report that follows takes the failure path even after a 200.
							deleteLocalSubscriptionInformation("status.xml");
							returnToMobilePayClient();
						}
					} else {
						deleteLocalSubscriptionInformation("status.xml");
						returnToMobilePayClient();
					}

				} else {
					returnToMobilePayClient();
				}
			} else {
				returnToMobilePayClient();
			}
		} catch (Throwable t) {
			LogHandler.log("Login-onRemoteCallComplete", 4, t);
			deleteLocalSubscriptionInformation("status.xml");
			returnToMobilePayClient();
		}

	}

	/**
	 * Writes only the expiration date, inside a root element, as indented UTF-8; this is the
	 * layout parseXMLLocalStatus reads back. Failures are logged and not reported to the caller.
	 */
	private void saveLocalSubscriptionInformation(String fileName, RCSSubscriptionItem currSubscription) {

		File filesDir = this.getClientActivity().getFilesDir();
		File file;
		FileOutputStream fileos = null;
		String fullPath = "" + filesDir.getAbsolutePath() + "/" + fileName;
		file = new File(fullPath);
		try {
			file.createNewFile();
		} catch (Throwable t) {
			LogHandler.log("Subscription.saveLocalSubscriptionInformation", 16, t);
			return;
		}

		try {
			fileos = new FileOutputStream(file);
		} catch (Throwable t) {
			LogHandler.log("Subscription.saveLocalSubscriptionInformation", 16, t);
			return;
		}

		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			serializer.startTag(null, ROOT);
			{
				serializer.startTag(null, EXPIRATION_DATE);
				// A null date becomes empty text, so the element is always written.
				if (currSubscription.getExpirationDate() != null) {
					serializer.text(currSubscription.getExpirationDate());
				} else {
					serializer.text("");
				}
				serializer.endTag(null, EXPIRATION_DATE);
			}
			serializer.endTag(null, ROOT);
			serializer.endDocument();
			serializer.flush();
			fileos.close();

		} catch (Throwable t) {
			LogHandler.log("Subscription.saveLocalSubscriptionInformation", 16, t);
		}

	}

	/**
	 * Each expirationDate element becomes an item that carries only that date, and each one sets
	 * the flag true.
	 */
	private void parseXMLLocalStatus(InputStream inputStream) {
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().compareToIgnoreCase(EXPIRATION_DATE) == 0) {
						RCSSubscriptionItem item = new RCSSubscriptionItem();
						item.setExpirationDate(parser.nextText());
						this.getSubscriptions().add(item);
						this.setSubscriptionSuccess(true);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (Throwable t) {
			// A malformed file marks failure but keeps any items already added.
			this.setSubscriptionSuccess(false);
			LogHandler.log("Subscription.parseXMLLocalStatus", 16, t);
		}
	}

	/**
	 * Reads the file off the caller's thread at maximum priority; the result still reaches the
	 * client on the UI thread.
	 */
	private void loadLocalSubscriptionInformationOnThread() {
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				loadLocalSubscriptionInformation("status.xml");

			}

		});
		th.setPriority(Thread.MAX_PRIORITY);
		th.start();
	}

	private void loadLocalSubscriptionInformation(String fileName) {
		try {
			// openFileInput throws when status.xml is absent. The catch clears the state again,
			// which leaves a null list and so a failure report.
			clearSubscriptionInfo();
			InputStream fs = this.getClientActivity().openFileInput(fileName);
			if (fs != null) {
				// A new list is needed because clearSubscriptionInfo nulled the old one and
				// parseXMLLocalStatus adds to it directly.
				this.setSubscriptions(new Vector<RCSSubscriptionItem>());
				parseXMLLocalStatus(fs);
				fs.close();
			}
		} catch (Throwable t) {
			clearSubscriptionInfo();
			LogHandler.log("Subscription.loadLocalSubscriptionInformation", 16, t);
		}

		returnToMobilePayClient();
	}

	/**
	 * Success needs both a non-null list and the flag. Otherwise, with checkAmazon set and a
	 * purchasing object present, a purchase-updates request replaces subscriptionFail.
	 * fromBackground is passed through unchanged.
	 */
	protected void returnToMobilePayClient() {
		this.getClientActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getSubscriptions() != null && isSubscriptionSuccess()) {
					getMobilePayClient().subscriptionSuccess(getSubscriptions(), isFromBackground());
				} else {
					if (checkAmazon && (RCSMainActivity.getActivity().getPurchasing() != null )) {
						RCSMainActivity.getActivity().getPurchasing().purchaseUpdatesRequest();
					} else {
						getMobilePayClient().subscriptionFail(isFromBackground());
					}
				}

			}

		});

	}

	private void deleteLocalSubscriptionInformation(String fileName) {
		clearSubscriptionInfo();
		File filesDir = this.getClientActivity().getFilesDir();
		File file;
		String fullPath = "" + filesDir.getAbsolutePath() + "/" + fileName;
		file = new File(fullPath);
		if (file.exists()) {
			if (file.delete()) {
				LogHandler.log("Subscription.deleteLocalSubscriptionInformation DELETE FILE", 16);
			} else {
				LogHandler.log("Subscription.deleteLocalSubscriptionInformation NO DELETE FILE", 16, true);

			}
		}
	}

	/**
	 * Sets the flag true, so the null list alone is what makes returnToMobilePayClient report
	 * failure.
	 */
	private void clearSubscriptionInfo() {
		if (this.getSubscriptions() != null) {
			this.getSubscriptions().clear();
			this.setSubscriptions(null);
		}
		this.setSubscriptionSuccess(true);

	}

	/**
	 * Gets the remote response body and fills the state that onRemoteCallComplete reads. A null
	 * stream leaves the state unchanged.
	 */
	@Override
	public void parse(InputStream inputStream, ConnectionProperties remoteConfiguration, HTTPUtility support) {
		if (inputStream != null) {
			try {
				parseXMLSubscription(inputStream);
				LogHandler.log("Login-parse", 4);
			} catch (Exception e) {
				LogHandler.log("Login-parse", 4, e);
				clearSubscriptionInfo();
			}
		}

	}

	/**
	 * Each subscription element becomes an item built from its attributes: missing ones become ""
	 * and a missing accessLeft becomes 0. Code, reason and message texts go to the client. The
	 * flag follows the last subscription or error element seen, so a subscription that comes after
	 * an error gives success again.
	 */
	private void parseXMLSubscription(InputStream inputStream) {
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.compareToIgnoreCase(SUBSCRIPTION) == 0) {
						RCSSubscriptionItem subscritionItem = new RCSSubscriptionItem();
						if (parser.getAttributeValue(null, CHANNEL) != null) {
							subscritionItem.setChannel(parser.getAttributeValue(null, CHANNEL));
						} else {
							subscritionItem.setChannel("");
						}
						if (parser.getAttributeValue(null, EXPIRATION_DATE) != null) {
							subscritionItem.setExpirationDate(parser.getAttributeValue(null, EXPIRATION_DATE));
						} else {
							subscritionItem.setExpirationDate("");
						}
						if (parser.getAttributeValue(null, START_DATE) != null) {
							subscritionItem.setStartDate(parser.getAttributeValue(null, START_DATE));
						} else {
							subscritionItem.setStartDate("");
						}
						if (parser.getAttributeValue(null, DAYS_LEFT) != null) {
							subscritionItem.setDaysLeft(parser.getAttributeValue(null, DAYS_LEFT));
						} else {
							subscritionItem.setDaysLeft("");
						}

						if (parser.getAttributeValue(null, ACCESS_LEFT) != null) {
							// A non-numeric accessLeft throws here, and the catch clears all
							// state, dropping items already parsed.
							subscritionItem.setAccessLeft(Integer.parseInt(parser.getAttributeValue(null, ACCESS_LEFT)));
						} else {
							subscritionItem.setAccessLeft(0);
						}

						// Items read from the local file never reach this line and keep the
						// default false.
						subscritionItem.setStatusSuccess(true);
						this.setSubscriptionSuccess(true);
						this.getSubscriptions().add(subscritionItem);
					} else if (tagName.compareToIgnoreCase(ERROR) == 0) {
						this.setSubscriptionSuccess(false);
					} else if (tagName.compareToIgnoreCase(CODE) == 0) {
						this.getMobilePayClient().setErrorCode(parser.nextText());
					} else if (tagName.compareToIgnoreCase(REASON) == 0) {
						this.getMobilePayClient().setErrorReason(parser.nextText());
					} else if (tagName.compareToIgnoreCase(MESSAGE) == 0) {
						this.getMobilePayClient().setErrorMessage(parser.nextText());
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (Throwable t) {
			clearSubscriptionInfo();
			LogHandler.log("CheckSubscription.parseXMLSubscription", 16, t);
		}
	}

}
