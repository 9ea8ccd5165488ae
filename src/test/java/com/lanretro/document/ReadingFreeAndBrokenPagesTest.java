/*
 * Runs the reader on a copy of the server data in which the free weekend magazine gains a fourth
 * page and the Rome local edition's second page is HTML instead of a PDF. One test turns the
 * magazine and downloads its pages with no login screen shown. Another signs in and turns to the
 * broken page, expecting a page-not-available alert that gives its number. The last checks how
 * pages group into items in landscape, where page jumps land, and how switching back to portrait
 * regroups them.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.lanretro.rcs.pdfviewer.RCSOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The free magazine (no_pubbl 2, here with a fourth page) read without signing in, its landscape spreads, and a
 * local edition whose second page is not a PDF.
 */
public class ReadingFreeAndBrokenPagesTest extends ReaderHost {
	private static final String WEEKEND = "corriere://sfoglia/20240315/MAGAZINE_WEEKEND/1";
	private static final String ROMA = "corriere://sfoglia/20240315/LOCALE_ROMA/1";

	@Override
	protected void changeData(Path data) throws Exception {
		Path weekend = data.resolve("synd/MAGAZINE_WEEKEND/20240315");
		// The fourth page reuses page three's file; the new document entry goes just before the
		// closing tag so that the issue lists four pages.
		Files.copy(weekend.resolve("p3.pdf"), weekend.resolve("p4.pdf"));
		String issue = new String(Files.readAllBytes(weekend.resolve("issue.xml")), "UTF-8");
		Files.write(weekend.resolve("issue.xml"), issue.replace("</issue>",
				" <document name=\"Pagina 4\" path=\"p4.pdf\" timestamp=\"1710478800000\"/>\n</issue>").getBytes("UTF-8"));
		// This file cannot render as a PDF, which the second test relies on.
		Files.write(data.resolve("synd/LOCALE_ROMA/20240315/p2.pdf"), "<html>Servizio non disponibile</html>".getBytes());
	}

	@Test
	public void theFreeMagazineTurnsAndDownloadsWithoutSigningIn() {
		DocumentGallery g = openFromHome(WEEKEND);
		assertEquals("MAGAZINE_WEEKEND", main.getRCSController().getCurrentProduct().getName());
		assertFalse(g.isStrictGalleryEnable());
		assertTrue(g.isGalleryEnable());
		// Flinging from 80% to 10% of the width moves forward by one item.
		fling(g.getWidth() * 0.8f, g.getWidth() * 0.1f);
		assertEquals(1, g.getSelectedItemPosition());
		assertTrue(settle(5000, ReaderHost::allShown));
		assertEquals(main, host.front());
		assertTrue(host.runUntil(10000, () -> new File(issueFolder("MAGAZINE_WEEKEND", "20240315"), "p4.png").exists()));
		assertFalse(host.screensShown.contains(RCSOptions.class.getSimpleName()));
	}

	@Test
	public void aPageThatIsNotAPdfShowsPageNotAvailableWithItsNumber() {
		DocumentGallery g = openFromHome(ROMA);
		login("mario.rossi@example.com", "attivo2099");
		// Kept so that the wait below matches only a dialog raised by the turn, not one shown
		// earlier.
		Dialog before = ShadowDialog.getLatestDialog();
		arrows()[1].performClick();
		assertTrue(settle(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Attenzione", shadowOf(alert).getTitle());
		assertEquals("Pagina 2 non disponibile", shadowOf(alert).getMessage());
		assertEquals(1, g.getSelectedItemPosition());
		assertFalse(pages().get(0).isCreateFirstPDF());
	}

	/**
	 * pagesAndTypes holds (page position, page type) pairs. The item must settle to one view per
	 * pair, and each pair must match some view in any order, so (1, LEFT_PAGE, 2, RIGHT_PAGE) asks
	 * for two views.
	 */
	private void assertItem(int item, int... pagesAndTypes) {
		assertEquals(item, gallery().getSelectedItemPosition());
		assertTrue(settle(5000, () -> pages().size() == pagesAndTypes.length / 2));
		for (int i = 0; i < pagesAndTypes.length; i += 2) {
			boolean found = false;
			for (DocumentImageView page : pages()) {
				found |= page.getPagePosition() == pagesAndTypes[i] && page.getPageType() == pagesAndTypes[i + 1];
			}
			assertTrue("page " + pagesAndTypes[i] + " on item " + item, found);
		}
	}

	@Test
	public void landscapeItemsAreTheFirstPageAloneThenPairsAndJumpsMapPagesToThem() {
		RuntimeEnvironment.setQualifiers("+land");
		DocumentGallery g = openFromHome(WEEKEND);
		// Four pages in landscape give three items: page 0 alone, pages 1 and 2 as a spread, and
		// page 3 alone.
		assertEquals(3, g.getAdapter().getCount());
		assertItem(0, 0, DocumentImageView.SINGLE_PAGE);
		arrows()[1].performClick();
		settle(1500);
		assertItem(1, 1, DocumentImageView.LEFT_PAGE, 2, DocumentImageView.RIGHT_PAGE);
		arrows()[1].performClick();
		settle(1500);
		assertItem(2, 3, DocumentImageView.SINGLE_PAGE);
		g.jumpToPage(1);
		settle(500);
		assertItem(1, 1, DocumentImageView.LEFT_PAGE, 2, DocumentImageView.RIGHT_PAGE);
		g.jumpToPage(0);
		settle(500);
		assertItem(0, 0, DocumentImageView.SINGLE_PAGE);
		g.jumpToPage(3);
		settle(500);
		assertEquals(2, g.getSelectedItemPosition());
		// Page 4 lies past the last page index, 3, yet the selection stays on item 2.
		g.jumpToPage(4);
		settle(500);
		assertEquals(2, g.getSelectedItemPosition());
		// In portrait each page is its own item, so the count becomes four and page 3 is now item
		// 3.
		RuntimeEnvironment.setQualifiers("+port");
		host.stack.get(0).configurationChange();
		settle(1000);
		assertEquals(4, g.getAdapter().getCount());
		assertItem(3, 3, DocumentImageView.SINGLE_PAGE);
	}
}
