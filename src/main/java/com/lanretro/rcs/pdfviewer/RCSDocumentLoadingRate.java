/*
 * Shows a loading progress bar, a percentage label and a pair of stop/resume buttons while
 * documents are fetched in the background. displayLoadingRate can be called from any thread. Under
 * this object's lock it accepts only the next expected counter, then posts the view work to the
 * activity's UI thread. The first accepted report (counter 1) builds the bar through
 * initProgressBar, and the last report hides the whole container after a short delay.
 * restartLoadingRate clears that state for a new run. The buttons call runStop and runDownload,
 * which swap button visibility and tell the document controller to stop or resume background page
 * loading.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.IDocumentLoadingRate;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;

/**
 * {@link IDocumentLoadingRate} implementation
 * 
 * @see IDocumentLoadingRate
 * 
 */
public class RCSDocumentLoadingRate implements IDocumentLoadingRate {

	/**
	 * Held weakly so this object does not keep the activity alive; each view lookup goes through
	 * get().
	 */
	private WeakReference<Activity> clientActivity;

	/*
	 * the progress bar to display the retrieved documents
	 */
	private ProgressBar progressBar;
	/**
	 * True once the bar has been built for the current run. It is cleared by restartLoadingRate
	 * and by hideProgressRateInformation so the next counter-1 report builds a fresh bar.
	 */
	private boolean initProgressBar = false;
	private TextView progressRate;
	private Button pausaButton;
	private ImageView pausaButtonImage;
	private Button downloadButton;
	private ImageView downloadButtonImage;
	/**
	 * Last counter accepted by displayLoadingRate; 0 means the next accepted report must carry
	 * counter 1.
	 */
	private int localCounter;

	public RCSDocumentLoadingRate(Activity clientActivity) {
		this.clientActivity = new WeakReference<Activity>(clientActivity);
	}

