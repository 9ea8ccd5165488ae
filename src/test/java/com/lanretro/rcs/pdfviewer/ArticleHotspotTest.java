/*
 * Drives the article reader in portrait from a title tap on the first page through paging, text
 * resizing, the jump to the continuation and each way out. Scripts sent to the article page are
 * seen as the last URL loaded into its WebView. The page's answers are played back as JavaScript
 * alerts through the view's chrome client, so each assertRan must come before the next script goes
 * out. openArticle and web are static and take a PageHotspots, so ArticleRulesTest reuses them.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;

import com.lanretro.CommonObjects.CustomPageControl;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.PageHotspots;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ArticleHotspotTest extends PageHotspots {

	/** p1.xml "art1": the centre of its title rectangle (XPos 400 YPos 600 WPos 5150 HPos 700). */
	static PointF titleOfArt1(DocumentGallery gallery, PageHotspots test) {
		// Page units 400 + 2575 and 600 + 350 give the point (2975, 950), which onScreen maps into
		// view coordinates for the page now shown.
		return onScreen(test.showPage(gallery), 400 + 5150 / 2, 600 + 700 / 2);
	}

	@Test
	public void titleHotspotOpensArticleThatPagesResizesJumpsToContinuationAndCloses() {
		DocumentGallery gallery = openPagesAsSubscriber();
		RCSArticleDetailsActivity article = openArticle(this, gallery, titleOfArt1(gallery, this));
		WebView web = web(article);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Two columns and a 17px font are what the portrait template gives before any resize.
		assertTrue(html, html.contains("column-count:2") && html.contains("font:17px")
				&& html.contains("<h1>Nuovo parco lungo il fiume</h1>"));
		Button jump = (Button) article.findViewById(R.id.articleJumpTo);
		assertEquals("continua a pagina 3", jump.getText().toString());

		// the loaded page is asked for its page count and answers with an alert
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		assertRan(web, R.string.getPageNum);
		// An answer of "3" becomes three dots with the first one selected.
		alert(web, "3");
		CustomPageControl dots = (CustomPageControl) article.findViewById(R.id.articlePageController);
		assertEquals(3, dots.getPageNumbers());
		assertEquals(0, dots.getCurrentSelected());
		swipe(article.getWindow().getDecorView(), 250, 40, 200);
		// The run gives the app 200 ms to react to the swipe before its script is checked.
		host.run(200);
		assertRan(web, R.string.goLeft);
		// The answer to goLeft is the page now shown: "1" moves the selection to the second dot.
		alert(web, "1");
		assertEquals(1, dots.getCurrentSelected());

		article.findViewById(R.id.articleDetailIncrease).performClick();
		host.run(200);
		assertRan(web, R.string.biggerText);
		// A resize answer packs page count and font size as "pages-size": "4-19" gives four dots
		// and stores 19 as the article font size.
		alert(web, "4-19");
		assertEquals(4, dots.getPageNumbers());
		assertEquals("19", fontSize(article));
		// fewer pages than the one shown: it steps back to the last one
		article.findViewById(R.id.articleDetailDecrease).performClick();
		host.run(200);
		assertRan(web, R.string.smallerText);
		alert(web, "1-15");
		assertRan(web, R.string.goRight);
		alert(web, "1");
		assertEquals(1, dots.getPageNumbers());
		assertEquals(0, dots.getCurrentSelected());
		// The smaller size is saved too, so the continuation below opens at 15px.
		assertEquals("15", fontSize(article));

		jump.performClick();
		// The jump loads the continuation into the same reader and relabels the button "Indietro";
		// gallery position 2 is page 3.
		assertTrue(host.runUntil(10000, () -> "Indietro".contentEquals(jump.getText())));
		assertEquals(2, gallery.getSelectedItemPosition());
		html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("SEGUE DALLA PRIMA") && html.contains("font:15px"));
		// Pressed again, the button closes the reader and brings the gallery back to the first
		// page.
		jump.performClick();
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));
		assertEquals(0, gallery.getSelectedItemPosition());

		// The reader is opened twice more so the close button and the back key are each checked to
		// return to the main screen.
		article = openArticle(this, gallery, titleOfArt1(gallery, this));
		article.findViewById(R.id.articleDetailClose).performClick();
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));
		article = openArticle(this, gallery, titleOfArt1(gallery, this));
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));
		// faultsIn with these tags must report nothing for the whole run.
		assertEquals(Collections.emptyList(), faultsIn("Article", "PageControl", "DocumentGallery"));
	}

	@Test
	public void swipeBeforeThePageCountIsKnownDoesNotStopLaterSwipesFromPaging() {
		// A swipe sent before the page count arrives must not block paging: the second swipe,
		// after "3" came back, still sends goLeft and moves the dots.
		DocumentGallery gallery = openPagesAsSubscriber();
		RCSArticleDetailsActivity article = openArticle(this, gallery, titleOfArt1(gallery, this));
		WebView web = web(article);
		swipe(article.getWindow().getDecorView(), 250, 40, 200);
		host.run(200);
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		alert(web, "3");
		swipe(article.getWindow().getDecorView(), 250, 40, 200);
		host.run(200);
		assertRan(web, R.string.goLeft);
		alert(web, "1");
		assertEquals(1, ((CustomPageControl) article.findViewById(R.id.articlePageController)).getCurrentSelected());
	}

	static RCSArticleDetailsActivity openArticle(PageHotspots test, DocumentGallery gallery, PointF p) {
		tap(gallery, p);
		// The reader counts as open only once its WebView has received HTML, so callers can read
		// getLastLoadDataWithBaseURL right away.
		assertTrue(test.host.runUntil(10000, () -> test.host.front() instanceof RCSArticleDetailsActivity
				&& shadowOf(web(test.host.front())).getLastLoadDataWithBaseURL() != null));
		// the article's ad arrives on its own, and the layout it brings reloads the article: let that pass first
		ViewGroup ad = (ViewGroup) test.host.front().findViewById(R.id.articleDetailADVContainer);
		// The wait's result is not asserted: an ad that neither hides nor shows within 10 s lets
		// the helper go on.
		test.host.runUntil(10000, () -> ad.getVisibility() == View.GONE
				|| (ad.getChildCount() > 0 && ad.getChildAt(ad.getChildCount() - 1).getVisibility() == View.VISIBLE));
		test.host.run(300);
		return (RCSArticleDetailsActivity) test.host.front();
	}

	static WebView web(Activity article) {
		ViewGroup c = (ViewGroup) article.findViewById(R.id.articleDetailWebViewContainer);
		// Returns the first WebView child of the container, or null when it holds none; callers
		// pass the result straight to shadowOf.
		for (int i = 0; i < c.getChildCount(); i++) {
			if (c.getChildAt(i) instanceof WebView) {
				return (WebView) c.getChildAt(i);
			}
		}
		return null;
	}

	private static void assertRan(WebView web, int script) {
		// Only the last loaded URL is checked, so a later script hides an earlier one; the URL
		// itself is the failure message.
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains(web.getContext().getString(script)));
	}

	/** The article page answering a script with an alert. */
	private static void alert(WebView web, String message) {
		// Reflection builds the JsResult with a receiver that does nothing, since the test never
		// needs the confirm or cancel it reports.
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class,
				ClassParameter.from(JsResult.ResultReceiver.class, (JsResult.ResultReceiver) r -> { }));
		// The URL argument is empty; only the message carries the answer.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", message, result);
	}

	private static String fontSize(Activity a) {
		// Null until the reader has saved a size.
		return a.getSharedPreferences("PreferedArticleOptions", Activity.MODE_PRIVATE).getString("ArticleFontSize", null);
	}
}
