/*
 * Subscription checker that reports its result on the activity's UI thread. It reports success,
 * with the subscription list, only when that list is non-null and the check succeeded; otherwise
 * it reports failure. Both calls pass on the background flag.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;

public class CorrirereRCSSubscription extends RCSSubscription {

	public CorrirereRCSSubscription(MobilePayClient mobilePayClient, Activity clientActivity, boolean checkAmazon, boolean fromBackground) {
		super(mobilePayClient, clientActivity, checkAmazon, fromBackground);
	}

	@Override
	protected void returnToMobilePayClient() {
		getClientActivity().runOnUiThread(new Runnable() {
            public void run() {
				if (getSubscriptions() != null && isSubscriptionSuccess()) {
					getMobilePayClient().subscriptionSuccess(getSubscriptions(), isFromBackground());
				}
				else
					getMobilePayClient().subscriptionFail(isFromBackground());
            }
        });		
	}
	 
}