	/**
	 * Set the {@link TextView} to display the progress percentage
	 * information
	 * 
	 */
	private void setProgressRateText() {

		this.progressRate = (TextView) this.clientActivity.get().findViewById(
				R.id.textRate);
		// If the layout has no such view, progressRate stays null.
		if (this.progressRate != null) {

			this.progressRate.setText("0%");
			this.progressRate.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Initializing the {@link Button} to manage documents downloading
	 */
	private void setDownLoadButton() {

		this.downloadButtonImage = (ImageView) this.clientActivity.get()
				.findViewById(R.id.downloadProgressImage);
		this.downloadButton = (Button) this.clientActivity.get().findViewById(
				R.id.downloadProgress);

		// Listeners are wired only when both the button and its image exist; otherwise the views
		// keep their layout state.
		if (this.downloadButton != null && this.downloadButtonImage != null) {

			this.downloadButton.setVisibility(View.VISIBLE);
			this.downloadButtonImage.setVisibility(View.VISIBLE);
			this.downloadButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					runStop();

				}

			});

		}

	}

	/**
	 * Initializing the {@link Button} associated to the button managing
	 * downloads
	 */
	private void setPausaButton() {

		this.pausaButton = (Button) this.clientActivity.get().findViewById(
				R.id.downloadPause);
		this.pausaButtonImage = (ImageView) this.clientActivity.get()
				.findViewById(R.id.downloadPauseImage);

		if (this.pausaButton != null && this.pausaButtonImage != null) {

			// The pause pair starts hidden and is shown again by runStop or when a run completes.
			this.pausaButton.setVisibility(View.GONE);
			this.pausaButtonImage.setVisibility(View.GONE);
			this.pausaButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					runDownload();

				}

			});

		}

	}

	/**
	 * Initializing the {@link ProgressBar} to display the retrieved documents
	 * progress respecting the available ones
	 * 
	 * @param numberOfDocuments
	 *            : the total number of documents to retrieve
	 * @param counter
	 *            : the actual number of retrieved documents
	 * @param rate
	 *            : the actual rate percentage
	 */
	private synchronized void initProgressBar(int numberOfDocuments,
			int counter, int rate) {

		// Only the first report of a run (counter 1) builds the bar. Later reports skip this
		// block, and a report with another counter before initialisation builds nothing.
		if (!initProgressBar) {

			if (counter == 1) {

				initProgressBar = true;
				setProgressRateText();
				setPausaButton();
				setDownLoadButton();

				final RelativeLayout progressContainer = (RelativeLayout) this.clientActivity
						.get().findViewById(R.id.progressContainer);
				progressContainer.setVisibility(View.VISIBLE);

				if (this.progressBar != null) {

					// Drops a bar left over from an earlier run, so the container never holds two
					// bars created here.
					progressContainer.removeView(this.progressBar);

				}

				this.progressBar = new ProgressBar(
						this.clientActivity.get(), null,
						android.R.attr.progressBarStyleHorizontal);

				// Full width, 3 pixels high, pinned to the container's bottom edge.
				RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 3);
				progressBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				this.progressBar.setLayoutParams(progressBarParam);

				this.progressBar.setProgressDrawable(this.clientActivity.get()
						.getResources()
						.getDrawable(R.drawable.progress_bar_documents));

				// Max is the document total, so each incrementProgressBy(1) is one document; with
				// 8 documents each step fills one eighth.
				this.progressBar.setMax(numberOfDocuments);

				this.progressBar.setIndeterminate(false);

				this.progressBar.setProgress(0);

				this.progressBar.destroyDrawingCache();

				// Starts from the rate carried by the first report rather than 0%.
				this.progressRate.setText(String.valueOf(rate) + "%");

				this.progressBar.setVisibility(View.VISIBLE);

				progressContainer.addView(this.progressBar);

			}

		}

	}

	/**
	 * displaying documents loading rate information
	 * 
	 * @param numberOfDocuments
	 *            : the total number of documents to retrieve
	 * @param counter
	 *            : the actual number of retrieved documents
	 * @param rate
	 *            : the actual rate percentage
	 */
	public void displayLoadingRate(int numberOfDocuments, int counter, int rate) {

		synchronized (this) {

			// Final copies let the anonymous Runnable read these values after this method returns.
			final int finalNumberOfDocuments = numberOfDocuments;
			final int finalCounter = counter;
			final int finalRate = rate;

			// Accepts only the counter one above the last accepted one, so duplicate or
			// out-of-order reports are dropped. For example, with localCounter 2, counter 3 is
			// taken, a repeated 3 is then ignored, and 5 is ignored.
			if (counter == localCounter + 1) {

				// A counter above the total is rejected without advancing localCounter.
				if (counter <= numberOfDocuments) {

					localCounter++;

					// The last document ends the run, so the next run can start from counter 1.
					if (counter == numberOfDocuments) {

						localCounter = 0;

					}

					// View changes must run on the UI thread. The lock is released before the
					// Runnable executes, so it relies only on the final copies and the fields.
					this.clientActivity.get().runOnUiThread(new Runnable() {

						public void run() {

							RCSDocumentLoadingRate.this.initProgressBar(
									finalNumberOfDocuments, finalCounter,
									finalRate);

							// Guards the case where no bar has been built for this run.
							if (RCSDocumentLoadingRate.this.progressBar != null) {

								RCSDocumentLoadingRate.this.progressBar
										.incrementProgressBy(1);

							}

							RCSDocumentLoadingRate.this.progressRate
									.setText(String.valueOf(finalRate) + "%");

							// On the last document (e.g. 8 of 8), the buttons are swapped and the
							// container is scheduled to hide.
							if (finalNumberOfDocuments == finalCounter) {

								hideProgressRateInformation();

							}

						}

					});

				}

			}

		}

	}

	/**
	 * Restart the progress rate loading
	 */
	synchronized public void restartLoadingRate() {

		// With both reset, the next counter-1 report starts a new run and rebuilds the bar.
		initProgressBar = false;
		localCounter = 0;

		if (this.progressBar != null) {

			this.progressBar.setVisibility(View.GONE);
			// Detaches the bar from whichever container currently holds it before the reference is
			// dropped.
			final ViewGroup parent = (ViewGroup) this.progressBar.getParent();
			parent.removeView(this.progressBar);
			this.progressBar = null;

			System.gc();

			Thread.yield();

		}

		if (this.progressRate != null) {

			this.progressRate.setVisibility(View.INVISIBLE);

		}

		if (this.pausaButton != null) {

			this.pausaButton.setVisibility(View.GONE);

		}

		if (this.downloadButton != null) {

			// Returns to the state where the download (stop) button is shown and the pause
			// (resume) button is hidden.
			this.downloadButton.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Called on the UI thread when the last document arrives; it shows the resume button and hides
	 * the stop button.
	 */
	private void hideProgressRateInformation() {

		if (this.pausaButton != null) {

			this.pausaButton.setVisibility(View.VISIBLE);

		}

		if (this.downloadButton != null) {

			this.downloadButton.setVisibility(View.GONE);

		}

		// Cleared here as well (the counter is reset under the lock on the last report), so a
		// later run can start from counter 1 without calling restartLoadingRate.
		initProgressBar = false;

		// The one-second delay keeps the final percentage visible briefly before the container
		// disappears.
		RCSApplication.getApplicationHandler().postDelayed(
				new Runnable() {

					public void run() {

						final RelativeLayout progressContainer = (RelativeLayout) RCSDocumentLoadingRate.this.clientActivity
								.get().findViewById(R.id.progressContainer);
						progressContainer.setVisibility(View.GONE);

					}

				}, 1000);

	}

	/**
	 * Invoked by the download button. It shows the pause pair so the user can resume, then asks
	 * the controller to stop background page loading.
	 */
	public void runStop() {

		// Any failure while toggling the views is caught, so the stop request is still sent.
		try {

			this.pausaButton.setVisibility(View.VISIBLE);
			this.pausaButtonImage.setVisibility(View.VISIBLE);
			this.downloadButton.setVisibility(View.GONE);
			this.downloadButtonImage.setVisibility(View.GONE);

		} catch (Throwable tr) {

		}

		final DocumentControllerMain documentManager = RCSMainActivity
				.getActivity().getRCSController();

		documentManager.stopLoadingBackgroundPages();

	}

	public void runDownload() {

		// Resumes only when billing is off or the subscription is valid; otherwise nothing
		// changes.
		if (!RCSMainActivity.isBilling()
				|| (RCSMainActivity.isBilling() && RCSMainActivity
						.getActivity().getMobilePayClient()
						.isSubscriptionValid())) {

			try {

				this.pausaButton.setVisibility(View.GONE);
				this.pausaButtonImage.setVisibility(View.GONE);
				this.downloadButton.setVisibility(View.VISIBLE);
				this.downloadButtonImage.setVisibility(View.VISIBLE);

				if (this.progressRate != null) {

					this.progressRate.setVisibility(View.VISIBLE);

				}

			} catch (Throwable tr) {

			}

			// The controller is reached through the static main activity, not through
			// clientActivity.
			final DocumentControllerMain documentManager = RCSMainActivity
					.getActivity().getRCSController();

			documentManager.resumeLoadingBackgroundPages();

		}

	}

}
