/*
 * Covers three rules under the edition panels: the private magazine date check in RCSSfoglia, the
 * split of archive titles into weekday and date with the current issue marked, and the edition
 * list the sfoglia panel builds for a date. The first two rules are tested by calling their code
 * directly. The edition-list tests drive the whole app through PanelsHelper, which each stops in a
 * finally block.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.AppHost;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/** The rules the edition panels rest on: grouping of the edition list, magazine validity, archive titles. */
@RunWith(RobolectricTestRunner.class)
public class EditionRulesTest {

	private static boolean magazineValid(String published, String daysPub, String shownOn) throws Exception {
		// checkMagazineDate is private, so it is reached by reflection; the issue carries the same
		// date in both of its first two fields.
		Method check = RCSSfoglia.class.getDeclaredMethod("checkMagazineDate", RCSProductIssue.class, RCSProduct.class,
				String.class);
		check.setAccessible(true);
		RCSProduct magazine = new RCSProduct("M", "M", RCSProduct.MAGAZINE, daysPub, null, null, null, null);
		// A fresh RCSSfoglia is enough as receiver; the boxed result is unwrapped for the asserts.
		return (Boolean) check.invoke(new RCSSfoglia(), new RCSProductIssue(published, published, "0"), magazine, shownOn);
	}

	@Test
	public void aMagazineIsValidFromItsDayForItsDaysOfPublication() throws Exception {
		// Valid means from 0 up to the days of publication old on the shown day: with "7", an
		// issue 7 days older passes, one 8 days older fails, and one dated a day after the shown
		// day fails.
		assertTrue(magazineValid("20240315", "7", "20240315"));
		assertTrue(magazineValid("20240308", "7", "20240315"));
		assertFalse(magazineValid("20240307", "7", "20240315"));
		assertFalse(magazineValid("20240316", "7", "20240315"));
		// no days of publication count as one day
		assertTrue(magazineValid("20240314", "0", "20240315"));
		assertFalse(magazineValid("20240313", "", "20240315"));
		// A date written with dashes fails even inside the span.
		assertFalse(magazineValid("2024-03-14", "7", "20240315"));
	}

	@Test
	public void anArchiveTitleSplitsIntoWeekdayAndDateAndTheDateIssueIsHighlighted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vector<Issue> issues = new Vector<Issue>();
		// Twenty issues, newest first, with zero-padded days so each name is an eight-digit date.
		for (int day = 20; day > 0; day--) {
			issues.add(new Issue("202403" + (day < 10 ? "0" : "") + day, "Giorno " + day + " marzo 2024", null));
		}
		// Position 1 gets a title with no space; position 2, the 18th, becomes the date issue.
		issues.set(1, new Issue("20240319", "Martedì", null));
		RCSApplication.setDateIssue(issues.get(2));
		ArchiveAdapter adapter = new ArchiveAdapter(activity, issues);
		ListView parent = new ListView(activity);
		// The adapter lists only 14 of the 20 issues.
		assertEquals(14, adapter.getCount());

