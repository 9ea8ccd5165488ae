/*
 * Fetches a list of configuration items from a remote config.xml, falls back to a copy in the
 * app's files directory, and hands the result to a MobilePayClient. loadConfiguration starts with
 * an empty vector and either queues a remote call with this object as listener or reads the local
 * file on a new thread. parse and parseXMLConfiguration fill the shared configurations vector and
 * also set promotionCode and static fields of MobileInfoDevice. The client gets
 * configConnectionDone with the vector, or configConnectionFail when the vector is null.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RCSConfiguration implements RemoteCallListener {

	/**
	 * Tag and attribute names are matched case-insensitively in parseXMLConfiguration, and TRUE is
	 * compared against the value of the utilizza attribute.
	 */
	private final static String ROOT = "root";

	private final static String UTILIZZA = "utilizza";

	private final static String ITEM = "item";

	private final static String ID = "id";

	private final static String TIMESTAMP = "timestamp";

	private final static String URL = "url";

	private final static String TRUE = "true";

	private final static String PARAM = "param";

	private final static String APPID = "appid";

	private final static String NIELSEN = "nielsen";

	/**
	 * Null means the last parse failed or the local file was missing or unreadable. An empty
	 * vector means the parse worked but found no item tags.
	 */
	private Vector<RCSConfigurationItem> configurations;

	/**
	 * Weak references let the client and activity be collected while a load is in flight, so any
	 * get() on them may return null.
	 */
	private WeakReference<MobilePayClient> mobilePayClient;

	private WeakReference<Activity> clientActivity;

	/**
	 * Set from the utilizza attribute of a param tag; it keeps its last value when a parse sees no
	 * such tag or attribute.
	 */
	boolean promotionCode = false;

	public RCSConfiguration(MobilePayClient mpc, Activity clieActivity) {
		mobilePayClient = new WeakReference<MobilePayClient>(mpc);
		clientActivity = new WeakReference<Activity>(clieActivity);
	}

	/**
	 * Builds the request for config.xml, the same file name the local fallback reads, and
	 * registers this object as the listener.
	 */
	private ConnectionProperties createConfigurationConnectionProperty(
			String url) {
		ConnectionProperties configurationFileConnectionProperty = new ConnectionProperties();
		configurationFileConnectionProperty.addProperty("mainURL", url);
		configurationFileConnectionProperty
				.addProperty("fileName", "config.xml");
		configurationFileConnectionProperty.addProperty("timeout", 15000);
		configurationFileConnectionProperty.addProperty("context",
				clientActivity.get());
		configurationFileConnectionProperty.addProperty("listener", this);
		configurationFileConnectionProperty.addProperty("timeToLive", 0);

		// The cookie version and secure flag are parsed only when set; a non-numeric version makes
		// parseInt throw, and that exception reaches the catch in loadConfiguration.
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			configurationFileConnectionProperty.resetCookies();
			configurationFileConnectionProperty.setCoockiesValue(
					DocumentConfiguration.COOKIE_NAME,
					DocumentConfiguration.COOKIE_VALUE,
					DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH,
					DocumentConfiguration.COOKIE_VERSION == null ? null
							: Integer
									.parseInt(DocumentConfiguration.COOKIE_VERSION),
					DocumentConfiguration.COOKIE_SECURE == null ? null
							: Boolean
									.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		return configurationFileConnectionProperty;
	}

	public void loadConfiguration(String url) {
		try

		{
			// A fresh empty vector for every load, because parse appends into it; the local
			// fallback after a non-200 remote call appends to this same vector.
			configurations = new Vector<RCSConfigurationItem>();
			if (url != null && url.length() > 0) {

				ConnectionProperties configurationFileConnectionProperty = createConfigurationConnectionProperty(url);

				if (NetworkUtilities.isOnline(clientActivity.get())) {

					// This method does not report the remote result to the client; that happens in
					// onRemoteCallComplete.
					RemoteCallTask.fastManager.push(
							configurationFileConnectionProperty, 2);
					LogHandler.log("ConfigConnection.init - load remote: "
							+ url, 4);

				}

				else {
					// load local
					loadLocalConfigurationOnThread("config.xml");

				}

			} else {
				loadLocalConfigurationOnThread("config.xml");
			}

		} catch (Throwable tr) {
			// Errors here are only logged, so the client receives neither callback.
			LogHandler.log("ConfigConnection.init", 4, tr);

		}
	}

	/**
	 * Reads the file off the calling thread; the result reaches the client through
	 * postResultToClient on the main looper.
	 */
	private void loadLocalConfigurationOnThread(final String configFile) {
		Thread configurationThread = new Thread(new Runnable() {
			public void run() {
				loadLocalConfigurationFile(configFile);
			}
		});
		configurationThread.setPriority(Thread.MAX_PRIORITY);
		configurationThread.start();
	}

	private void loadLocalConfigurationFile(String configFile) {
		try {
			// If the activity has been collected, get() returns null and the resulting exception
			// lands in the catch, which reports failure.
			File rootDir = clientActivity.get().getFilesDir();

			final String fullFilePath = rootDir.getAbsolutePath() + "/"
					+ configFile;
			File file = new File(fullFilePath);

			// When the file is absent, configConnectionFail is called.
			if (file.exists()) {
				LogHandler.log(
						"ConfigConnection-loadLocalProductFile file: "
								+ configFile, 4);

				FileInputStream inputStream = new FileInputStream(file);
				// Null connection arguments are acceptable here because parse uses only the
				// stream.
				parse(inputStream, null, null);
				inputStream.close();

				postResultToClient();
			} else {
				LogHandler.log(
						"ConfigConnection-loadLocalProductFile NO!!!: "
								+ configFile, 4);
				configurations = null;
				postResultToClient();
			}
		} catch (Throwable e) {
			LogHandler.log(
					"ConfigConnection-loadLocalProductFile  file: "
							+ configFile, 4, e);
			configurations = null;
			postResultToClient();

		}
	}

	/**
	 * An empty vector still counts as success; only a null vector leads to configConnectionFail,
	 * and a collected client gets nothing.
	 */
	private void returnToMobilePayClient() {

		MobilePayClient client = mobilePayClient.get();
		if (client == null) {
			return;
		}
		if (configurations != null) {
			client.configConnectionDone(configurations);
		} else {
			client.configConnectionFail();
		}
	}

	private void postResultToClient() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				returnToMobilePayClient();
			}
		});
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties property,
			HTTPUtility httpSupport) {

		try {
			// On a 200 status the current vector is reported directly on the calling thread; any
			// other status, or a null response, falls back to the local file.
			if (httpSupport != null && httpSupport.statusCode == 200) {
				returnToMobilePayClient();
			} else {
				loadLocalConfigurationOnThread("config.xml");
			}

		} catch (Throwable tr) {
			LogHandler.log("ConfigConnection-onRemoteCallComplete", 4, tr);

		}
	}

	@Override
	public void parse(InputStream inputStream, ConnectionProperties property,
			HTTPUtility httpSupport) {
		if (inputStream != null) {

			try {
				parseXMLConfiguration(inputStream);

				LogHandler.log("ConfigConnection-parse", 4);

			} catch (Exception e) {
				LogHandler.log("ConfigConnection-parse", 4, e);
				configurations = null;

			}
		}

	}

	private void parseXMLConfiguration(InputStream inputStream) {
		try {

			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(inputStream, null);

			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();

					// Each item tag adds one entry, and absent attributes become empty strings;
					// for example, <item id="5"/> gives id "5" with an empty timestamp and url.
					if (tag.compareToIgnoreCase(ITEM) == 0) {

						RCSConfigurationItem configurationItem = new RCSConfigurationItem();

						// cover ID
						if (parser.getAttributeValue(null, ID) != null)

							configurationItem.setItemID(parser
									.getAttributeValue(null, ID));

						else {
							configurationItem.setItemID("");

						}

						// cover Timestamp
						if (parser.getAttributeValue(null, TIMESTAMP) != null)

							configurationItem.setTimeStamp(parser
									.getAttributeValue(null, TIMESTAMP));

						else {
							configurationItem.setTimeStamp("");

						}

						// cover URL
						if (parser.getAttributeValue(null, URL) != null)

							configurationItem.setUrl(parser.getAttributeValue(
									null, URL));

						else {
							configurationItem.setUrl("");

						}

						configurations.add(configurationItem);

					} else if (tag.compareToIgnoreCase(PARAM) == 0) {
						// Only a utilizza value equal to true, ignoring case, enables
						// promotionCode; any other value disables it.
						if (parser.getAttributeValue(null, UTILIZZA) != null) {
							if (parser.getAttributeValue(null, UTILIZZA)
									.compareToIgnoreCase(TRUE) == 0) {
								promotionCode = true;
							} else {
								promotionCode = false;
							}

						}

					} else if (tag.compareToIgnoreCase(ROOT) == 0) {

						// The root tag writes static fields: ApplicationID only when appid is
						// present, and NielsenDomain every time, set to an empty string when
						// nielsen is missing.
						if (parser.getAttributeValue(null, APPID) != null) {
							MobileInfoDevice.ApplicationID = parser
									.getAttributeValue(null, APPID);
						}

						if (parser.getAttributeValue(null, NIELSEN) != null) {
							MobileInfoDevice.NielsenDomain = parser
									.getAttributeValue(null, NIELSEN);
						}

						else {
							MobileInfoDevice.NielsenDomain = "";

						}
					}

				}

				parserEvent = parser.next();

			}

		} catch (Throwable tr) {
			LogHandler
					.log("ConfigConnection-parseXMLConfiguration", 4, tr);
			// A malformed document nulls the vector and discards items already added, so the
			// client is told configConnectionFail.
			configurations = null;

		}

	}

}
