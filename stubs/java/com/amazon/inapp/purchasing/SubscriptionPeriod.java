// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
	private final Date startDate;
	private final Date endDate;

	public SubscriptionPeriod(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	/** null while the subscription is running. */
	public Date getEndDate() {
		return endDate;
	}
}
