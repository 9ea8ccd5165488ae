/*
 * Handles login outcomes by storing or clearing the login item and then re-running the
 * subscription check. The check builds a request path from the "checkSubscription" settings entry
 * and hands it to a new CorriereRCSSubscription. A failed login also tells the activity, but only
 * while its login view is showing; with no live activity it reports a subscription failure
 * instead. Each method logs and swallows any Throwable.
 */
package com.lanretro.corriere.viewer.subscription;

import android.view.View;
import android.widget.RelativeLayout;

import com.lansano.corriere.viewer.R;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.pdfviewer.subscription.RCSLoginItem;

import java.util.HashMap;

public class CorriereMobilePayClient extends MobilePayClient {

	@Override
	public void loginSuccess(RCSLoginItem loginItem) {
		try {
			
			setLoginItem(loginItem);
			checkSubscription(false, false);
		} catch (Throwable e) {
			LogHandler.log("CorriereMobilePayClient-loginSuccess", 16, e);
		}
	}

	@Override
	public void loginFail() {
		try {
			setLoginItem(null);
			checkSubscription(false, false);
			// A null or finishing activity has no UI to update, so the failure goes straight to
			// subscriptionFail as a foreground event.
			if (RCSOptions.getActivity() != null && !RCSOptions.getActivity().isFinishing()) {
				RelativeLayout rLoginViewContainer = ((RelativeLayout) RCSOptions.getActivity().findViewById(R.id.loginViewContainer));
				// The activity's loginFail runs only while the login container exists and is
				// visible; otherwise nothing more happens.
				if (rLoginViewContainer != null && rLoginViewContainer.getVisibility() == View.VISIBLE)
					RCSOptions.getActivity().loginFail();
			} else {
				subscriptionFail(false);
			}
		} catch (Throwable e) {
			LogHandler.log("CorriereMobilePayClient-loginFail", 16, e);
		}
	}

	@Override
	public void checkSubscription(boolean checkAmazon, boolean fromBackground) {
		try {
			// If the settings entry is not a HashMap, the cast throws ClassCastException and the
			// catch below logs it.
			String AssPath = createPathFromHashItem((HashMap<String, String>) getSettings().get("checkSubscription"));
			CorriereRCSSubscription rsub = new CorriereRCSSubscription(getMobilePayClient(), getClientActivity(), checkAmazon, fromBackground);
			rsub.runCheckSubscription(AssPath);
		} catch (Throwable e) {
			LogHandler.log("CorriereMobilePayClient-checkSubscriptionDate", 16, e);
		}
	}

}
