/*
 * Holds one configuration entry's id, timestamp and URL, all as strings that stay null until their
 * setters run; nothing here checks or parses them.
 */
package com.lanretro.rcs.pdfviewer.subscription;

public class RCSConfigurationItem {
	private String itemID;
	private String timeStamp;
	private String url;

	public RCSConfigurationItem() {
		this.itemID = null;
		this.timeStamp = null;
		this.url = null;
	}

	public String getItemID() {
		return itemID;
	}
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
