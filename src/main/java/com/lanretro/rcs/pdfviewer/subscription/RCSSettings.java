/*
 * Loads the subscription settings XML and hands the resulting map to the owning MobilePayClient.
 * loadSettings picks one of two paths. When the device is online and NetworkUtilities.needToLoad
 * approves, it queues a remote download with this object as listener. Otherwise it parses the
 * settings.xml kept in the app's files directory on a background thread. parseXMLSettings fills
 * the shared settings map, keyed by element or attribute id, and any parse error replaces the map
 * with null. returnToMobilePayClient then reports success or failure on the UI thread, depending
 * on whether the map is null.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSSettings implements RemoteCallListener {
	// Public Constants
	public static final String PATH = "path";
	/**
	 * TITLE and TEXT are also the key suffixes used for alert entries, as in "<alertId>_title" and
	 * "<alertId>_text0".
	 */
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	/**
	 * The parser also uses VALUE as a substring filter: attributes whose name contains it are
	 * copied into page and method entries.
	 */
	public static final String VALUE = "value";
	public static final String ONLINE = "online";
	public static final String TRUE = "true";
	private static final String FALSE = "false";
	// Public Constants REQUEST ID
	public static final String ACTION = "actionUrl";
	public static final String UPDATE = "update";
	private static final String ALERT = "alert";
	// Connection to config Item
	private WeakReference<MobilePayClient> mobilePayClient;
	/**
	 * Both the client and the activity are held weakly, so this object does not keep them alive;
	 * returnToMobilePayClient skips delivery when the activity has been cleared.
	 */
	private WeakReference<Activity> clientActivity;
	// Settings values
	private HashMap<String, HashMap<String, String>> settings;
	// xml fields

	private static final String PARAMETER = "param";
	// Constants
	private static final String ID = "id";
	/**
	 * Element names are compared with compareToIgnoreCase, so "Text_Section" and "TEXT_SECTION"
	 * both match this constant.
	 */
	private static final String TEXT_SECTION = "text_section";
	private static final String TEXT_BUTTON = "text-button";

	public static final String BUTTON_SUBSCRIBE = "subscribe";
	private static final String BUTTON_ACCOUNT = "button-account";
	private static final String PAYWALL_ALERT = "paywall-alert";

	public static final String CATALOG = "catalog";

	// Public settings Labels
	public static final String BUTTON_SKIP = "skip";
	public static final String BUTTON_LOGIN = "login";

	// Public settings Pages
	public static final String LOGIN_URL = "login-url";
	public static final String SUBSCRIPTION_SPLASHSCREEN = "subscription-splashscreen";
	public static final String SCADUTI_SPLASHSCREEN = "scaduto-splashscreen";
	public static final String SCADENZA_SPLASHSCREEN = "scadenza-splashscreen";
	public static final String PRIVACY = "privacy";

	// pages
	public static final String SUBSCRIBE_PAGE = "subscribe-page";
	private static final String MYPROFILE_PAGE = "myprofile-page";

	// alerts settings
	public static final String ALERT_NET_ERROR_TITLE = "alert_net_error_title";
	public static final String ALERT_NET_ERROR_TEXT = "alert_net_error_text";
	public static final String ACCOUNT_LOGINERROR_ALERT_TITLE = "account_loginerror_alert_title";
	public static final String ACCOUNT_LOGINERROR_ALERT_TEXT = "account_loginerror_alert_text";
	public static final String ALERT_GENERIC_ERROR_TITLE = "alert_generic_error_title";
	public static final String ALERT_GENERIC_ERROR_TEXT = "alert_generic_error_text";
	public static final String ALERT_LOGIN_NODATA_TITLE = "alert_login_nodata_title";
	public static final String ALERT_LOGIN_NODATA_TEXT = "alert_login_nodata_text";
	public static final String ALERT_CONTENT_LOADING_ERROR_TITLE = "alert_content_loading_error_title";
	public static final String ALERT_CONTENT_LOADING_ERROR_TEXT = "alert_content_loading_error_text";

	public static final String ALERT_NET_REMOTEACCESS_ERROR_TITLE = "alert_net_remoteaccess_error_title";
	public static final String ALERT_NET_REMOTEACCESS_ERROR_TEXT = "alert_net_remoteaccess_error_text";

	public static final String ACCOUNT_INTRO_TEXT = "account_intro_text";
	private static final String UTILIZZA_DESCR = "utilizza-descr";
	private static final String UTILIZZA_ERROR_ALERT_TEXT = "utilizza-error-alert-text";
	private static final String UTILIZZA_ERROR_ALERT_TITLE = "utilizza-error-alert-title";
	private static final String BUTTON_CANCEL = "button-cancel";
	private static final String BUTTON_BUY = "button-buy";

	// MethodsName
	public static final String CHECK_SUBSCRIPTION = "checkSubscription";
	public static final String TRACE_EDITION = "traceEdition";
	private static final String GET_PROMOTIONS = "getPromotions";
	public static final String EXTEND_SUBSCRIPTION = "extendSubscription";
	private static final String DECREASE_ACCESS = "decreaseAccess";
	private static final String ACCESS_HISTORY = "accessHistory";

	public static final String POPUP = "getPopup";

	public static final String CONTACT_PAGE = "contact-page";
	public static final String MOREINFO_PAGE = "moreinfo-page";
	public static final String FAQ_PAGE = "faq-page";
	public static final String LOSTPASSWORD_PAGE = "lostpassword-page";

	public static final String FORCE_UPDATE = "forzaUpdate";
	public static final String UPDATE_AVAILABLE = "updateDisponibile";

	/**
	 * The settings map is created here and nowhere else; once a parse failure sets it to null, no
	 * code in this class makes a new one.
	 */
	public RCSSettings(MobilePayClient mpc, Activity clientActivity) {
		mobilePayClient = new WeakReference<MobilePayClient>(mpc);
		this.clientActivity = new WeakReference<Activity>(clientActivity);
		settings = new HashMap<String, HashMap<String, String>>();
	}

	/**
	 * Returns the settings item's timestamp in epoch milliseconds, parsed with the format pattern
	 * held in resources. Locale.ENGLISH keeps month and day names in that pattern parseable
	 * whatever the device language is.
	 */
	private long getSettingsTimestamp() {
		RCSConfigurationItem settingsItem = mobilePayClient.get().getSettingsItem();
		String dateFormat = clientActivity.get().getString(R.string.dateFormatConfig);
		SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		// Stays 0 when parsing fails; createSettingsConnectionProperty reads 0 as "no timestamp"
		// and leaves that property out.
		long l = 0;
		try {
			l = curFormater.parse(settingsItem.getTimeStamp()).getTime();
		} catch (ParseException e) {
			// unparsable timestamp: keep 0
		}
		return l;
	}

	/**
	 * Returns null for a null or empty URL. Otherwise it returns either the URL as given or the
	 * URL prefixed with the configuration domain.
	 */
	private String getSettingsURL() {
		RCSConfigurationItem settingsItem = mobilePayClient.get().getSettingsItem();
		String settingsURL = null;
		if (settingsItem.getUrl() != null && settingsItem.getUrl().length() > 0) {
			if (settingsItem.getUrl().substring(0, Math.min(4, settingsItem.getUrl().length())).compareToIgnoreCase("http") == 0) {
				settingsURL = settingsItem.getUrl();
			} else {
				settingsURL = MobileInfoDevice.getConfigurationDomain(clientActivity.get()) + settingsItem.getUrl();
			}
		}
		return settingsURL;
	}

	/**
	 * Builds the request description that RemoteCallTask consumes, with this object registered as
	 * the listener for the result callbacks.
	 */
	private ConnectionProperties createSettingsConnectionProperty(long settingsTimestamps) {
		ConnectionProperties settingsConnectionProperty = new ConnectionProperties();
		settingsConnectionProperty.addProperty("mainURL", getSettingsURL());
		settingsConnectionProperty.addProperty("fileName", "settings.xml");
		settingsConnectionProperty.addProperty("timeout", 15000);
		settingsConnectionProperty.addProperty("context", clientActivity.get());
		settingsConnectionProperty.addProperty("listener", this);
		settingsConnectionProperty.addProperty("timeToLive", 0);
		// When the timestamp is 0 (unparsable or truly zero), no timeStamp property is sent at
		// all.
		if (settingsTimestamps != 0) {
			settingsConnectionProperty.addProperty("timeStamp", settingsTimestamps);
		}
		// Resets the cookies and then sets one cookie from DocumentConfiguration. A null version
		// or secure string is passed through as null. A non-numeric version string throws
		// NumberFormatException here, which loadSettings catches and logs.
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			settingsConnectionProperty.resetCookies();
			settingsConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME,
					DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH,
					DocumentConfiguration.COOKIE_VERSION == null ? null : Integer
							.parseInt(DocumentConfiguration.COOKIE_VERSION),
					DocumentConfiguration.COOKIE_SECURE == null ? null : Boolean
							.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}

		return settingsConnectionProperty;
	}

	/**
	 * Entry point. It either queues a download or parses the local copy; each path ends in one
	 * call back to the client. If building the properties throws, the error is only logged and the
	 * client gets no callback.
	 */
	public void loadSettings() {
		try {
			ConnectionProperties settingsConnectionProperty = createSettingsConnectionProperty(getSettingsTimestamp());
			if (NetworkUtilities.isOnline(clientActivity.get())) {
				if (NetworkUtilities.needToLoad(settingsConnectionProperty)) {
					LogHandler.log("Settings-loadSettings remote  file: "
							+ settingsConnectionProperty.getProperty("mainURL"), 16);
					// The download runs asynchronously. Its outcome comes back through parse and
					// onRemoteCallComplete on this object.
					RemoteCallTask.fastManager.push(settingsConnectionProperty, ConnectionManager.FAST_MANAGER);
				} else {
					loadSettingsLocalFileOnThread("settings.xml");
				}
			} else {
				loadSettingsLocalFileOnThread("settings.xml");
			}
		} catch (Throwable tr) {
			LogHandler.log("SettingsConnection-loadSettings", 16, tr);
		}
	}

	/**
	 * Moves the file read and the XML parsing off the caller's thread; returnToMobilePayClient
	 * switches back to the UI thread for the callback.
	 */
	private void loadSettingsLocalFileOnThread(final String settingsXml) {
		Thread settingsThread = new Thread(new Runnable() {

			@Override
			public void run() {
				loadSettingsLocalFile(settingsXml);
			}
		});
		settingsThread.setPriority(Thread.MAX_PRIORITY);
		settingsThread.start();
	}

	/**
	 * Reads "<filesDir>/<settingsXml>". A missing file parses nothing and leaves the map as it
	 * was.
	 */
	private void loadSettingsLocalFile(String settingsXml) {
		try {
			File rootDir = clientActivity.get().getFilesDir();
			String fullFilePath = rootDir.getAbsolutePath() + "/" + settingsXml;
			File file = new File(fullFilePath);
			if (file.exists()) {
				LogHandler.log("SettingsConnection-loadSettingsLocalFile: file: " + settingsXml, 4);
				// parse
				InputStream inputStream = new FileInputStream(file);
				parse(inputStream, null, null);
				inputStream.close();
			}
		} catch (Throwable t) {
			LogHandler.log("SettingsConnection-loadSettingsLocalFile: file: " + settingsXml, 4, t);
		}
		// Runs in every case, including a missing file and a caught exception. With no file and a
		// fresh object, the client therefore gets settingsConnectionDone with an empty map.
		returnToMobilePayClient();
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
		try {
			// Only status 200 counts as success. In that case the map is reported as it stands, so
			// it depends on what parse stored from the response. A null httpSupport or any other
			// status falls back to the local file.
			if (httpSupport != null && httpSupport.statusCode == 200) {
				returnToMobilePayClient();
			} else {
				loadSettingsLocalFileOnThread("settings.xml");
			}
		} catch (Throwable tr) {
			LogHandler.log("SettingsConnection-onRemoteCallComplete", 4, tr);
		}
	}

	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
		if (inputStream != null) {
			try {
				parseXMLSettings(inputStream);
				LogHandler.log("ConfigConnection-parse", 4);
			} catch (Exception e) {
				LogHandler.log("ConfigConnection-parse", 4, e);
				if (settings != null) {
					settings.clear();
					settings = null;
				}
			}
		}
	}

	/**
	 * The callback always runs on the UI thread. A null map here means the last parse failed.
	 */
	private void returnToMobilePayClient() {
		Activity activity = clientActivity.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (settings != null) {
					mobilePayClient.get().settingsConnectionDone(settings);
				} else {
					mobilePayClient.get().settingsConnectionFail();
				}
			}
		});
	}

	/**
	 * Handles the XML in a single pass over pull events. The map is not cleared first, so a second
	 * parse on the same object adds to and overwrites entries from the first. account_element and
	 * parseAlertRoot are one-shot flags: a START_TAG branch sets one, and the code after the
	 * if-chain consumes it for that same tag. parseAlert and idAlert stay set from an <alert>
	 * start tag until its end tag, and meanwhile they prefix the keys of nested entries.
	 */
	private void parseXMLSettings(InputStream inputStream) {
		try {
			boolean account_element = false;
			boolean parseAlertRoot = false;
			boolean parseAlert = false;
			String idAlert = null;
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the stream.
			parser.setInput(inputStream, null);
			int parserEvent = parser.getEventType();
			HashMap<String, String> item = null;
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// value becomes "true" only when the online attribute equals "true" ignoring
					// case. For example, online="TRUE" gives "true", while online="yes" or no
					// attribute gives "false".
					if (tag.compareToIgnoreCase(PAYWALL_ALERT) == 0) {
						// paywall-alert
						item = new HashMap<String, String>();
						item.put("id", "paywall-alert");
						if (parser.getAttributeValue(null, ONLINE) != null) {
							if (parser.getAttributeValue(null, ONLINE).compareToIgnoreCase("true") == 0) {
								item.put("value", "true");
							} else {
								item.put("value", "false");
							}
						} else {
							item.put("value", "false");
						}

						settings.put("paywall-alert", item);

					} else if (tag.compareToIgnoreCase(BUTTON_BUY) == 0) {
						// The button is stored only when online is "true"; otherwise any earlier
						// entry under "button-buy" is kept.
						if (parser.getAttributeValue(null, "online") != null) {
							if (parser.getAttributeValue(null, "online").compareToIgnoreCase("true") == 0) {
								item = new HashMap<String, String>();
								item.put("id", "button-buy");
								// nextToken advances to the token right after the start tag, and
								// getText returns its text. If a comment comes first, the
								// comment's content is stored. The loop's later parser.next()
								// continues past that token.
								parser.nextToken();
								item.put("value", parser.getText());
								settings.put("button-buy", item);
							}
						}
					} else if (tag.compareToIgnoreCase(BUTTON_ACCOUNT) == 0) {
						// button-account
						if (parser.getAttributeValue(null, "online") != null) {
							if (parser.getAttributeValue(null, "online").compareToIgnoreCase("true") == 0) {
								item = new HashMap<String, String>();
								item.put("id", "button-account");
								parser.nextToken();
								item.put("value", parser.getText());
								settings.put("button-account", item);
							}
						}

					} else if (tag.compareToIgnoreCase(BUTTON_CANCEL) == 0) {
						// button-cancel
						if (parser.getAttributeValue(null, "online") != null) {
							if (parser.getAttributeValue(null, "online").compareToIgnoreCase("true") == 0) {
								item = new HashMap<String, String>();
								item.put("id", "button-cancel");
								parser.nextToken();
								item.put("value", parser.getText());
								settings.put("button-cancel", item);
							}
						}

					} else if (tag.compareToIgnoreCase(UTILIZZA_DESCR) == 0) {
						item = new HashMap<String, String>();
						item.put("id", "utilizza-descr");
						parser.nextToken();
						item.put("value", parser.getText());
						settings.put("utilizza-descr", item);

					} else if (tag.compareToIgnoreCase(UTILIZZA_ERROR_ALERT_TEXT) == 0) {
						item = new HashMap<String, String>();
						item.put("id", "utilizza-error-alert-text");
						parser.nextToken();
						item.put("value", parser.getText());
						settings.put("utilizza-error-alert-text", item);
					} else if (tag.compareToIgnoreCase(UTILIZZA_ERROR_ALERT_TITLE) == 0) {
						item = new HashMap<String, String>();
						item.put("id", "utilizza-error-alert-title");
						parser.nextToken();
						item.put("value", parser.getText());
						settings.put("utilizza-error-alert-title", item);

					} else if (tag.compareToIgnoreCase(TEXT_SECTION) == 0) {
						// section text
						if (parser.getAttributeValue(null, ID) != null) {
							item = new HashMap<String, String>();
							item.put("id", parser.getAttributeValue(null, ID));
							parser.nextToken();
							item.put("value", parser.getText());
							settings.put(item.get("id"), item);
						}
					} else if (tag.compareToIgnoreCase(TEXT_BUTTON) == 0) {
						if (parser.getAttributeValue(null, ID) != null) {
							item = new HashMap<String, String>();
							// Copies every attribute by name, then overwrites any attribute called
							// "value" with the element's text. Inside alert "net", a button with
							// id "ok" is stored as "net_ok".
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String value = parser.getAttributeName(i);
								item.put(value, parser.getAttributeValue(null, value));
							}
							parser.nextToken();
							item.put("value", parser.getText());
							if (parseAlert) {
								settings.put(idAlert + "_" + item.get("id"), item);
							} else {
								settings.put(item.get("id"), item);
							}
						}
					} else if (tag.compareToIgnoreCase(PARAMETER) == 0) {
						// section parameter
						if (parser.getAttributeValue(null, ID) != null) {
							item = new HashMap<String, String>();
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String value = parser.getAttributeName(i);
								item.put(value, parser.getAttributeValue(null, value));
							}
							if (parseAlert) {
								settings.put(idAlert + "_" + item.get("id"), item);
							} else {
								settings.put(item.get("id"), item);
							}
						}
					} else if (tag.compareToIgnoreCase(TITLE) == 0) {
						// A title outside an alert is ignored; inside one it is stored as
						// "<alertId>_title", and a later title in the same alert replaces it.
						if (parseAlert) {
							item = new HashMap<String, String>();
							item.put("id", TITLE);
							parser.nextToken();
							item.put("value", parser.getText());
							settings.put(idAlert + "_" + TITLE, item);
						}
					} else if (tag.compareToIgnoreCase(TEXT) == 0) {
						// each alert text gets the first free numbered key
						if (parseAlert) {
							item = new HashMap<String, String>();
							item.put("id", TEXT);
							parser.nextToken();
							item.put("value", parser.getText());
							// Alert "net" with three text elements yields "net_text0", "net_text1"
							// and "net_text2". Parsing again into the same map continues from
							// "net_text3".
							int i = 0;
							while (settings.containsKey(idAlert + "_" + TEXT + Integer.toString(i))) {
								i++;
							}
							settings.put(idAlert + "_" + TEXT + Integer.toString(i), item);
						}
					} else if (tag.compareToIgnoreCase(ALERT) == 0) {
						// An alert without an id leaves parseAlert false. Its title and text
						// children are then dropped, and its params and text-buttons are stored
						// without a prefix.
						if (parser.getAttributeValue(null, ID) != null) {
							parseAlert = true;
							parseAlertRoot = true;
							idAlert = parser.getAttributeValue(null, ID);
							item = new HashMap<String, String>();
							item.put(ID, parser.getAttributeValue(null, ID));
						}
					} else if (tag.compareToIgnoreCase(LOGIN_URL) == 0) {

						// section page
						item = new HashMap<String, String>();
						item.put(ID, LOGIN_URL);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(SUBSCRIBE_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, SUBSCRIBE_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(PRIVACY) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, PRIVACY);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(MYPROFILE_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, MYPROFILE_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(LOSTPASSWORD_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, LOSTPASSWORD_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(MOREINFO_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, MOREINFO_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(CONTACT_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, CONTACT_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(FAQ_PAGE) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, FAQ_PAGE);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;
					} else if (tag.compareToIgnoreCase(CHECK_SUBSCRIPTION) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, CHECK_SUBSCRIPTION);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}
						account_element = true;

					} else if (tag.compareToIgnoreCase(TRACE_EDITION) == 0) {
						item = new HashMap<String, String>();
						item.put(ID, TRACE_EDITION);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;
					} else if (tag.compareToIgnoreCase(GET_PROMOTIONS) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, GET_PROMOTIONS);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;

					} else if (tag.compareToIgnoreCase(EXTEND_SUBSCRIPTION) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, EXTEND_SUBSCRIPTION);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;

					} else if (tag.compareToIgnoreCase(DECREASE_ACCESS) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, DECREASE_ACCESS);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;
					} else if (tag.compareToIgnoreCase(ACCESS_HISTORY) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, ACCESS_HISTORY);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;

					} else if (tag.compareToIgnoreCase(CATALOG) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, CATALOG);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;

					} else if (tag.compareToIgnoreCase(POPUP) == 0) {

						item = new HashMap<String, String>();
						item.put(ID, POPUP);
						if (parser.getAttributeValue(null, "path") != null) {
							item.put("path", parser.getAttributeValue(null, "path"));
						}

						account_element = true;

					}
					// Copies attributes whose name contains "value" case-sensitively. "value" and
					// "defaultvalue" match, but "defaultValue" does not. A repeated element
					// replaces the earlier entry with the same id.
					if (account_element) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String value = parser.getAttributeName(i);
							if (value.contains(VALUE)) {
								item.put(value, parser.getAttributeValue(null, value));
							}
						}

						account_element = false;
						settings.put(item.get(ID), item);

					}

					// parseAlertRoot
					if (parseAlertRoot) {
						// Copies all attributes of the alert element itself, the id included, and
						// stores the entry under the plain alert id. Clearing the flag ensures
						// this happens only for the alert's own start tag.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String value = parser.getAttributeName(i);
							item.put(value, parser.getAttributeValue(null, value));
						}

						parseAlertRoot = false;
						settings.put(item.get(ID), item);

					}
					break;

				case XmlPullParser.END_TAG:

					String endTag = parser.getName();
					// Alerts are not tracked as a stack. The first </alert> ends prefixing even if
					// an outer alert is still open.
					if (endTag.compareToIgnoreCase(ALERT) == 0) {

						idAlert = null;
						parseAlert = false;
					}

					break;
				default:
					break;
				}
				// Recupera l'elemento successivo
				parserEvent = parser.next();
			}
		} catch (Throwable tr) {
			// Any error discards everything parsed so far, including entries from earlier
			// successful loads. The null map then makes returnToMobilePayClient call
			// settingsConnectionFail.
			LogHandler.log("SettingsConnection.parseXMLSettings", 16, tr);
			if (settings != null) {
				settings.clear();
				settings = null;
			}
		}
	}
}
