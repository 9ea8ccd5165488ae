/*
 * Holds one purchase's details and forwards purchase and update requests to the Amazon in-app
 * purchasing manager. purchaseUpdatesRequest reads the saved offset from shared preferences named
 * after currentUser, so setCurrentUser must be called first.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.lanretro.rcs.viewer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class RCSPurchasing {
	
	public static final String OFFSET = "offset";

	private String productID;
	private Date purchaseDate;
	private String receiptId;
	private String pcode;
	private String currentUser;
	
	public Map<String, String> requestIds;
	
	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	/**
	 * Formats with the subscription date pattern from resources and English names; purchaseDate
	 * must be set, or format fails.
	 */
	public String getPurchaseDate() {
		String dateFormat = RCSMainActivity.getActivity().getString(R.string.dateFormatSubscription);
		SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.ENGLISH); 
		String dateString = curFormater.format(purchaseDate);
		return dateString;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public void purchaseUpdatesRequest() {		
		// With no saved offset the default is Offset.BEGINNING, so updates are requested from the
		// start.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(RCSMainActivity.getActivity().getApplicationContext().getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE).getString(RCSPurchasing.OFFSET, Offset.BEGINNING.toString())));
	}
	
	public void buyProduct(String productID) {
        PurchasingManager.initiatePurchaseRequest(productID);
	}
	
}
