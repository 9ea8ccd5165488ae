/*
 * Robolectric tests of the commands that web pages send through JavaScript alerts in the options
 * screen. A page command passes through pageAlert, which reports whether the app took it. Only
 * pages on the configured hosts are obeyed. The commands tested open the gallery page, close the
 * WebView, log in, buy, and trigger a new subscription check when the options close.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.lanretro.document.DocumentControllerMain;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class OptionsPagesTest extends OptionsTestBase {

	/**
	 * URL-encodes the fields, so "a=b&c=d" becomes "a%3Db%26c%3Dd". It then Base64-encodes the
	 * UTF-8 bytes on one line, because NO_WRAP adds no line breaks, and adds the "login!string="
	 * prefix.
	 */
	static String loginCommand(String fields) throws Exception {
		return "login!string=" + Base64.encodeToString(URLEncoder.encode(fields, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP);
	}

	@Test
	public void theCatalogPageAndItsCommands() throws Exception {
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_abbonamento);
		// With no login, token and userid are empty in the catalog URL.
		assertEquals("http://localhost:8765/web/catalog.html?token=&userid=&appid=APP-LOCAL-1", pageShown(options));

		// "chiudiWebView" closes the page, and the registration form is shown instead.
		assertTrue(pageAlert("http://localhost:8765/web/subscribe.html", "chiudiWebView"));
		assertNull(webView(options));
		assertTrue(shows("Registrati"));

		options.getActionBar().getTabAt(0).select();
		host.run(300);
		// A login command with all three fields logs in and returns to main with the gallery
		// unlocked.
		assertTrue(pageAlert("http://localhost:8765/web/subscribe.html",
				loginCommand("username=" + MARIO + "&password=attivo2099&token=web")));
		assertTrue(host.runUntil(10000, () -> host.front() == main && galleryEnabled()));

		options = openFromMenu(R.id.menu_abbonamento);
		// After login, the catalog URL carries the server's token and user id.
		assertTrue(pageShown(options), pageShown(options).contains("token=T1001&userid=R1001"));
		assertTrue(pageAlert("http://localhost:8765/web/catalog.html", "sfoglia/20240315/QUOTIDIANO/3"));
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		// Page 3 in the command selects gallery position 2.
		assertEquals(2, DocumentControllerMain.getDocumentGallery().getSelectedItemPosition());
	}

	@Test
	public void closingTheOptionsChecksTheSubscriptionAgain() throws Exception {
		storeLogin("Mario", "Rossi");
		startToMain();
		assertTrue(host.runUntil(20000, () -> file("status.xml").exists()));
		// Way 0 closes the screen through a page command, way 1 through back and way 2 through the
		// home button.
		for (int way = 0; way < 3; way++) {
			RCSOptions options = openFromMenu(way == 0 ? R.id.menu_abbonamento : R.id.menu_profilo);
			// status.xml is deleted first, so its return can only come from the check that closing
			// triggers.
			assertTrue(file("status.xml").delete());
			if (way == 0) {
				pageAlert("http://localhost:8765/web/catalog.html", "Accedi al quotidiano");
			} else if (way == 1) {
				back();
			} else {
				shadowOf(options).clickMenuItem(android.R.id.home);
			}
			// the check's answer is stored again
			assertTrue(host.runUntil(10000, () -> host.front() == main && file("status.xml").exists()));
		}
	}

	@Test
	public void pageCommandsAreTakenOnlyFromTheConfiguredHosts() throws Exception {
		startToMain();
		openFromMenu(R.id.menu_abbonamento);
		String buy = "buy:abbonamento.mensile";
		// Any path or port on localhost is accepted, and the scheme and host match regardless of
		// case.
		assertTrue(pageAlert("http://localhost:8765/web/catalog.html", buy));
		assertTrue(pageAlert("HTTP://LocalHost/altro/pagina.html", buy));
		assertFalse(pageAlert("http://example.com/web/catalog.html", buy));
		// A host that only starts with "localhost" is refused, as are about:blank and a null URL.
		assertFalse(pageAlert("http://localhost.example.com/web/catalog.html", buy));
		assertFalse(pageAlert("about:blank", buy));
		assertFalse(pageAlert(null, buy));
		// A complete login command is also refused from a host that is not configured.
		assertFalse(pageAlert("http://example.com/web/subscribe.html",
				loginCommand("username=" + MARIO + "&password=attivo2099&token=web")));
		// a login command lacking one of its three fields is taken but logs no one in
		assertTrue(pageAlert("http://localhost:8765/web/subscribe.html", loginCommand("username=" + MARIO + "&password=attivo2099")));
		// Waits 3 s so any login the command could cause has time to finish.
		host.run(3000);
		assertNull(client().getLoginItem());
		assertNotNull(webView((RCSOptions) host.front()));
	}
}
