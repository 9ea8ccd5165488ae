/*
 * Holds one subscription record, taken from the server response or from the local status file,
 * with dates and days left kept as the strings received.
 */
package com.lanretro.rcs.pdfviewer.subscription;

public class RCSSubscriptionItem {
	private String channel;
	private String expirationDate;
	private String startDate;
	
	private String daysLeft;
	private int accessLeft;
	
	/**
	 * The constructors leave this false; only the server parser sets it true.
	 */
	private boolean statusSuccess;
	
	
	
	public boolean isStatusSuccess() {
		return statusSuccess;
	}
	public void setStatusSuccess(boolean statusSuccess) {
		this.statusSuccess = statusSuccess;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String subscriptionEndString) {
		this.expirationDate = subscriptionEndString;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String subscriptionStartString) {
		this.startDate = subscriptionStartString;
	}
	
	public String getDaysLeft() {
		return daysLeft;
	}
	public void setDaysLeft(String daysLeft) {
		this.daysLeft = daysLeft;
	}
	public int getAccessLeft() {
		return accessLeft;
	}
	public void setAccessLeft(int accessLeft) {
		this.accessLeft = accessLeft;
	}
	public RCSSubscriptionItem() {
		this.channel = null;
		this.expirationDate = null;
		this.startDate = null;
		this.daysLeft = null;
		this.accessLeft = 0;
	}
	/**
	 * Builds an item with just a channel and an expiration date; everything else stays unset.
	 */
	public RCSSubscriptionItem(String ch, String exp) {
		this.channel = ch;
		this.expirationDate = exp;
		this.startDate = null;
		this.daysLeft = null;
		this.accessLeft = 0;
		this.statusSuccess = false;
	}

	/**
	 * Resets the data fields to their constructor defaults but leaves statusSuccess as it is.
	 */
	public void clean() {
		this.channel = null;
		this.expirationDate = null;
		this.startDate = null;
		this.daysLeft = null;
		this.accessLeft = 0;
	}
}
