/*
 * Checks the preferred local edition chosen with the stars in the options' Personalizza tab. Each
 * test reaches the main screen through PanelsHelper, signs in, and opens the tab from the menu. A
 * star writes the preferred edition, which is read back through RCSApplication, and a row tap
 * loads that edition into the main screen. The first test also shows that, before signing in, the
 * menu lands on the Abbonamento tab, and that a restart reports the edition in a trace request.
 * The second test shows that only one edition stays starred across the two lists.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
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

/** Choosing the preferred local edition in the options' Personalizza tab, behind the billing gate. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizzaTest {
	private PanelsHelper app;

	/**
	 * Both position and level are set to -1 before PanelsHelper starts the server, so no star left
	 * by an earlier test shows at launch.
	 */
	@Before
	public void setUp() throws Exception {
		// the star's place is kept in statics for the process; each test is a new install
		RCSApplication.setPreferedItemPosition(-1);
		RCSApplication.setPreferedItemLevel(-1);
		app = new PanelsHelper();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private Activity openPersonalizza() {
		app.menu(R.id.menu_personalizza);
		// Waits until the options screen is in front with its edition list shown, so callers get
		// the tab already drawn.
		assertTrue(app.host.runUntil(10000, () -> app.host.front() instanceof RCSOptions
				&& app.host.front().findViewById(R.id.personalizzaList).isShown()));
		return app.host.front();
	}

	private String stored() {
		return RCSApplication.getPreferedLocalEditionName(app.main);
	}

	private static boolean starred(ListView list, String title) {
		ImageView star = (ImageView) PanelsHelper.row(list, title).findViewById(R.id.listItemStar);
		// The star's bitmap is compared by the resource it was created from: only star_selected
		// counts as starred.
		return shadowOf(((BitmapDrawable) star.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.star_selected;
	}

	@Test
	public void behindTheGateAStarSetsThePreferredEditionTracedAtTheNextStartAndARowLoadsIt() {
		RCSMainActivity main = app.toMainScreen();
		app.menu(R.id.menu_personalizza);
		assertTrue(app.host.runUntil(5000, () -> app.host.front() instanceof RCSOptions));
		// Before signing in, the Personalizza item opens the options on the Abbonamento tab
		// instead.
		assertEquals("Abbonamento", app.host.front().getActionBar().getSelectedTab().getTag());
		shadowOf(app.host.front()).clickMenuItem(android.R.id.home);
		assertTrue(app.host.runUntil(5000, () -> app.host.front() == main));

		app.login("mario.rossi@example.com", "attivo2099");
		Activity options = openPersonalizza();
		assertEquals("Personalizza", options.getActionBar().getSelectedTab().getTag());
		ListView list = (ListView) options.findViewById(R.id.personalizzaList);
		assertEquals(Arrays.asList("Roma", "Lombardia"), PanelsHelper.texts(list));
		// Before any star, home's box 1 links to the Milan edition.
		assertTrue(RCSHpFile.getRCShpFileInstance().getGalleryBox(1).getLink().contains("/CORRIEREFC_MILANO_WEB/"));

		app.tapStar(list, "Roma");
		assertEquals("LOCALE_ROMA", stored());
		assertTrue(starred(list, "Roma"));
		// home's pre-issue follows the preferred edition
		assertTrue(app.host.runUntil(15000, () -> RCSHpFile.getRCShpFileInstance().getGalleryBox(1).getLink()
				.contains("/LOCALE_ROMA/")));

		// A row tap, unlike a star, returns to main and loads that edition as its product.
		app.tapRow(list, "Roma");
		assertTrue(app.host.runUntil(15000, () -> app.host.front() == main && "LOCALE_ROMA".equals(app.product())));
		assertEquals(Collections.emptyList(), AppHost.swallowed());

		main.finish();
		app.host.run(500);
		app.host.launch();
		// The new start must send, within 60 seconds, a trace request that carries the stored
		// edition and the app id.
		assertTrue(app.host.runUntil(60000, () -> app.host.server.getRecorded().stream()
				.anyMatch(r -> r.startsWith("/rest/trace ") && r.contains("ed=LOCALE_ROMA") && r.contains("appid=APP-LOCAL-1"))));
	}

	@Test
	public void thePreferredEditionIsOneAcrossBothListsClearedByItsOwnStarAndKept() {
		RCSMainActivity main = app.toMainScreen();
		app.login("mario.rossi@example.com", "attivo2099");
		Activity options = openPersonalizza();
		ListView first = (ListView) options.findViewById(R.id.personalizzaList);
		ListView second = (ListView) options.findViewById(R.id.personalizzaListSecond);
		app.tapStar(first, "Roma");
		// A second tap on the same star clears the choice and leaves no stored edition.
		app.tapStar(first, "Roma");
		assertNull(stored());
		assertFalse(starred(first, "Roma"));

		app.tapRow(first, "Lombardia");
		// Tapping Lombardia fills the second list with a back entry first, then its cities.
		assertEquals(Arrays.asList("<Indietro", "Milano"), PanelsHelper.texts(second));
		app.tapStar(second, "Milano");
		assertEquals("CORRIEREFC_MILANO_WEB", stored());
		// Starring Roma after Milano moves the single choice, so Milano's star in the other list
		// goes off.
		app.tapStar(first, "Roma");
		assertEquals("LOCALE_ROMA", stored());
		assertTrue(starred(first, "Roma"));
		assertFalse(starred(second, "Milano"));

		// kept when the tab is opened again
		shadowOf(options).clickMenuItem(android.R.id.home);
		assertTrue(app.host.runUntil(5000, () -> app.host.front() == main));
		options = openPersonalizza();
		assertTrue(starred((ListView) options.findViewById(R.id.personalizzaList), "Roma"));
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}
}
