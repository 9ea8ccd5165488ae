/*
 * Robolectric tests of reading a paper before a subscription is active. Each test opens the newest
 * issue from home through `open()`, which dismisses the start-up dialog and records it in
 * `startDialog`. `gateShown` relies on that record to tell a later billing dialog apart from the
 * start-up one. The tests cover the first page's fit, the billing gate raised by a turn, which
 * page files get downloaded, the loading-rate bar with its stop and resume buttons, and the back
 * and search keys.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.WaitPanel;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** Reading without a subscription: the first page, the gate, the loading-rate bar, the back and search keys. */
public class ReadingGateTest extends ReaderHost {

	/**
	 * The dialog that was latest right after opening, or null if none was created. Later checks
	 * compare against it by identity, so an old, dismissed start-up message is never taken for the
	 * gate.
	 */
	private Dialog startDialog;

	/** Opens the front page and closes the start-up message, as a person would. */
	private DocumentGallery open() {
		DocumentGallery g = openFromHome(null);
		// `getLatestDialog` gives the most recently created dialog, whether it is showing or not,
		// so the `isShowing` check decides whether there is anything to close.
		startDialog = ShadowDialog.getLatestDialog();
		if (startDialog != null && startDialog.isShowing()) {
			startDialog.dismiss();
		}
		return g;
	}

