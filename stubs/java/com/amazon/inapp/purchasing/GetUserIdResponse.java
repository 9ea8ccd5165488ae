// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final GetUserIdRequestStatus status;
	private final String userId;

	public GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
