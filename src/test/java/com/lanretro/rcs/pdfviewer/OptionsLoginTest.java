/*
 * Robolectric tests of the options screen's sections and of the login state. They use the host,
 * main activity and helpers of OptionsTestBase. The tests cover tabs on a large screen, the menu
 * that replaces the tabs on a small one, and the login form's error, expired and valid answers.
 * They also cover logging in again from a stored login, both through the server and offline from
 * the stored status file. When a stored login is used, it is written before startup so the app
 * reads it at launch.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OptionsLoginTest extends OptionsTestBase {

	@Test
	public void optionsOpenOnTheTabAsked() throws Exception {
		storeLogin("Mario", "Rossi");
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_abbonamento);
		ActionBar bar = options.getActionBar();
		// Opened from menu_abbonamento, the screen has two tabs with Abbonamento selected.
		assertEquals(2, bar.getTabCount());
		assertEquals("Abbonamento", bar.getSelectedTab().getText());
		assertEquals("Profilo", bar.getTabAt(1).getText());
		assertTrue(pageShown(options).startsWith("http://localhost:8765/web/catalog.html?"));

		// Switching to Profilo replaces the catalog WebView with the profile, which shows the
		// stored "Mario", "Rossi" as "ROSSI MARIO".
		bar.getTabAt(1).select();
		host.run(300);
		assertNull(webView(options));
		assertTrue(shows("ROSSI MARIO"));

		shadowOf(options).clickMenuItem(android.R.id.home);
		assertTrue(host.runUntil(5000, () -> host.front() == main));
		// menu_personalizza opens a single-tab options screen.
		options = openFromMenu(R.id.menu_personalizza);
		assertEquals(1, options.getActionBar().getTabCount());
		assertEquals("Personalizza", options.getActionBar().getSelectedTab().getText());
	}

	@Test
	@Config(qualifiers = "small")
	public void onAPhoneTheOptionsMenuSwitchesSection() throws Exception {
		storeLogin("Mario", "Rossi");
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_abbonamento);
		assertEquals(0, options.getActionBar().getTabCount());
		assertTrue(pageShown(options).startsWith("http://localhost:8765/web/catalog.html?"));
		// no tabs: the menu_options items, in the bar the full-screen page hides
		View bar = options.getWindow().getDecorView().findViewById(options.getResources().getIdentifier("action_bar", "id", "android"));
		ArrayList<View> found = new ArrayList<>();
		bar.findViewsWithText(found, "Abbonamento", View.FIND_VIEWS_WITH_TEXT);
		bar.findViewsWithText(found, "Profilo", View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view per label must be found.
		assertEquals(2, found.size());

		// Index 1 is the Profilo item, because that label was searched second.
		found.get(1).performClick();
		host.run(300);
		assertNull(webView(options));
		assertTrue(shows("ROSSI MARIO"));
		// off the page, the bar and its menu are on screen
		assertTrue(found.get(0).isShown() && found.get(1).isShown());
	}

	@Test
	public void loginFromTheProfileForm() throws Exception {
		startToMain();
		RCSOptions options = openFromMenu(R.id.menu_profilo);
		login("", "");
		// Empty fields are rejected with the alert shown as "title / message".
		assertEquals("Dati mancanti / Inserisci email e password.", waitAlert());

		login(MARIO, "sbagliata");
		assertEquals("Accesso non riuscito / Email o password non corretti. Riprova.", waitAlert());
		// A failed login clears the user field and writes no UserID.xml.
		assertEquals("", ((EditText) options.findViewById(R.id.loginCredentialTextUser)).getText().toString());
		assertFalse(file("UserID.xml").exists());

		// the expired user, with the keyboard's action
		((EditText) options.findViewById(R.id.loginCredentialTextUser)).setText("anna.bianchi@example.com");
		EditText password = (EditText) options.findViewById(R.id.loginCredentialTextPassword);
		password.setText("scaduto2020");
		// The keyboard's GO action submits the form just like the login button.
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(host.runUntil(10000, () -> shows("Non attivo")));
		assertTrue(shows("BIANCHI ANNA"));
		// An expired subscription draws the header line in red; an active one draws it in green.
		assertEquals(R.drawable.linea_red,
				shadowOf(options.findViewById(R.id.logoutLineHeader).getBackground()).getCreatedFromResId());
		// The expired user stays on the options screen, and the gallery stays locked.
		assertTrue(host.front() == options && !galleryEnabled());

		options.findViewById(R.id.logoutLogout).performClick();
		login(MARIO, "attivo2099");
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		assertTrue(galleryEnabled());
		// A valid login goes back to main, unlocks the gallery and stores the server's user id.
		assertTrue(read("UserID.xml").contains("<runaid>R1001</runaid>"));
	}

	@Test
	public void theStoredLoginLogsInAgainAtTheNextStart() throws Exception {
		// The names are stored empty so that the name read later can only have come from the
		// server.
		storeLogin("", "");
		startToHome();
		assertTrue(host.runUntil(20000, () -> client().isSubscriptionValid() && galleryEnabled()));
		// the server's answer, not the stored file, gave the name
		assertEquals("Mario", client().getLoginItem().getName());
		assertNull(alert());
	}

	@Test
	public void offlineTheStoredStatusDecides() throws Exception {
		// The stub's config files are copied in so startup does not need the network for them.
		for (String name : new String[] { "config.xml", "settings.xml", "adv.xml" }) {
			Files.copy(new File("stubs/server/data/config", name).toPath(), file(name).toPath());
		}
		storeLogin("Mario", "Rossi");
		// A stored expiration date far in the future should make the stored status count as valid.
		Files.write(file("status.xml").toPath(),
				"<root><expirationDate>2099-12-31 23:59:59</expirationDate></root>".getBytes("UTF-8"));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app must decide from status.xml alone.
		shadowOf(network).setActiveNetworkInfo(null);
		main = host.launch();
		assertTrue(host.runUntil(30000, () -> client().isSubscriptionValid() && galleryEnabled()));
	}
}
