/*
 * Exercises the browse panel opened from the main screen's menu on two tablet shapes and on a
 * phone. Each test reaches the main screen through PanelsHelper, opens the panel, and waits with
 * thumbsShown for thumbnails. Edition rows switch the panel's issue without changing main's
 * product. A thumbnail tap either jumps main's gallery to that page or, when the gallery is
 * locked, opens the options on the Abbonamento tab. The class qualifiers give a portrait tablet,
 * which the landscape and small tests override.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.AppHost;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The browse panel ("sfoglia") from the main screen's action bar, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port")
public class SfogliaTest {
	private PanelsHelper app;
	private RCSMainActivity main;

	@Before
	public void setUp() throws Exception {
		app = new PanelsHelper();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * String.valueOf keeps a null text from throwing; it compares as "null".
	 */
	private String text(int id) {
		return String.valueOf(((TextView) main.findViewById(id)).getText());
	}

	/**
	 * Polls up to 15 seconds until the given list is shown and the first thumbImageView under main
	 * has a drawable. findViewById returns the first match in the whole screen, not necessarily
	 * one inside the list.
	 */
	private boolean thumbsShown(View list) {
		return app.host.runUntil(15000, () -> {
			ImageView img = (ImageView) main.findViewById(R.id.thumbImageView);
			return list.isShown() && img != null && img.getDrawable() != null;
		});
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void onATabletItListsTheEditionsAndShowsThumbsOfTheChosenOne() {
		main = app.toMainScreen();
		app.menu(R.id.menu_sfoglia);
		ListView editions = (ListView) main.findViewById(R.id.sfogliaEditionList);
		ThumbGallery gallery = (ThumbGallery) main.findViewById(R.id.sfogliaTumbsGallery);
		assertTrue(thumbsShown(gallery));
		// The tablet lists four editions; the gallery texts pair each page number with its title,
		// and each title starts with a space.
		assertEquals(Arrays.asList("Il Quotidiano", "Edizioni Locali", "Nativa", "Weekend"), PanelsHelper.texts(editions));
		assertEquals("Il Quotidiano", text(R.id.sfogliaTumbsGalleryTopBarEditionTitle));
		assertEquals("15 Mar 2024", text(R.id.sfogliaTumbsGalleryTopBarDate));
		assertEquals(Arrays.asList("1", " Primo piano", "2", " Cronaca", "3", " Cultura"), PanelsHelper.texts(gallery));
		// ThumbAsyncLoader stored each page's thumbnail
		assertTrue(new File(main.getFilesDir(), "lanretroDocument/QUOTIDIANO/20240315/p3.jpg").isFile());

		// Choosing the local editions shows Roma, and only the panel's own issue changes to
		// LOCALE_ROMA.
		app.tapRow(editions, "Edizioni Locali");
		assertTrue(app.host.runUntil(15000, () -> "Roma".equals(text(R.id.sfogliaTumbsGalleryTopBarEditionTitle))));
		assertTrue(thumbsShown(gallery));
		assertEquals("LOCALE_ROMA", RCSSfoglia.getInstance().getCurrentIssue().getProduct().getName());

		// landscape: the bar's button hides the thumbs and shows them again
		View container = main.findViewById(R.id.sfogliaTumbsGalleryContainerAll);
		View hide = main.findViewById(R.id.sfogliaTumbsGalleryTopBarHide);
		assertTrue(hide.isShown());
		// The container's Y is compared before and after each tap with a 0.5 tolerance, and each
		// tap gets a second for its animation.
		float shown = container.getY();
		hide.performClick();
		app.host.run(1000);
		assertNotEquals(shown, container.getY(), 0.5f);
		hide.performClick();
		app.host.run(1000);
		assertEquals(shown, container.getY(), 0.5f);

		// Home closes the panel, and main still holds the daily edition because browsing loaded
		// nothing into it.
		app.menu(android.R.id.home);
		assertFalse(main.findViewById(R.id.sfogliaTumbsGalleryView).isShown());
		assertEquals("QUOTIDIANO", app.product());
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	public void itPreviewsTheFirstPageAndAThumbnailJumpsToItsPageOrOpensTheBillingGate() {
		main = app.toMainScreen();
		app.menu(R.id.menu_sfoglia);
		ThumbGallery gallery = (ThumbGallery) main.findViewById(R.id.sfogliaTumbsGallery);
		assertTrue(thumbsShown(gallery));
		assertTrue(app.host.runUntil(10000, () -> ((ImageView) main.findViewById(R.id.sfogliaPreviewButton)).getDrawable() != null));
		// Without a subscription the gallery is locked, so tapping the third thumbnail (position
		// 2, id 2) closes the panel and opens the options on the Abbonamento tab.
		assertFalse(gallery.isGalleryEnable());
		gallery.performItemClick(gallery.getChildAt(2), 2, 2);
		assertFalse(main.findViewById(R.id.sfogliaTumbsGalleryView).isShown());
		assertTrue(app.host.runUntil(5000, () -> app.host.front() instanceof RCSOptions));
		assertEquals("Abbonamento", app.host.front().getActionBar().getSelectedTab().getTag());
		shadowOf(app.host.front()).clickMenuItem(android.R.id.home);
		assertTrue(app.host.runUntil(5000, () -> app.host.front() == main));
		// Coming back, main's gallery is still on the first page.
		assertEquals(0, DocumentControllerMain.getDocumentGallery().getSelectedItemPosition());

		// the magazine is free to read: its third page opens
		app.menu(R.id.menu_sfoglia);
		ListView editions = (ListView) main.findViewById(R.id.sfogliaEditionList);
		assertTrue(thumbsShown(gallery));
		// Weekend has three pages and its gallery is enabled, so the same tap loads
		// MAGAZINE_WEEKEND into main at position 2.
		app.tapRow(editions, "Weekend");
		assertTrue(app.host.runUntil(15000, () -> "Weekend".equals(text(R.id.sfogliaTumbsGalleryTopBarEditionTitle))
				&& gallery.isShown() && gallery.getChildCount() == 3));
		assertTrue(gallery.isGalleryEnable());
		gallery.performItemClick(gallery.getChildAt(2), 2, 2);
		assertTrue(app.host.runUntil(15000, () -> "MAGAZINE_WEEKEND".equals(app.product())
				&& DocumentControllerMain.getDocumentGallery().getSelectedItemPosition() == 2));
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	@Config(qualifiers = "small")
	public void onAPhoneItShowsTheTwoColumnThumbListAndHidesTheContents() {
		main = app.toMainScreen();
		// The small qualifier makes the app take the phone layout, a list with two thumbnails per
		// row.
		assertTrue(RCSMainActivity.isSmartPhone());
		app.menu(R.id.menu_sfoglia);
		ThumbList list = (ThumbList) main.findViewById(R.id.sfogliaTumbsListGallery);
		assertTrue(app.host.runUntil(15000, () -> list.isShown() && list.getChildCount() > 0
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.sfogliaItemSecondImage)).getDrawable() != null));
		assertEquals(Arrays.asList("1", " Primo piano", "2", " Cronaca"), PanelsHelper.texts(list.getChildAt(0)));
		// three pages: the last row shows the third alone
		assertEquals(2, list.getAdapter().getCount());
		// Selecting row 1 scrolls it to child 0, where the second slot's image and progress bar
		// are hidden.
		list.setSelection(1);
		app.host.run(300);
		View last = list.getChildAt(0);
		assertEquals(Arrays.asList("3", " Cultura"), PanelsHelper.texts(last));
		assertFalse(last.findViewById(R.id.sfogliaItemSecondImage).isShown());
		assertFalse(last.findViewById(R.id.thumbSecondProgressBar).isShown());
		list.setSelection(0);
		app.host.run(300);
		// On the phone the date carries the weekday, unlike the tablet's "15 Mar 2024".
		assertEquals("Friday 15 Mar 2024", text(R.id.sfogliaTumbsGalleryTopBarDate));

		View contents = main.findViewById(R.id.sfogliaEditionListContainer);
		float down = contents.getY();
		// Tapping the contents bar slides the edition list up from a positive Y to 0.
		main.findViewById(R.id.sfogliaEditionContentBar).performClick();
		app.host.run(1000);
		assertEquals(0f, contents.getY(), 0.5f);
		assertTrue(down > 0);
		// The phone lists three editions, without Weekend.
		assertEquals(Arrays.asList("Il Quotidiano", "Edizioni Locali", "Nativa"),
				PanelsHelper.texts(main.findViewById(R.id.sfogliaEditionList)));

		// the first page is never locked
		list.getChildAt(0).findViewById(R.id.sfogliaItemFirstImage).performClick();
		// The first image opens even without a subscription: the panel closes and main stays in
		// front at page 0.
		assertFalse(main.findViewById(R.id.sfogliaTumbsGalleryView).isShown());
		app.host.run(500);
		assertEquals(main, app.host.front());
		assertEquals(0, DocumentControllerMain.getDocumentGallery().getSelectedItemPosition());
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}
}
