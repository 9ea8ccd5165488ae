package com.lanretro.rcs.pdfviewer;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.IHomePage;
import com.lanretro.document.RCSHpFile;

/**
 * Receives the home page file from RCSHpFile. The first file opens the home screen once the main
 * screen is up; later files refresh a home screen that is open, and are otherwise only kept for
 * the next time home is opened.
 */
public class RCSHomeInterface implements IHomePage {

	private static final int RETRY_DELAY = 500;

	private RCSHpFile rcsHpFile = null;
	private boolean homeShown = false;
	private boolean homePending = false;

	public RCSHomeInterface() {
		super();
	}

	public RCSHpFile getRcsHpFile() {
		return rcsHpFile;
	}

	@Override
	public void startdownload() {
		LogHandler.log("RCSHomeInterface.startdownload", 16);
	}

	@Override
	public void finishwithsuccess(RCSHpFile hpFile) {
		rcsHpFile = hpFile;
		openHome();
	}

	@Override
	public void finishwitherror(RCSHpFile hpFile) {
		LogHandler.log("RCSHomeInterface.finishwitherror", 16);
		rcsHpFile = hpFile;
	}

	private void openHome() {
		try {
			RCSHomeActivity home = RCSHomeActivity.getActivity();
			if (home != null && !home.isFinishing()) {
				// home gia' aperta: si aggiorna invece di aprirne un'altra
				home.createElements();
				home.createRightBar(rcsHpFile);
				home.createBottomBar(rcsHpFile);
			} else if (!homeShown && !homePending) {
				RCSMainActivity main = RCSMainActivity.getActivity();
				if (main == null || main.isFinishing()) {
					return;
				}
				if (RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_MAIN_APPLICATION) {
					homeShown = true;
					main.showHome();
				} else {
					// the splash is still up: try again later
					homePending = true;
					RCSApplication.getApplicationHandler().postDelayed(new Runnable() {
						public void run() {
							homePending = false;
							openHome();
						}
					}, RETRY_DELAY);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeInterface.openHome", 16, tr);
		}
	}
}
