/*
 * Robolectric tests of the profile section of the options screen. The tests cover the user's
 * status and the pages behind its buttons. They check that logout clears the stored file, the
 * client's login and the login cookie, while the gallery stays unlocked until the screen closes
 * and the next check runs. They also check that a login answered with code 532 shows the server's
 * message.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;

import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsProfileTest extends OptionsTestBase {

	@Test
	public void theProfileShowsTheUserAndOpensItsPages() throws Exception {
		storeLogin("Mario", "Rossi");
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_profilo);
		// An active subscription shows "Attivo" with a green header line.
		assertTrue(shows("ROSSI MARIO") && shows("Attivo"));
		assertEquals(R.drawable.linea_green,
				shadowOf(options.findViewById(R.id.logoutLineHeader).getBackground()).getCreatedFromResId());
		// Buttons and pages are paired by index; logoutMoreInfo and buttonInfo both open
		// info.html.
		int[] buttons = { R.id.logoutMoreInfo, R.id.buttonFaq, R.id.buttonInfo, R.id.buttonMail };
		String[] pages = { "info.html?", "faq.html", "info.html?", "contact.html" };
		for (int i = 0; i < buttons.length; i++) {
			options.findViewById(buttons[i]).performClick();
			host.run(300);
			assertTrue(pageShown(options), pageShown(options).startsWith("http://localhost:8765/web/" + pages[i]));
			// Back closes only the page and leaves the profile on screen.
			back();
			assertNull(webView(options));
			assertTrue(shows("ROSSI MARIO"));
		}
		// After the loop, no page is open and the options screen is still in front.
		assertTrue(pageShown(options) == null && host.front() == options);
	}

	@Test
	public void logoutClearsTheLoginAndTheNextCheckLocks() throws Exception {
		storeLogin("Mario", "Rossi");
		startToHome();
		assertTrue(host.runUntil(20000, () -> galleryEnabled()));
		String loginUrl = "http://localhost:8765/rest/login";
		// A login cookie is planted so the test can check that logout removes it.
		CookieManager.getInstance().setCookie(loginUrl, "logintoken=abc; Expires=Fri, 31 Dec 2099 23:59:59 GMT");
		// the home screen's settings button
		host.front().findViewById(R.id.homeTopBarSettings).performClick();
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions));
		RCSOptions options = (RCSOptions) host.front();
		options.findViewById(R.id.logoutLogout).performClick();
		assertEquals(View.VISIBLE, options.findViewById(R.id.loginScrollViewContainer).getVisibility());
		assertFalse(file("UserID.xml").exists());
		assertNull(client().getLoginItem());
		String cookies = CookieManager.getInstance().getCookie(loginUrl);
		assertTrue(cookies, cookies == null || !cookies.contains("logintoken"));
		// The gallery stays unlocked while the options screen is open.
		assertTrue(galleryEnabled());

		back();
		// Leaving the options runs the subscription check, which now locks the gallery.
		assertTrue(host.runUntil(10000, () -> !(host.front() instanceof RCSOptions) && !galleryEnabled()));
	}

	@Test
	public void anAnswer532ShowsTheServersMessageAndLogsOut() throws Exception {
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_profilo);
		// The test expects the server to answer these credentials with code 532.
		login("luca.verdi@example.com", "dispositivi532");
		// The alert shows the server's own message for code 532.
		assertEquals("Attenzione / Hai raggiunto il numero massimo di dispositivi per questo abbonamento.", waitAlert());
		assertEquals(View.VISIBLE, options.findViewById(R.id.loginScrollViewContainer).getVisibility());
		assertFalse(file("UserID.xml").exists());
		assertNull(client().getLoginItem());
		// The app is left logged out: the form is visible, there is no stored file or login item,
		// and the gallery is locked.
		assertFalse(galleryEnabled());
	}
}
