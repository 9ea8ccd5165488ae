/*
 * Drives the ad downloads. restartADV reads the on/off switch from a string resource, clears the
 * stored session cookie and starts the logo ad. The first onRemoteCallComplete after that reloads
 * the banner, interstitial and article banner, then starts fresh article and intro ads. Later
 * completions only free their images. isADVLogoLoaded is the only state that tells the first
 * completion from the later ones.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.util.HashMap;

public class RCSADVLoader implements IADVLoader {

	private ADVView advLogoView = null;
	private ADVView advIntroView = null;
	private ADVView advArticleView = null;

	/**
	 * False until the first completion after restartADV is handled; restartADV sets it back to
	 * false.
	 */
	private boolean isADVLogoLoaded = false;

	/**
	 * Static, so a value set by checkADVStatus on one instance is seen by every instance.
	 */
	private static boolean isADVEnabled = false;

	public RCSADVLoader() {
		super();
	}

	/**
	 * Must run before any completion, because the first completion releases advLogoView.
	 */
	public void restartADV() {
		isADVLogoLoaded = false;
		checkADVStatus();
		if (isADVEnabled) {
			deleteOldADVCookie();
			advLogoView = new ADVView(RCSMainActivity.getActivity());
			setupADV(RCSMainActivity.getRandomADVNumber(), "logo", "advSplash", "ADV/LOGO", advLogoView);
		}
	}

	@Override
	public void onRemoteCallComplete(ImageProperties imageProperties) {
		try {
			// Every completion passes through here, so the first one after restartADV is treated
			// as the logo's.
			if (!isADVLogoLoaded) {

				isADVLogoLoaded = true;

				advLogoView.release();
				advLogoView = null;

				RCSBanner banner = RCSMainActivity.getActivity().getBanner();
				if (banner != null) {
					banner.reload();
				}

				RCSInterstitialController interstitial = RCSMainActivity.getActivity().getInterstitialController();
				if (interstitial != null) {
					interstitial.reloadInterstitial(false);
				}

				RCSArticleBanner artbanner = RCSMainActivity.getActivity().getAdvArtBanner();
				if (artbanner != null) {
					artbanner.restart();
				}

				// PULIZIA ADV CENTRALE ARTICOLO

				if (advArticleView != null) {
					advArticleView.release();
					advArticleView = null;
				}
				// This view calls back into onRemoteCallComplete with the flag already true, so
				// that call only frees images.
				advArticleView = new ADVView(RCSMainActivity.getActivity());
				setupADV(RCSMainActivity.getRandomADVNumber(), "articolo", "advArticle", "ADV/ARTICLE", advArticleView);

				// PULIZIA ADV CENTRALE HOME (INTROPAGE)

				if (advIntroView != null) {
					advIntroView.release();
					advIntroView = null;
				}

				advIntroView = new ADVView(RCSMainActivity.getActivity());
				setupADV(RCSMainActivity.getRandomADVNumber(), "intropage", "advIntro", "ADV/INTRO", advIntroView);
			} else {
				// Article and intro completions land here; their images are freed because nothing
				// else holds them.
				if (imageProperties != null) {
					imageProperties.releaseImages();
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.onRemoteCallComplete", 16, tr);
		}
	}

	/**
	 * Does nothing when ads are off or getADVPath finds no path for advType. Otherwise it hands
	 * the URL, file name, folder, timeout and view to the ADVView, with this object as the
	 * completion listener.
	 */
	private void setupADV(String randomNumber, String advType, String advFileName, String advFolder, ADVView view) {

		try {
			if (isADVEnabled) {
				String advUrl = getADVPath(advType);
				if (advUrl != null) {
					// Every "@RANDOMNUMBER" in the configured path becomes the supplied random
					// number, so each download uses a different URL.
					advUrl = advUrl.replace("@RANDOMNUMBER", randomNumber);
					ConnectionProperties introConnectionProperty = new ConnectionProperties();

					introConnectionProperty.addProperty("mainURL", advUrl);
					introConnectionProperty.addProperty("fileName", advFileName);
					introConnectionProperty.addProperty("localFolder", advFolder);
					introConnectionProperty.addProperty("timeout", "15");
					introConnectionProperty.addProperty("context", RCSMainActivity.getActivity());
					introConnectionProperty.addProperty("ADVView", view);

					view.setCookiesContext(RCSMainActivity.getActivity());
					view.setup(introConnectionProperty, this);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSADVLoader.setupADV", 16, tr);
		}
	}

	/**
	 * Looks up advType in the nested settings map and returns its "path" entry. If advType has no
	 * entry, the inner lookup throws; the exception is logged and null is returned, so that ad is
	 * skipped.
	 */
	private String getADVPath(String advType) {
		String s = null;
		try {
			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			HashMap<String, HashMap<String, String>> advSettings = mobilePayClient.getADV();
			if (advSettings != null) {
				s = advSettings.get(advType).get("path");
			}
		} catch (Throwable tr) {
			LogHandler.log("SplashScreen.getADVPath", 16, tr);
			s = null;
		}

		return s;
	}

	private void deleteOldADVCookie() {
		try {
			SharedPreferences settings;
			SharedPreferences.Editor settings_editor;

			// Only the "SessionCookies" preferences are touched. Other stored settings are left
			// alone.
			settings = RCSMainActivity.getActivity().getSharedPreferences("SessionCookies", Activity.MODE_PRIVATE);
			settings_editor = settings.edit();

			settings_editor.putBoolean("got_session_cookie", false);
			settings_editor.putString("cookie", null);
			// commit writes to disk before returning, so the cleared cookie is in place before the
			// logo ad request starts.
			settings_editor.commit();
			LogHandler.log("deleteOldADVCookie", 16);
		} catch (Throwable tr) {
			LogHandler.log("deleteOldADVCookie", 16, tr);
		}
	}

	private void checkADVStatus() {
		String advEnable = RCSMainActivity.getActivity().getString(R.string.adv);
		// Only "true" or "yes", in any letter case, turn ads on. Any other value turns them off.
		if ((advEnable.compareToIgnoreCase("true") == 0) || (advEnable.compareToIgnoreCase("yes") == 0)) {
			isADVEnabled = true;
		} else {
			isADVEnabled = false;
		}
	}
}
