// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	private final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}
}
