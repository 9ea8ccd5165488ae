/*
 * Robolectric tests of reading with an active subscription. `openSignedIn` logs in and requires
 * the gallery to be enabled before any gesture. Pages are then turned by flings and arrows, laid
 * out as spreads in landscape, and zoomed by double tap and pinch. `assertShowing` waits for every
 * visible page to be drawn, then compares the page positions in the order `pages()` returns them.
 * `scale` reads the horizontal factor of the page's current matrix, which is how zoom steps are
 * measured.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import com.lanretro.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reading with a valid subscription (signed in as mario.rossi): turning pages, spreads, zoom. */
public class ReadingTurnZoomTest extends ReaderHost {

	private DocumentGallery openSignedIn() {
		DocumentGallery g = openFromHome(null);
		login("mario.rossi@example.com", "attivo2099");
		assertTrue(g.isGalleryEnable());
		return g;
	}

	private static float scale(DocumentImageView page) {
		float[] m = new float[9];
		page.getCurrentTransformationMatrix().getValues(m);
		// With no rotation in the matrix, `MSCALE_X` equals the zoom factor on the x axis.
		return m[Matrix.MSCALE_X];
	}

	private void assertShowing(int... pagePositions) {
		// Waits up to 5 s for all pages to be shown before counting them; the count must match
		// exactly.
		assertTrue(settle(5000, ReaderHost::allShown));
		assertEquals(pagePositions.length, pages().size());
		for (int i = 0; i < pagePositions.length; i++) {
			assertEquals(pagePositions[i], pages().get(i).getPagePosition());
		}
	}

	@Test
	public void flingsAndArrowsTurnPagesAndLandscapePairsThemAcrossRotation() {
		DocumentGallery g = openSignedIn();
		View[] arrows = arrows();
		fling(g.getWidth() * 0.8f, g.getWidth() * 0.1f);
		assertEquals(1, g.getSelectedItemPosition());
		assertShowing(1);
		arrows[1].performClick();
		settle(1500);
		assertEquals(2, g.getSelectedItemPosition());
		assertShowing(2);
		// On position 2, the last of three pages, the forward arrow hides.
		assertFalse(arrows[1].isShown());
		arrows[0].performClick();
		settle(1500);
		assertShowing(1);
		fling(g.getWidth() * 0.1f, g.getWidth() * 0.8f);
		assertEquals(0, g.getSelectedItemPosition());
		assertShowing(0);
		// Back on position 0, the back arrow hides.
		assertFalse(arrows[0].isShown());

		arrows[1].performClick();
		settle(1500);
		arrows[1].performClick();
		settle(1500);
		assertShowing(2);
		// The qualifier change alone does not reach the activity; `configurationChange` on the
		// bottom activity's controller applies it.
		RuntimeEnvironment.setQualifiers("+land");
		host.stack.get(0).configurationChange();
		settle(5000, ReaderHost::allShown);
		// In landscape, three pages become two items: the cover alone, then positions 1 and 2 as
		// one spread. Position 2 in portrait therefore maps to item 1.
		assertEquals(2, g.getAdapter().getCount());
		assertEquals(1, g.getSelectedItemPosition());
		assertEquals(2, pages().size());
		// The page whose type is 1 is taken as the left one, and the other is taken as the right.
		DocumentImageView left = pages().get(0).getPageType() == 1 ? pages().get(0) : pages().get(1);
		DocumentImageView right = left == pages().get(0) ? pages().get(1) : pages().get(0);
		assertEquals(1, left.getPagePosition());
		assertEquals(2, right.getPagePosition());
		// The two halves meet at the gallery's centre line, within 1 px.
		assertEquals(g.getWidth() / 2f, onScreen(left).right, 1);
		assertEquals(g.getWidth() / 2f, onScreen(right).left, 1);
		// Page labels count from 1, so positions 1 and 2 read "Pagina 2" and "Pagina 3".
		assertTrue(AppHost.texts(main).containsAll(java.util.Arrays.asList("Pagina 2", "Pagina 3")));
		// Back in portrait, the spread's first page, position 1, is shown, and the count returns
		// to 3.
		RuntimeEnvironment.setQualifiers("+port");
		host.stack.get(0).configurationChange();
		assertShowing(1);
		assertEquals(3, g.getAdapter().getCount());
	}

	@Test
	public void rotatingToPortraitOnTheCoverKeepsTheCover() {
		// Starting in landscape on the cover, item 0 must still map to page 0 after rotating.
		RuntimeEnvironment.setQualifiers("+land");
		DocumentGallery g = openSignedIn();
		assertEquals(0, g.getSelectedItemPosition());
		RuntimeEnvironment.setQualifiers("+port");
		host.stack.get(0).configurationChange();
		assertEquals(0, g.getSelectedItemPosition());
		assertShowing(0);
	}

	@Test
	public void doubleTapZoomsOneStepAndBackAndPinchAndDragKeepThePageInside() {
		DocumentGallery g = openSignedIn();
		DocumentImageView page = pages().get(0);
		RectF fitted = onScreen(page);
		float fit = scale(page);
		doubleTap(g.getWidth() / 2f, g.getHeight() / 2f);
		assertTrue(g.isZoomMode());
		// A double tap adds exactly 1 to the fit scale: for example, a fit of 0.4 becomes 1.4.
		assertEquals(fit + 1, scale(page), 0.001);
		doubleTap(g.getWidth() / 2f, g.getHeight() / 2f);
		assertFalse(g.isZoomMode());
		// `RectF.equals` compares all four edges, so the second tap must restore the exact fitted
		// frame.
		assertEquals(fitted, onScreen(page));

		pinch(60, 180);
		assertTrue(g.isZoomMode());
		assertTrue(onScreen(page).width() > g.getWidth());
		// Dragging far down and right is clamped, so the page's left and top edges stop at the
		// gallery's origin.
		drag(100, 100, 100 + 3 * g.getWidth(), 100 + 3 * g.getHeight());
		assertEquals(0, onScreen(page).left, 0.5);
		assertEquals(0, onScreen(page).top, 0.5);
		// The opposite drag is clamped the same way at the right and bottom edges.
		drag(g.getWidth() - 10, g.getHeight() - 10, -3 * g.getWidth(), -3 * g.getHeight());
		assertEquals(g.getWidth(), onScreen(page).right, 0.5);
		assertEquals(g.getHeight(), onScreen(page).bottom, 0.5);
	}

	@Test
	public void zoomStopsAtThreeTimesThePdfWidthAndPinchingBelowTheFitResets() {
		DocumentGallery g = openSignedIn();
		DocumentImageView page = pages().get(0);
		RectF fitted = onScreen(page);
		pinch(20, 2000);
		assertTrue(g.isZoomMode());
		// The width is capped at 3 × 595 = 1785 px, and a larger pinch keeps it there.
		assertEquals(3 * 595, onScreen(page).width(), 1);
		pinch(20, 4000);
		assertEquals(3 * 595, onScreen(page).width(), 1);
		// Pinching below the fitted size leaves zoom mode and snaps back to the exact fitted
		// frame.
		pinch(400, 30);
		assertFalse(g.isZoomMode());
		assertEquals(fitted, onScreen(page));
	}
}
