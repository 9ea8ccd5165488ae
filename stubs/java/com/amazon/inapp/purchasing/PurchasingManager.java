// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class PurchasingManager {
	static final String USER_ID = "local-user";
	/** The store's catalogue: the SKUs the stand-in server's catalog page offers. */
	private static final List<String> SKUS = Arrays.asList("abbonamento.mensile", "abbonamento.annuale");

	private static BasePurchasingObserver observer;
	private static int lastRequestId;
	private static String paidSku;
	private static Date paidStart;
	/** Receipts made so far; an Offset counts the receipts already delivered. */
	private static int purchases;

	private PurchasingManager() {
	}

	public static void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		post(() -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		final String id = nextRequestId();
		deliver(o -> o.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID)));
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String id = nextRequestId();
		final int seen = offset == Offset.BEGINNING ? 0 : Integer.parseInt(offset.toString());
		final Receipt r = seen < purchases ? paidReceipt() : null;
		final Set<Receipt> receipts = r == null ? Collections.<Receipt>emptySet() : Collections.singleton(r);
		final Offset next = Offset.fromString(String.valueOf(purchases));
		deliver(o -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, USER_ID, receipts, next, false)));
		return id;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String id = nextRequestId();
		final Receipt r = paidReceipt();
		final PurchaseResponse.PurchaseRequestStatus status = !SKUS.contains(sku) ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
				: r == null ? PurchaseResponse.PurchaseRequestStatus.FAILED : PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		deliver(o -> o.onPurchaseResponse(new PurchaseResponse(id, status, r)));
		return id;
	}

	/** For tests only: from now on answer as if sku had been bought at start (null sku: unpaid again, no receipts). */
	public static void setPaidForTest(String sku, Date start) {
		paidSku = sku;
		paidStart = start == null ? new Date() : start;
		purchases = sku == null ? 0 : purchases + 1;
	}

	private static Receipt paidReceipt() {
		return paidSku == null ? null : new Receipt(paidSku, Item.ItemType.SUBSCRIPTION, "token-" + paidSku, new SubscriptionPeriod(paidStart, null));
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++lastRequestId);
	}

	private interface Answer {
		void to(BasePurchasingObserver o);
	}

	private static void deliver(final Answer answer) {
		final BasePurchasingObserver o = observer;
		if (o != null)
			post(() -> answer.to(o));
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