		ViewGroup first = (ViewGroup) adapter.getView(0, null, parent);
		// The title is cut at its first space: the word before is the weekday, the rest is the
		// date.
		assertEquals("Giorno", text(first, R.id.weekDayTextView));
		assertEquals("20 marzo 2024", text(first, R.id.dateTextView));
		// Issues other than the date issue keep the select bar hidden.
		assertFalse(first.findViewById(R.id.itemTextViewSelectBar).getVisibility() == View.VISIBLE);
		// a title with no space gives an empty row
		assertEquals("", text((ViewGroup) adapter.getView(1, null, parent), R.id.weekDayTextView));
		ViewGroup current = (ViewGroup) adapter.getView(2, null, parent);
		assertEquals("18 marzo 2024", text(current, R.id.dateTextView));
		assertEquals(View.VISIBLE, current.findViewById(R.id.itemTextViewSelectBar).getVisibility());
		// The date issue is set through a static call, so it is cleared for later tests.
		RCSApplication.setDateIssue(null);
	}

	private static String text(ViewGroup row, int id) {
		return String.valueOf(((TextView) row.findViewById(id)).getText());
	}

	@Test
	public void onAnEarlierDateTheListTakesThatDaysMagazineAndGroupsTheLocalEditions() throws Exception {
		PanelsHelper app = new PanelsHelper();
		try {
			RCSMainActivity main = app.toMainScreen();
			ListView editions = (ListView) main.findViewById(R.id.sfogliaEditionList);
			app.menu(R.id.menu_sfoglia);
			// On the latest issue the list has four rows.
			assertTrue(app.host.runUntil(15000, () -> editions.getChildCount() == 4));
			// the latest issue's magazine is marked new
			assertTrue(PanelsHelper.row(editions, "Weekend").findViewById(R.id.listItemNew).isShown());
			app.menu(android.R.id.home);

			// Picking an earlier day in the archive changes the issue the edition list is built
			// for; the wait ends once the app's issue has that name.
			app.menu(R.id.menu_archivio);
			app.tapRow((ListView) main.findViewById(R.id.archiveListView), "Giovedì");
			assertTrue(app.host.runUntil(15000, () -> "20240314".equals(app.issue().getIssueName())));
			app.menu(R.id.menu_sfoglia);
			assertTrue(app.host.runUntil(15000, () -> editions.getChildCount() == 3));
			assertEquals(Arrays.asList("Il Quotidiano", "Edizioni Locali", "Weekend"), PanelsHelper.texts(editions));
			assertFalse(PanelsHelper.row(editions, "Weekend").findViewById(R.id.listItemNew).isShown());
			// Tapping the magazine row makes that day's magazine the current issue, not the newest
			// one.
			app.tapRow(editions, "Weekend");
			assertEquals("20240314", RCSSfoglia.getInstance().getCurrentIssue().getIssueName());
			assertEquals("MAGAZINE_WEEKEND", RCSSfoglia.getInstance().getCurrentIssue().getProduct().getName());

			// local editions by arrangement position, a group's members inside it with their inside-group titles
			app.tapRow(editions, "Edizioni Locali");
			assertEquals(Arrays.asList("<Indietro", "Roma", "Lombardia"), PanelsHelper.texts(editions));
			// The more mark shows the row is a group that opens a nested list.
			assertTrue(PanelsHelper.row(editions, "Lombardia").findViewById(R.id.listItemMore).isShown());
			app.tapRow(editions, "Lombardia");
			assertEquals(Arrays.asList("<Indietro", "Milano"), PanelsHelper.texts(editions));
			// Each "<Indietro" row goes up one level.
			app.tapRow(editions, "<Indietro");
			assertEquals(Arrays.asList("<Indietro", "Roma", "Lombardia"), PanelsHelper.texts(editions));
			app.tapRow(editions, "<Indietro");
			assertEquals(Arrays.asList("Il Quotidiano", "Edizioni Locali", "Weekend"), PanelsHelper.texts(editions));
			// AppHost.swallowed must hold nothing after the whole walk.
			assertEquals(Collections.emptyList(), AppHost.swallowed());
		} finally {
			app.stop();
		}
	}

	@Test
	public void aDateWithOnlyAMagazineListsTheMagazine() throws Exception {
		PanelsHelper app = new PanelsHelper();
		try {
			RCSMainActivity main = app.toMainScreen();
			for (RCSProductIssue issue : main.getRCSController().getProductIssues()) {
				// Each product issue keeps only its magazines, so the panel has nothing else to
				// list.
				issue.removeIf(p -> !RCSProduct.MAGAZINE.equals(p.getType()));
			}
			app.menu(R.id.menu_sfoglia);
			ListView editions = (ListView) main.findViewById(R.id.sfogliaEditionList);
			// A single row, with no local-editions group.
			assertTrue(app.host.runUntil(15000, () -> editions.getChildCount() == 1));
			assertEquals(Arrays.asList("Weekend"), PanelsHelper.texts(editions));
		} finally {
			app.stop();
		}
	}
}
