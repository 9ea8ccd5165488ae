/*
 * Reports issue-load results to the user: a successful load does nothing, and a failed load brings
 * back the gallery, stops its wait view and shows an alert. The alert names the edition when the
 * issue carries a product title; otherwise it shows a network error.
 */
package com.lanretro.rcs.pdfviewer;

import android.view.View;

import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.IIssueDelegate;
import com.lanretro.document.Issue;
import com.lanretro.rcs.viewer.R;

public class IssueLocalEditionDelegate implements IIssueDelegate {

	@Override
	public void didFinishLoadIssue(Issue issue) {

	}

	@Override
	public void didFailLoadIssue(Issue issue) {
		// Stays empty when the issue, its product or its title is null, which later selects the
		// network-error alert.
		String productTitle = "";
		if ((issue != null) && (issue.getProduct() != null) && (issue.getProduct().getTitle() != null)) {
			productTitle = issue.getProduct().getTitle();
		}
		// An anonymous Runnable can only capture final locals, so the title is copied here.
		final String edizione = productTitle;
		// The gallery and alert are only touched inside runOnUiThread, so the failure callback can
		// arrive from any thread.
		RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DocumentGallery documentGallery = (DocumentGallery) RCSMainActivity.getActivity().findViewById(R.id.lanretroGallery);
				documentGallery.setVisibility(View.VISIBLE);
				documentGallery.hideWaitView();
				// A non-empty title means the edition is known but its content failed to load.
				if ((edizione != null) && (edizione.length() > 0)) {
					String noEditonTitle = DocumentControllerMain.getAppMessage().getNoEditionTitle(RCSMainActivity.getActivity(), edizione);
					String noEditonMSG = ((RCSMessage) DocumentControllerMain.getAppMessage()).getText("alert_content_loading_error_text",
							R.string.noEditonMSG, RCSMainActivity.getActivity());
					CustomAlerts.showAlert(noEditonTitle, noEditonMSG, RCSMainActivity.getActivity());
				} else {
					String noEditonNoNetworkTitle = ((RCSMessage) DocumentControllerMain.getAppMessage()).getText("alert_net_error_title",
							R.string.noEditonNoNetworkTitle, RCSMainActivity.getActivity());
					String noEditonNoNetworkMSG = ((RCSMessage) DocumentControllerMain.getAppMessage()).getText("alert_net_error_text",
							R.string.noEditonNoNetworkMSG, RCSMainActivity.getActivity());
					CustomAlerts.showAlert(noEditonNoNetworkTitle, noEditonNoNetworkMSG, RCSMainActivity.getActivity());
				}
			}
		});
	}
}
