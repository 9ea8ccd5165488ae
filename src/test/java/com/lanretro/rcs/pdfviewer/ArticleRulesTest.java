/*
 * Checks, in landscape, which taps on the first page open an article and how the tap area follows
 * zoom, what the landscape article HTML holds, and which continuation the gallery finds on page 3.
 * Each step that opens the article leaves it with the back key before the next tap. Taps that must
 * open nothing are judged by waiting past the double-tap delay; taps that must open it go through
 * ArticleHotspotTest.openArticle.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanretro.document.Annotation;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.DocumentImageView;
import com.lanretro.document.PageHotspots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;

/** In landscape: the title hit test against the fitted and the zoomed page, the 3-column template, the continuation lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ArticleRulesTest extends PageHotspots {

	@Test
	public void titleHitFollowsPageScaleAndZoomTemplateFillsThreeColumnsContinuationFound() {
		DocumentGallery gallery = openPagesAsSubscriber();
		DocumentImageView page = showPage(gallery);
		// p1.xml "art1": title rectangle XPos 400 YPos 600 WPos 5150 HPos 700, body rectangle below it
		PointF topLeft = onScreen(page, 400, 600);
		PointF bottomRight = onScreen(page, 5550, 1300);
		// The first two points sit 2 or 3 px outside the title rectangle, one above its top edge
		// and one right of its right edge; the third lies below the title, on the body, and must
		// not open the article either.
		noArticleAt(gallery, new PointF(topLeft.x + 3, topLeft.y - 2));
		noArticleAt(gallery, new PointF(bottomRight.x + 2, bottomRight.y - 3));
		noArticleAt(gallery, onScreen(page, 2975, 2450));
		// 2 px in from the top-left corner is already inside the title.
		RCSArticleDetailsActivity article = ArticleHotspotTest.openArticle(this, gallery,
				new PointF(topLeft.x + 2, topLeft.y + 2));

		String html = shadowOf(ArticleHotspotTest.web(article)).getLastLoadDataWithBaseURL().data;
		// Landscape gives three columns where portrait gives two.
		assertTrue(html, html.contains("column-count:3") && html.contains("font:17px serif"));
		assertTrue(html, html.contains("<div class='s'>Il fatto del giorno</div><h1>Nuovo parco lungo il fiume</h1>"
				+ "<h2>Alberi, piste ciclabili e aree gioco nel progetto approvato dal consiglio</h2><p>Il nuovo parco lungo"
				+ " il fiume apre domenica mattina, all&#39;alba. Il percorso unisce i quartieri del nord con il centro e"
				+ " porta cinquecento nuovi alberi. CONTINUA A PAGINA 3</p>"));
		// Every placeholder in the template must have been replaced; a leftover name such as
		// #text2 anywhere in the HTML fails the check.
		assertFalse(html, html.matches("(?s).*#(title|subtitle|subHead|text[123]|fontSize).*"));
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));

		// a double tap zooms around the title: a point above its fitted edge is now inside it
		PointF centre = onScreen(page, 2975, 950);
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 100 ms apart, each held 40 ms, make the double tap at the title's
		// centre.
		for (int i = 0; i < 2; i++) {
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0));
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 40, MotionEvent.ACTION_UP, centre.x, centre.y, 0));
		}
		assertTrue(host.runUntil(3000, gallery::isZoomMode));
		PointF zoomedTop = onScreen(page, 2975, 600);
		// More than 8 px of growth keeps the midpoint used below over 4 px from both edges, clear
		// of the 2 px offsets, and the zoomed top must still be on screen.
		assertTrue(zoomedTop.y + " vs " + topLeft.y, topLeft.y - zoomedTop.y > 8 && zoomedTop.y > 2);
		noArticleAt(gallery, new PointF(centre.x, zoomedTop.y - 2));
		article = ArticleHotspotTest.openArticle(this, gallery, new PointF(centre.x, (zoomedTop.y + topLeft.y) / 2));
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));

		// the continuation on page 3: its "SEGUE DALLA PRIMA" wins alone, else the title words decide
		assertTrue(continuation(gallery, "0", "Altro titolo", null).text().startsWith("SEGUE DALLA PRIMA"));
		assertTrue(continuation(gallery, "1", "Nuovo parco lungo il fiume", null).text().startsWith("SEGUE DALLA PRIMA"));
		assertNull(continuation(gallery, "1", "Mercato coperto, lavori finiti", "Le bancarelle tornano in piazza"));
		assertEquals(Collections.emptyList(), faultsIn("Article", "DocumentGallery"));
	}

	private void noArticleAt(DocumentGallery gallery, PointF p) {
		tap(gallery, p);
		for (int i = 0; i < 15; i++) {
			host.step(); // 750 ms of the app's clock: past the double-tap wait that confirms a single tap
		}
		// The point in the message shows which tap opened an article.
		assertTrue(p.toString(), host.front() instanceof RCSMainActivity);
	}

	private static Annotation continuation(DocumentGallery gallery, String fromPage, String title, String summary) {
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put("searchFromPage", fromPage);
		criteria.put("searchTitle", title);
		criteria.put("searchSummary", summary);
		// The 2 is the gallery position searched, page 3; a null summary is accepted in the
		// criteria.
		return gallery.checkTextAnnotation(criteria, 2);
	}
}
