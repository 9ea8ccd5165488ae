// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final PurchaseUpdatesRequestStatus status;
	private final String userId;
	private final Set<Receipt> receipts;
	private final Offset offset;
	private final boolean more;

	public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, String userId, Set<Receipt> receipts, Offset offset, boolean more) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
		this.receipts = receipts;
		this.offset = offset;
		this.more = more;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
