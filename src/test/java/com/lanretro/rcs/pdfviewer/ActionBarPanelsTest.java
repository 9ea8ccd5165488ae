/*
 * Robolectric tests of the main screen's action-bar panels. Each test builds a fresh
 * `PanelsHelper`, reaches the main screen from the app's start and stops the helper afterwards.
 * The tests drive the archive and local-edition lists, the oggi-per-te web panel and the up action
 * through menu items and row taps. They wait for the controller's issue or product to change. Each
 * test ends by requiring that no exceptions were swallowed.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanretro.AppHost;
import com.lanretro.document.RCSHpFile;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The main screen's archive, local-edition, oggi-per-te and up actions, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPanelsTest {
	private PanelsHelper app;

	@Before
	public void setUp() throws Exception {
		app = new PanelsHelper();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void archiveListsTheIssuesAndATapLoadsOneAndHomeIssue() {
		RCSMainActivity main = app.toMainScreen();
		app.menu(R.id.menu_archivio);
		ListView list = (ListView) main.findViewById(R.id.archiveListView);
		// Each row contributes its day name and its date, in list order, newest first.
		assertEquals(Arrays.asList("Venerdì", "15 marzo 2024", "Giovedì", "14 marzo 2024"), PanelsHelper.texts(list));
		// Only the current issue's row shows its selection bar.
		assertTrue(PanelsHelper.row(list, "Venerdì").findViewById(R.id.itemTextViewSelectBar).isShown());
		assertFalse(PanelsHelper.row(list, "Giovedì").findViewById(R.id.itemTextViewSelectBar).isShown());

		app.tapRow(list, "Giovedì");
		assertFalse(main.findViewById(R.id.archiveView).isShown());
		// Both the issue name and the home file's first box link must switch to the chosen date
		// before the wait succeeds.
		assertTrue(app.host.runUntil(15000, () -> "20240314".equals(app.issue().getIssueName())
				&& RCSHpFile.getRCShpFileInstance().getBox(0).getLink().contains("/20240314/")));
		assertEquals("Giovedì 14 marzo 2024", RCSHpFile.getRCShpFileInstance().getHpTitle());
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	public void localiListsTwoLevelsLoadsTheChosenEditionAndAlertsOnFailure() {
		RCSMainActivity main = app.toMainScreen();
		app.menu(R.id.menu_locali);
		ListView first = (ListView) main.findViewById(R.id.localEditionList);
		ListView second = (ListView) main.findViewById(R.id.localEditionListSecond);
		// Tapping a region in the first list fills the second with a "<Indietro" entry followed by
		// its cities.
		assertEquals(Arrays.asList("Roma", "Lombardia"), PanelsHelper.texts(first));
		app.tapRow(first, "Lombardia");
		assertEquals(Arrays.asList("<Indietro", "Milano"), PanelsHelper.texts(second));
		app.tapRow(second, "Milano");
		assertFalse(main.findViewById(R.id.localEditionView).isShown());
		assertTrue(app.host.runUntil(15000, () -> "CORRIEREFC_MILANO_WEB".equals(app.product())
				&& main.findViewById(R.id.lanretroGallery).isShown()));

		// Offline, choosing an edition raises the alert dialog and leaves the gallery showing.
		PanelsHelper.setOnline(false);
		app.menu(R.id.menu_locali);
		app.tapRow(first, "Roma");
		assertTrue(app.host.runUntil(10000, () -> PanelsHelper.dialog() != null));
		// IssueLocalEditionDelegate's alert, with the texts of the settings
		assertTrue(String.valueOf(AppHost.texts(main)), AppHost.texts(main)
				.contains("dialog: Edizione Roma non disponibile / Impossibile caricare l'edizione. Riprova più tardi."));
		assertTrue(main.findViewById(R.id.lanretroGallery).isShown());
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	public void oggiIconShowsThePanelOpensItsPageAndItsLinksAreHandled() {
		RCSMainActivity main = app.toMainScreen();
		// the popup answer is active and open: icon shown, panel opened on its page
		MenuItem item = (MenuItem) RCSOggiPerTe.oggiPerTeImageButton.getTag();
		assertTrue(item.isVisible());
		View panel = main.findViewById(R.id.oggiView);
		WebView web = (WebView) main.findViewById(R.id.oggiWebView);
		assertTrue(panel.isShown());
		assertEquals("http://localhost:8765/web/oggi.html", shadowOf(web).getLastLoadedUrl());
		// A tap on the panel's background closes it.
		main.findViewById(R.id.oggiButtonBackground).performClick();
		assertFalse(panel.isShown());
		RCSOggiPerTe.oggiPerTeImageButton.performClick();
		assertTrue(panel.isShown());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "corriere://web/http://localhost:8765/web/index.html");
		app.host.run(300);
		Intent browser = app.host.externalIntents.get(app.host.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8765/web/index.html", String.valueOf(browser.getData()));
		assertFalse(panel.isShown());
		RCSOggiPerTe.oggiPerTeImageButton.performClick();
		// A "sfoglia" link with only a date closes the panel and leaves the product as it is.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "corriere://sfoglia/20240315");
		assertFalse(panel.isShown());
		assertEquals("QUOTIDIANO", app.product());
		RCSOggiPerTe.oggiPerTeImageButton.performClick();
		// Adding a product and a page switches the product, which is awaited because it loads
		// asynchronously.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "corriere://sfoglia/20240315/MAGAZINE_WEEKEND/1");
		assertFalse(panel.isShown());
		assertTrue(app.host.runUntil(15000, () -> "MAGAZINE_WEEKEND".equals(app.product())));
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	public void upClosesAnOpenPanelElseReloadsTheDateIssue() {
		RCSMainActivity main = app.toMainScreen();
		app.menu(R.id.menu_locali);
		app.tapRow((ListView) main.findViewById(R.id.localEditionList), "Roma");
		assertTrue(app.host.runUntil(15000, () -> "LOCALE_ROMA".equals(app.product())));

		app.menu(R.id.menu_archivio);
		assertTrue(main.findViewById(R.id.archiveView).isShown());
		// With a panel open, up only closes it; a second later the local edition is still loaded.
		app.menu(android.R.id.home);
		assertFalse(main.findViewById(R.id.archiveView).isShown());
		app.host.run(1000);
		assertEquals("LOCALE_ROMA", app.product());

		// With no panel open, up reloads the main paper at the current date's issue.
		app.menu(android.R.id.home);
		assertTrue(app.host.runUntil(15000, () -> "QUOTIDIANO".equals(app.product())));
		assertEquals("20240315", app.issue().getIssueName());
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}
}
