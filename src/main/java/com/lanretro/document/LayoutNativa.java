/*
 * Fetches one layout's A_pages.zip archive for the native configuration and unpacks it into the
 * issue's local folder, recording success in a single flag. Depending on network state and
 * needToLoad, loadAPages queues a background download, accepts the copy on disk, or unpacks that
 * copy when offline. A successful download returns through onRemoteCallComplete, which unpacks the
 * archive. URLs and folders come from the owning ConfigNativa, with the layout path between the
 * issue base URL and the file name.
 */
package com.lanretro.document;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.File;
import java.io.InputStream;

public class LayoutNativa implements RemoteCallListener{

	private static final String A_PAGES_ZIP = "A_pages.zip";
	private ConfigNativa configNat = null;

	private String name = "";
	private String path = "";
	/**
	 * Parsed from the constructor string; null or non-numeric input gives 0, e.g. "abc" becomes 0.
	 * It is always sent as the timeStamp property, unlike Issue, which omits a zero timestamp.
	 */
	private long timeStamp = 0;
	/**
	 * Becomes true after a successful unzip, or when online and no download is needed; nothing in
	 * this class sets it back to false.
	 */
	private boolean bloadAPagesLoaded = false;

	private LayoutNativa instance;

	public LayoutNativa(ConfigNativa inconfigNat, String inname, String inpath, String intimeStamp) {
		configNat = inconfigNat;
		this.name= inname;
		this.path = inpath;
		setTimeStamp(intimeStamp);
		instance = this;
		this.bloadAPagesLoaded = false;
	}

	public boolean isBloadAPagesLoaded() {
		return bloadAPagesLoaded;
	}

	//--- timeStamp
	private void setTimeStamp(String timeStamp) {
		try {
			if(timeStamp == null)
			{
				this.timeStamp = 0;
				return;
			}
			this.timeStamp = Long.parseLong(timeStamp);
		} catch(Throwable th) {
			this.timeStamp =0;
		}
	}

	/**
	 * When a download is required, the request goes to the background manager and the callback
	 * sets the flag later. Online without a download, the flag is set at once without unpacking.
	 * Offline, the archive already on disk is unpacked if present.
	 */
	public void loadAPages() {
		ConnectionProperties issueConnectionProperty = createIssueConnectionProperty();
		if (NetworkUtilities.isOnline(configNat.getIndex().getClientActivity())) {
			if (NetworkUtilities.needToLoad(issueConnectionProperty)) {
				LogHandler.log("loadAPages remote file: " + A_PAGES_ZIP, 4);
				RemoteCallTask.backgroundManager.push(issueConnectionProperty, ConnectionManager.BACKGROUND_MANAGER);
			} else {
				this.bloadAPagesLoaded = true;
			}
		} else {
			Unzip();
		}
	}

	/**
	 * Issue base URL plus the layout path and a trailing slash; getAPagesURL appends A_pages.zip
	 * to the same prefix.
	 */
	public String getPathURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(configNat.getIssueBaseURL());
		ret.append(path);
		ret.append("/");
		return ret.toString();
	}

	private String getAPagesURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(configNat.getIssueBaseURL());
		ret.append(path);
		ret.append("/");
		ret.append(A_PAGES_ZIP);
		return ret.toString();
	}

	/**
	 * Built like the issue descriptor request, plus callParse set to false; the archive is handled
	 * in onRemoteCallComplete, and parse does nothing.
	 */
	private ConnectionProperties createIssueConnectionProperty() {
		ConnectionProperties indexConnectionProperty = new ConnectionProperties();
		indexConnectionProperty.addProperty("mainURL", getAPagesURL());
		indexConnectionProperty.addProperty("fileName", A_PAGES_ZIP);
		indexConnectionProperty.addProperty("timeout", 15000);
		indexConnectionProperty.addProperty("context", configNat.getIndex().getClientActivity());
		indexConnectionProperty.addProperty("localFolder", configNat.getIssueLocalFolder());
		indexConnectionProperty.addProperty("listener", this);
		indexConnectionProperty.addProperty("callParse", false);
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			indexConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		}
		indexConnectionProperty.addProperty("timeStamp", this.timeStamp);

		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			indexConnectionProperty.resetCookies();
			indexConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, DocumentConfiguration.COOKIE_VERSION == null ? null: Integer.parseInt(DocumentConfiguration.COOKIE_VERSION),
					DocumentConfiguration.COOKIE_SECURE == null ? null:Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		return indexConnectionProperty;
	}

	//--- RemoteCallListener implementation
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperty, HTTPUtility httpSupport) {
		LogHandler.log("LayoutNativa-onRemoteCallComplete -end file: " +   connectionProperty.getProperty("fileName"), 4);
			// Only status 200 unpacks the archive; other outcomes are logged and leave the flag
			// unchanged.
			if ((httpSupport != null) && (httpSupport.statusCode == 200)) {
				LogHandler.log("LayoutNativa-onRemoteCallComplete -OK file: " + connectionProperty.getProperty("fileName"), 4);
				Unzip();
			}
			else
			{
				LogHandler.log("LayoutNativa-onRemoteCallComplete -KO file: " + connectionProperty.getProperty("fileName"), 4);

			}
	}

	private void Unzip() {
			// Expects the archive in the issue's local folder under the app files directory and
			// unpacks it into that same folder. A missing file or a failed unpack leaves the flag
			// as it was.
			String sApagesName = configNat.getIndex().getClientActivity().getFilesDir()+ "/" + configNat.getIssueLocalFolder() + "/" + A_PAGES_ZIP;
			String sPathToUnzip = configNat.getIndex().getClientActivity().getFilesDir()+ "/" + configNat.getIssueLocalFolder() + "/";
			File fZip = new File(sApagesName);
			if (fZip.exists()) {
				boolean bunzip = Utilities.unpackZip(sPathToUnzip, A_PAGES_ZIP);
				if (bunzip) {
					this.bloadAPagesLoaded = true;

				}
			}
	}

    //--- RemoteCallListener implementation
    @Override
    public void parse(InputStream inputStream, ConnectionProperties connectionProperty, HTTPUtility httpSupport)
    {
    	// nothing to parse: the archive is unpacked once the download completes
    }

}
