/*
 * Handles login results and starts the subscription check for the logged-in account. loginSuccess
 * stores the login item and then calls checkSubscription. checkSubscription builds a request path
 * from the "checkSubscription" settings entry and passes it to a new subscription checker. Each
 * public method logs and swallows any Throwable.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.view.View;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.viewer.R;

import java.util.HashMap;

public class CorriereMobilePayClient extends MobilePayClient {
	
    public void loginSuccess(RCSLoginItem loginItem) {
	    try {
			setLoginItem(loginItem);
			checkSubscription(false, false);
	    }
		catch (Throwable tr) {
			LogHandler.log("CorriereMobilePayClient-loginSuccess", 16, tr); 
		}
    }
    
    public void loginFail() {
        try {
        	setLoginItem(null);
        	// The login view hears of the failure only while the activity is alive and its login
        	// container is visible. With no activity, or one that is finishing, a foreground
        	// subscription failure is reported instead.
        	if (RCSOptions.getActivity() != null && !RCSOptions.getActivity().isFinishing()) {
        		RelativeLayout loginViewContainer = (RelativeLayout)RCSOptions.getActivity().findViewById(
	        																	 	R.id.loginViewContainer);
	        	if (loginViewContainer != null && loginViewContainer.getVisibility() == View.VISIBLE) {
	        		RCSOptions.getActivity().loginFail();
	        	}
        	}
        	else
        		subscriptionFail(false);
    	}
		catch (Throwable tr) {
			LogHandler.log("CorriereMobilePayClient-loginFail", 16, tr); 
		}
    }
    
    public void checkSubscription(boolean checkAmazon, boolean fromBackground){
    	try {
    		// If the stored login item is missing or not successful, no network check runs and
    		// failure is reported at once.
    		if (getLoginItem() != null && getLoginItem().isStatusSuccess()) {
	            HashMap<String, String> item = (HashMap<String, String>)getSettings().get("checkSubscription");
	            String path = createPathFromHashItem(item);
	            CorrirereRCSSubscription subscription = new CorrirereRCSSubscription(getMobilePayClient(), getClientActivity(), false, fromBackground);
	            subscription.runCheckSubscription(path);	
	    	}
			else
				subscriptionFail(false);
		}
		catch (Throwable tr) {
			LogHandler.log("CorriereMobilePayClient-checkSubscriptionDate", 16, tr);
		}
    }
}
