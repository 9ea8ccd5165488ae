/*
 * Runs a subscription check for this edition and reports its result back to the pay client on the
 * UI thread. The result is success when a subscription list exists and the check succeeded, and
 * failure otherwise; the background flag is passed along in both cases.
 */
package com.lanretro.corriere.viewer.subscription;

import android.app.Activity;

import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.pdfviewer.subscription.RCSSubscription;

public class CorriereRCSSubscription extends RCSSubscription {
	
	public CorriereRCSSubscription(MobilePayClient mobilePayClient, Activity clientActivity, boolean checkAmazon, boolean fromBackground) {
		super(mobilePayClient, clientActivity, checkAmazon, fromBackground);
	}

	@Override
	protected void returnToMobilePayClient() {
			
		getClientActivity().runOnUiThread(new Runnable() { @Override public void run() {
			// A null subscription list counts as failure even when the success flag is set.
			if (getSubscriptions() != null && isSubscriptionSuccess())
				getMobilePayClient().subscriptionSuccess(getSubscriptions(),  isFromBackground());
			else 
				getMobilePayClient().subscriptionFail(isFromBackground());
		}});

	}

}
