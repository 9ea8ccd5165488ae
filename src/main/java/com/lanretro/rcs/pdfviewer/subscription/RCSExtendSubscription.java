/*
 * Posts a subscription-extension request to a given path and, when asked, follows up on the UI
 * thread by rechecking the subscription or reporting failure to a MobilePayClient.
 * runExtendCheckSubscription checks its input and connectivity, then runs the POST on a new
 * thread. Every path ends in returnToMobilePayClient, which reads the shared transactionSuccess
 * flag.
 */
package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.HTTPUtility;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;

public class RCSExtendSubscription {

	private WeakReference<MobilePayClient> mobilePayClient;

	private WeakReference<Activity> clientActivity;

	/**
	 * Written by the worker thread and read in the UI runnable; reset to false at the start of
	 * each run.
	 */
	private boolean transactionSuccess;

	private boolean executeCheckSubscription;

	private boolean fromBackground;

	public RCSExtendSubscription(MobilePayClient mobilePayClient,
			Activity clientActivity, boolean executeCheckSubscription,
			boolean fromBackground) {
		this.mobilePayClient = new WeakReference<MobilePayClient>(
				mobilePayClient);
		this.clientActivity = new WeakReference<Activity>(clientActivity);

		this.executeCheckSubscription = executeCheckSubscription;
		this.fromBackground = fromBackground;
	}

	public void runExtendCheckSubscription(final String path,
			final List<NameValuePair> params) {
		try {

			transactionSuccess = false;
			// An empty path, empty params or no network skips the request and reports at once with
			// transactionSuccess false.
			if (path != null && path.length() > 0 && params != null
					&& params.size() > 0) {

				if (NetworkUtilities.isOnline(clientActivity.get()))
					runCallonThread(path, params);
				else {

					returnToMobilePayClient();
				}
			} else {
				returnToMobilePayClient();

			}

		} catch (Throwable e) {
			LogHandler.log("Subscription-runCheckSubscription", 4);
			returnToMobilePayClient();
		}
	}

	private void runCallonThread(final String path,final List<NameValuePair> params) {
		Thread extendCheckSubscriptionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ConnectionProperties extendCheckSubscriptionProperty = createExtendSubscriptionConnectionProperty(path);
					HTTPUtility.executePost(extendCheckSubscriptionProperty,
							params);
					// Success means only that executePost returned without throwing; the response
					// is not inspected.
					transactionSuccess = true;
				}

				catch (Throwable e) {
					transactionSuccess = false;
				}
				returnToMobilePayClient();

			}
		});
		extendCheckSubscriptionThread.setPriority(Thread.MAX_PRIORITY);
		extendCheckSubscriptionThread.start();

	}

	/**
	 * Nothing is reported if the activity has been collected, and when executeCheckSubscription is
	 * false the posted runnable does nothing.
	 */
	private void returnToMobilePayClient() {
		Activity activity = clientActivity.get();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if (executeCheckSubscription) {
					if (!transactionSuccess)
						mobilePayClient.get()
								.subscriptionFail(fromBackground);
					else
						mobilePayClient.get().checkSubscription(false,
								fromBackground);

				}
			}
		});
	}

	private ConnectionProperties createExtendSubscriptionConnectionProperty(
			String url) {
		ConnectionProperties extendSubscriptionConnectionProperty = new ConnectionProperties();
		extendSubscriptionConnectionProperty.addProperty("mainURL", url);
		// Only the URL and timeout are set, with no listener or cookies, unlike the configuration
		// request.
		extendSubscriptionConnectionProperty.addProperty("timeout", 15000);

		return extendSubscriptionConnectionProperty;
	}

}