	private boolean gateShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The gate takes one of two forms: the options activity in front, or a showing dialog that
		// is not the start-up one.
		return host.front() instanceof RCSOptions || (d != startDialog && d != null && d.isShowing());
	}

	private void assertGateOpened() {
		assertTrue(host.runUntil(5000, this::gateShown));
		// Only the activity form carries a tab extra; a gate shown as a dialog has none to check.
		if (host.front() instanceof RCSOptions) {
			assertEquals("Abbonamento", host.front().getIntent().getStringExtra(RCSOptions.TABSELECT));
		}
	}

	@Test
	public void newestIssueOpensOnItsFirstPageFittedToTheGallery() throws Exception {
		DocumentGallery g = open();
		assertEquals("20240315", main.getRCSController().getCurrentIssue().getIssueName());
		assertEquals(0, g.getSelectedItemPosition());
		assertTrue(allShown());
		RectF page = onScreen(pages().get(0));
		// Fitted means the page fills the gallery's height within 1 px, is centred horizontally
		// and is no wider than the gallery.
		assertEquals(g.getHeight(), page.height(), 1);
		assertEquals(g.getWidth() / 2f, page.centerX(), 1);
		assertTrue(page.width() <= g.getWidth());
		assertTrue(AppHost.texts(main).contains("Pagina 1"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// With `inJustDecodeBounds` only the image header is read, giving the stored preview's
		// size without a bitmap.
		try (InputStream png = new FileInputStream(new File(issueFolder("QUOTIDIANO", "20240315"), "p1.png"))) {
			BitmapFactory.decodeStream(png, null, size);
		}
		// Integer division: 595 / 3 = 198 and 842 / 3 = 280, so the preview is a third of these
		// sizes, rounded down.
		assertEquals(595 / 3, size.outWidth);
		assertEquals(842 / 3, size.outHeight);
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.mainLayout);
		// No loading overlay may remain visible among the main layout's direct children once the
		// first page shows.
		for (int i = 0; i < layout.getChildCount(); i++) {
			assertFalse(layout.getChildAt(i) instanceof WaitPanel && layout.getChildAt(i).isShown());
		}
	}

	@Test
	public void aGestureWithoutSubscriptionOpensTheBillingGateAndOnlyPageOneLoads() {
		DocumentGallery g = open();
		assertFalse(g.isGalleryEnable());
		// Moving from 80% to 10% of the width is a right-to-left fling, the gesture that asks for
		// the next page.
		fling(g.getWidth() * 0.8f, g.getWidth() * 0.1f);
		assertGateOpened();
		assertEquals(0, g.getSelectedItemPosition());
		// The two seconds give any background download time to run, so the missing files below
		// show it never started.
		host.run(2000);
		File folder = issueFolder("QUOTIDIANO", "20240315");
		assertTrue(new File(folder, "p1.pdf").exists());
		assertFalse(new File(folder, "p2.pdf").exists());
		assertFalse(new File(folder, "p3.pdf").exists());
	}

	@Test
	public void anExpiredSubscriptionGoesStraightToTheAbbonamentoTab() {
		DocumentGallery g = open();
		login("anna.bianchi@example.com", "scaduto2020");
		assertFalse(g.isGalleryEnable());
		// `arrows()[1]` is the forward arrow. With an expired login it leads straight to the
		// options tab rather than to a dialog.
		arrows()[1].performClick();
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSOptions));
		assertEquals("Abbonamento", host.front().getIntent().getStringExtra(RCSOptions.TABSELECT));
		// Besides the start-up dialog, no other dialog may be showing.
		assertFalse(ShadowDialog.getLatestDialog() != startDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Searches only the container's direct children and returns the first `ProgressBar`, or null
	 * if there is none.
	 */
	private static ProgressBar bar(View container) {
		ViewGroup c = (ViewGroup) container;
		for (int i = 0; i < c.getChildCount(); i++) {
			if (c.getChildAt(i) instanceof ProgressBar) {
				return (ProgressBar) c.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theLoadingRateBarCountsPagesAndItsButtonsStopAndResume() {
		open();
		View container = main.findViewById(R.id.progressContainer);
		View stop = main.findViewById(R.id.downloadProgress), resume = main.findViewById(R.id.downloadPause);
		assertTrue(container.isShown());
		// One of three pages loaded gives 1/3, shown as "33%", with the bar at 1 of a maximum of
		// 3.
		assertTrue(AppHost.texts(main).contains("33%"));
		assertEquals(3, bar(container).getMax());
		assertEquals(1, bar(container).getProgress());
		// Stopping swaps the stop button for the resume button.
		stop.performClick();
		assertTrue(resume.isShown());
		assertFalse(stop.isShown());
		resume.performClick();
		host.run(1500);
		// Without a subscription, resume has no effect: the button stays and page 2 is never
		// fetched.
		assertTrue("no resuming without a subscription", resume.isShown());
		assertFalse(new File(issueFolder("QUOTIDIANO", "20240315"), "p2.pdf").exists());
		// A valid login lets the download carry on to the remaining pages.
		login("mario.rossi@example.com", "attivo2099");
		// 100% shows for a second only, which may pass while the login settles, so the rate's own text is
		// read; the last page's image may be written after its count
		TextView rate = (TextView) main.findViewById(R.id.textRate);
		assertTrue(host.runUntil(10000, () -> "100%".equals(String.valueOf(rate.getText()))
				&& new File(issueFolder("QUOTIDIANO", "20240315"), "p3.png").exists()));
		assertEquals(3, bar(container).getProgress());
		// `getVisibility` is read instead of `isShown`, because once the container hides,
		// `isShown` is false for every child.
		assertTrue(host.runUntil(3000, () -> !container.isShown() && resume.getVisibility() == View.VISIBLE));
		// Resuming after completion shows the bar again at 3 of 3 and "100%", without fetching
		// anything.
		resume.performClick();
		assertTrue(host.runUntil(5000, () -> AppHost.texts(main).contains("100%") && bar(container).getProgress() == 3));
	}

	/**
	 * A full key press is a down then an up event; the 500 ms run lets posted handlers act.
	 */
	private void press(int key) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		host.run(500);
	}

	@Test
	public void backClosesAnOpenPanelThenAsksBeforeLeavingAndSearchDoesNothing() {
		open();
		// Search changes nothing. The latest dialog here is the dismissed start-up one; without
		// it, `getLatestDialog` would be null.
		press(KeyEvent.KEYCODE_SEARCH);
		assertEquals(main, host.front());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(main).clickMenuItem(R.id.menu_archivio);
		View archive = main.findViewById(R.id.archiveView);
		assertTrue(archive.isShown());
		// The first back closes only the archive panel, with no dialog and no finish.
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(archive.isShown());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
		// With no panel open, back asks for confirmation, and only the positive button finishes
		// the activity.
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(startDialog, exit);
		assertEquals("Sei sicuro di voler uscire dall'applicazione Edizione Digitale?", shadowOf(exit).getMessage());
		assertFalse(main.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertTrue(main.isFinishing());
	}
}
