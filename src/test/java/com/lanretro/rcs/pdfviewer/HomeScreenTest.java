/*
 * Launches the whole app against a local StubServer and checks the home screen it opens, the links
 * its boxes and web slot follow, the start-up alerts and the version gate. Each test starts the
 * server from a data folder, launches main through AppHost and waits for home. setUp clears
 * statics a previous test leaves, and tearDown finishes every activity top down before stopping
 * the server. Alerts are found through ShadowDialog's record of shown dialogs by text in title or
 * message, so counts include dismissed ones. Version and login states are set by writing files and
 * preferences before launch.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.AppHost;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSHpFile;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The home screen, the start-up messages and the version gate, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * One day in milliseconds, 86 400 000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Built anew in setUp; each test sets its server before launch.
	 */
	private AppHost host;
	/**
	 * The main activity the launch returns, used to read its controller and to bring home back.
	 */
	private RCSMainActivity main;

	@Before
	public void setUp() {
		// the previous method's app: its process state lives in statics
		RCSApplication.setProductFile(null);
		// Cleared so the no-connection notice can show again in this test.
		RCSMainActivity.noConnMessageShown = false;
		AppHost.enableLogs();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Finishes from the top of the stack down; the step then lets the finishes run before the
		// server stops.
		for (int i = host.stack.size() - 1; i >= 0; i--) {
			host.stack.get(i).get().finish();
		}
		host.step();
		host.server.stop();
	}

	private RCSHomeActivity launchToHome(File data) throws Exception {
		host.server = com.lanretro.stubserver.StubServer.start(AppHost.PORT, data);
		main = host.launch();
		// Home may take up to 60 s of host time to come up after the splash and main.
		assertTrue(host.runUntil(60000, () -> host.front() instanceof RCSHomeActivity));
		// the home screen can come up before the first issue: a user taps once it is there
		host.runUntil(10000, () -> main.getRCSController().getCurrentIssue() != null);
		return (RCSHomeActivity) host.front();
	}

	private RCSHomeActivity launchToHome() throws Exception {
		return launchToHome(new File("stubs/server/data"));
	}

	private static View tagged(Activity a, int parent, String... tags) {
		// Each tag is searched inside the view the previous one found, so ("homeRightBarItem2",
		// "homeRightBarItemImage") is the image inside item 2 of the right bar.
		View v = a.findViewById(parent);
		for (String tag : tags) {
			v = v.findViewWithTag(tag);
		}
		return v;
	}

	private static boolean showsImage(View v) {
		// A loaded picture is a BitmapDrawable; any other drawable, or none, counts as not shown,
		// which is also how released images are seen.
		return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
	}

	private Activity tapAndWait(View v, Class<? extends Activity> screen) {
		v.performClick();
		// Waits up to 5 s for an activity of that class in front and returns it.
		assertTrue(host.runUntil(5000, () -> screen.isInstance(host.front())));
		return host.front();
	}

	private void back() {
		// Finishes the front activity and steps once so the one below comes back to the front.
		host.front().finish();
		host.step();
	}

	/** The latest shown alert whose title or message holds the text. */
	private static AlertDialog dialog(String text) {
		AlertDialog found = null;
		// Scans every dialog shown so far, in order, so the last match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && holds(d, text)) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	private static boolean holds(Dialog d, String text) {
		// Title and message are joined with " / ", so the text may be found in either.
		return (shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage()).contains(text);
	}

	private static long count(String text) {
		// Counts every matching alert ever shown, dismissed ones included, which is how once-only
		// messages are checked.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && holds(d, text)).count();
	}

	private AlertDialog waitDialog(String text) {
		// The latest match must exist and still be showing within 10 s.
		assertTrue(text, host.runUntil(10000, () -> dialog(text) != null && dialog(text).isShowing()));
		return dialog(text);
	}

	private static void goOffline() {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network the app sees itself offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String tab(Activity options) {
		// The "tabselect" extra picks the options tab, such as Abbonamento or Profilo.
		return options.getIntent().getStringExtra("tabselect");
	}

	private static long homes(AppHost host) {
		// Counts how many times a home screen has been shown during the test.
		return host.screensShown.stream().filter(n -> n.equals("RCSHomeActivity")).count();
	}

	/** A copy of the stand-in data whose settings offer the update, forced or not. */
	private static File dataWithUpdate(boolean forced) throws Exception {
		Path from = new File("stubs/server/data").toPath();
		// Works on a temp copy so the shared data folder stays as it is.
		Path to = Files.createTempDirectory("i7data");
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk lists each folder before what it holds, so every directory exists before
			// its files are copied.
			for (Path p : all.collect(Collectors.toList())) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q);
				}
			}
		}
		Path settings = to.resolve("config/settings.xml");
		// Both swaps match exact attribute text; text worded any other way is left as it was by
		// replace.
		String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
				.replace("id=\"updateDisponibile\" online=\"false\"", "id=\"updateDisponibile\" online=\"true\"")
				.replace("id=\"forzaUpdate\" value=\"false\"", "id=\"forzaUpdate\" value=\"" + forced + "\"");
		Files.write(settings, xml.getBytes(StandardCharsets.UTF_8));
		return to.toFile();
	}

	/** Installs the app as a version the global file doesn't list, first started the given time ago. */
	private static void unlistedVersionStartedAgo(long millis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The installed version is reported as "0.9", and a file of that name holds the
		// first-start time in epoch milliseconds, now minus the given span.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		Files.write(new File(app.getFilesDir(), "0.9").toPath(),
				String.valueOf(System.currentTimeMillis() - millis).getBytes(StandardCharsets.UTF_8));
	}

	private static void lastShown(String message, String date) {
		// Each message keeps its own preferences file; an old lastDisplayDate makes it due again.
		RuntimeEnvironment.getApplication().getSharedPreferences(message, 0).edit().putString("lastDisplayDate", date).commit();
	}

	@Test
	public void homeOpensByItselfWithItsBoxesRefreshesInPlaceAndBackClosesTheApp() throws Exception {
		RCSHomeActivity home = launchToHome();
		RCSHpFile hp = main.getHomeInterface().getRcsHpFile();
		// opened once the main screen is up
		assertEquals(Arrays.asList("CorriereMainActivity", "RCSSplashScreen", "CorriereMainActivity", "RCSHomeActivity"), host.screensShown);
		View preview = home.findViewById(R.id.homePreviewButton);
		View right2 = tagged(home, R.id.homeRightBar, "homeRightBarItem2", "homeRightBarItemImage");
		View gallery0 = tagged(home, R.id.homeButtonBar, "homeButtonItem0", "homeButtonItemImage");
		// Waits for the preview, the right bar's item 2 and gallery item 0 to hold loaded bitmaps.
		assertTrue(host.runUntil(10000, () -> showsImage(preview) && showsImage(right2) && showsImage(gallery0)));
		// With its image in place the item's progress indicator is hidden.
		assertEquals(View.INVISIBLE, tagged(home, R.id.homeRightBar, "homeRightBarItem2", "homeRightBarItemProgress").getVisibility());
		assertEquals("Venerdì 15 marzo 2024", ((TextView) home.findViewById(R.id.homeTitle)).getText().toString());
		// the preview is the main issue's first page; gallery pos 1 is the preferred local edition's issue
		assertTrue(hp.getBox(0).getURLImage().endsWith("/synd/QUOTIDIANO/20240315/p1.png"));
		// The gallery text for the preferred edition joins its name with the day.
		assertTrue(AppHost.texts(home).containsAll(Arrays.asList("Il Quotidiano", "Milano - Venerdì 15 marzo 2024", "Roma", "Dal sito")));
		for (String image : new String[] { hp.getBox(2).getLocalNameImage(), "p1.png", "gal0.png" }) {
			// Box 2's image and both named images are cached under hpimages in the files dir.
			assertTrue(image, new File(home.getFilesDir(), "hpimages/" + image).isFile());
		}
		// The web slot loads the local server's index page at start.
		assertEquals("http://localhost:8765/web/index.html", shadowOf((WebView) home.findViewById(R.id.homeButtonItemWeb)).getLastLoadedUrl());

		// two quick picks in main's archive reload the home file: it must be loaded once, the open home refreshed
		shadowOf(main).clickMenuItem(main.getResources().getIdentifier("menu_archivio", "id", main.getPackageName()));
		ListView archive = (ListView) main.findViewById(R.id.archiveListView);
		// Finds the archive position of the earlier issue by name, since its index depends on the
		// issue list.
		int pick = main.getRCSController().getIssues().indexOf(main.getRCSController().getIssues().stream()
				.filter(i -> i.getIssueName().equals("20240314")).findFirst().get());
		archive.performItemClick(null, pick, pick);
		archive.performItemClick(null, pick, pick);
		TextView title = (TextView) home.findViewById(R.id.homeTitle);
		assertTrue(host.runUntil(10000, () -> title.getText().toString().equals("Giovedì 14 marzo 2024")));
		// 1.5 s lets any second load finish before the field is read.
		host.run(1500);
		// canloadhpFile is private and read by reflection; it must be back at MAX_LOADED_ISSUE.
		Field loaded = RCSHpFile.class.getDeclaredField("canloadhpFile");
		loaded.setAccessible(true);
		assertEquals(RCSHpFile.MAX_LOADED_ISSUE, loaded.getInt(hp));
		// Box 0 now links to the earlier issue of the main product.
		assertEquals("corriere://sfoglia/20240314/QUOTIDIANO/", hp.getBox(0).getLink());
		// The open home was refreshed, not replaced: a single home shown and the same instance in
		// front.
		assertEquals(1, homes(host));
		assertSame(home, host.front());

		// back asks first; yes closes home and main, and home lets its images go
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitDialog("Sei sicuro di voler uscire dall'applicazione Edizione Digitale?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(5000, () -> host.stack.isEmpty()));
		// preview was captured earlier, so this reads the view of the finished home.
		assertFalse(showsImage(preview));
	}

	@Test
	public void tapsLoadTheLinkedIssueOrOpenTheirPage() throws Exception {
		RCSHomeActivity home = launchToHome();
		// only sfoglia links act
		home.tappedHomeButton("corriere://web/http://localhost:8765/web/info.html");
		home.tappedHomeButton("http://localhost:8765/web/index.html");
		assertFalse(home.isFinishing());

		// Right bar item 2 opens its page in RCSWebView without the FORGE_AGENT extra; item 1
		// below sets it to true.
		Activity web = tapAndWait(tagged(home, R.id.homeRightBar, "homeRightBarItem2", "homeRightBarItemImage"), RCSWebView.class);
		assertEquals("http://localhost:8765/web/info.html", web.getIntent().getStringExtra("openurl"));
		assertFalse(web.getIntent().hasExtra("FORGE_AGENT"));
		back();
		web = tapAndWait(tagged(home, R.id.homeRightBar, "homeRightBarItem1", "homeRightBarItemImage"), RCSWebView.class);
		assertEquals("http://localhost:8765/web/index.html", web.getIntent().getStringExtra("openurl"));
		assertTrue(web.getIntent().getBooleanExtra("FORGE_AGENT", false));
		back();

		// the web slot's links
		WebView slot = (WebView) home.findViewById(R.id.homeButtonItemWeb);
		WebViewClient client = shadowOf(slot).getWebViewClient();
		// A market link and a web-scheme link leave the app as ACTION_VIEW intents, the latter
		// with its scheme prefix stripped; one step lets them go out, and a set is compared so
		// order does not count.
		client.shouldOverrideUrlLoading(slot, "market://details?id=com.example");
		client.shouldOverrideUrlLoading(slot, "corriere://web/http://localhost:8765/web/faq.html");
		host.step();
		assertEquals(new HashSet<>(Arrays.asList(Intent.ACTION_VIEW + " market://details?id=com.example", Intent.ACTION_VIEW + " http://localhost:8765/web/faq.html")),
				host.externalIntents.stream().map(i -> i.getAction() + " " + i.getDataString()).collect(Collectors.toSet()));
		// Account links open options: the subscription link on the Abbonamento tab, account and
		// registration on Profilo.
		String[][] screens = { { "corriere://abbonamento", "Abbonamento" }, { "corriere://account", "Profilo" }, { "corriere://registrazione", "Profilo" } };
		for (String[] link : screens) {
			client.shouldOverrideUrlLoading(slot, link[0]);
			assertTrue(link[0], host.runUntil(5000, () -> host.front() instanceof RCSOptions));
			assertEquals(link[1], tab(host.front()));
			back();
		}
		client.shouldOverrideUrlLoading(slot, "http://localhost:8765/web/contact.html");
		// A plain http link stays in the slot and loads there.
		assertEquals("http://localhost:8765/web/contact.html", shadowOf(slot).getLastLoadedUrl());

		// gallery box 2: corriere://sfoglia/20240315/LOCALE_ROMA/1
		tagged(home, R.id.homeButtonBar, "homeButtonItem2", "homeButtonItemImage").performClick();
		// Main comes to the front with the Roma local edition of the same day as current issue.
		assertTrue(host.runUntil(10000, () -> host.front() == main && isCurrent("20240315", "LOCALE_ROMA")));

		// the web slot's sfoglia link, with a page, on a home opened again
		main.showHome();
		// showHome opens a fresh home, a different instance from the first.
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSHomeActivity && host.front() != home));
		RCSHomeActivity home2 = (RCSHomeActivity) host.front();
		WebView slot2 = (WebView) home2.findViewById(R.id.homeButtonItemWeb);
		// The new slot's client is set after the home appears, so it is waited for.
		assertTrue(host.runUntil(5000, () -> shadowOf(slot2).getWebViewClient() != null));
		shadowOf(slot2).getWebViewClient().shouldOverrideUrlLoading(slot2, "corriere://sfoglia/20240314/MAGAZINE_WEEKEND/2");
		assertTrue(host.runUntil(10000, () -> host.front() == main && isCurrent("20240314", "MAGAZINE_WEEKEND")));
		host.run(1000);
		// Page 2 in the link is gallery position 1, as positions count from 0.
		assertEquals(1, DocumentControllerMain.getDocumentGallery().getSelectedItemPosition());
	}

	@Test
	public void sfogliaLinksWithoutIssueOrProductKeepTheOpenIssue() throws Exception {
		RCSHomeActivity home = launchToHome();
		WebView slot = (WebView) home.findViewById(R.id.homeButtonItemWeb);
		assertTrue(host.runUntil(5000, () -> shadowOf(slot).getWebViewClient() != null));
		// A link with no issue, and ones with an issue but no product, must leave the main
		// product's issue of the day open.
		home.tappedHomeButton("corriere://sfoglia");
		shadowOf(slot).getWebViewClient().shouldOverrideUrlLoading(slot, "corriere://sfoglia/20240315/");
		home.tappedHomeButton("corriere://sfoglia/20240315/");
		host.run(1000);
		assertTrue(isCurrent("20240315", "QUOTIDIANO"));
	}

	@Test
	public void aPreferredEditionMissingFromTheIssuesKeepsTheMainScreenUp() throws Exception {
		// The preferred local edition is set, before launch, to one the issues don't have.
		RuntimeEnvironment.getApplication().getSharedPreferences(RCSApplication.PREFERED_LOCAL_EDITION, 0).edit()
				.putString(RCSApplication.LOCAL_EDITION_NAME, "LOCALE_NAPOLI").commit();
		host.server = com.lanretro.stubserver.StubServer.start(AppHost.PORT, new File("stubs/server/data"));
		main = host.launch();
		// Unlike launchToHome, this waits for main itself to be in front with an issue loaded.
		assertTrue(host.runUntil(60000, () -> host.front() == main && main.getRCSController().getCurrentIssue() != null));
		host.run(3000);
		assertSame(main, host.front());
		assertFalse(main.isFinishing());
		// Only swallowed NullPointerExceptions fail the test; other swallowed errors are let
		// through.
		assertEquals(Collections.emptyList(), AppHost.swallowed().stream().filter(s -> s.contains("NullPointerException")).collect(Collectors.toList()));
	}

	private boolean isCurrent(String issue, String product) {
		Issue current = main.getRCSController().getCurrentIssue();
		// False until an issue is current.
		return current != null && current.getIssueName().equals(issue) && current.getProduct().getName().equals(product);
	}

	@Test
	public void guestTopButtonsDailyAttivaPopupAndOfflineNoticeOnce() throws Exception {
		RCSHomeActivity home = launchToHome();
		// A guest sees the daily popup on the first home.
		assertEquals(View.VISIBLE, home.findViewById(R.id.popuphomeContainer).getVisibility());
		Activity web = tapAndWait(home.findViewById(R.id.homeTopBarWWW), RCSWebView.class);
		assertEquals(home.getString(R.string.webLink), web.getIntent().getStringExtra("openurl"));
		back();
		// For a guest the settings button opens options on the Abbonamento tab.
		assertEquals("Abbonamento", tab(tapAndWait(home.findViewById(R.id.homeTopBarSettings), RCSOptions.class)));
		back();
		assertEquals("Abbonamento", tab(tapAndWait(home.findViewById(R.id.popupButtonAttiva), RCSOptions.class)));
		// Attiva hides the popup as it opens options.
		assertEquals(View.GONE, home.findViewById(R.id.popuphomeContainer).getVisibility());
		back();
		home.findViewById(R.id.homePreviewButton).performClick();
		assertTrue(host.runUntil(5000, () -> host.front() == main));

		// offline, home again: the notice once, no daily popup a second time, boxes get the no-network alert
		goOffline();
		String notice = "Connettività assente";
		// The loop opens home for the second and third time; checking the count on both proves the
		// notice is not shown again.
		for (int n = 2; n <= 3; n++) {
			main.showHome();
			assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSHomeActivity && !host.front().isFinishing()));
			RCSHomeActivity again = (RCSHomeActivity) host.front();
			host.run(500);
			assertEquals(1, count(notice));
			assertEquals(View.GONE, again.findViewById(R.id.popuphomeContainer).getVisibility());
			// Offline the button bar is kept invisible.
			assertEquals(View.INVISIBLE, again.findViewById(R.id.homeButtonBar).getVisibility());
			if (n == 2) {
				dialog(notice).dismiss();
				// On the second showing, right bar item 3 is tapped and must bring up the
				// no-network alert.
				tagged(again, R.id.homeRightBar, "homeRightBarItem3", "homeRightBarItemImage").performClick();
				// getNoNetworkMessage gives the text, so the alert is matched by the app's own
				// wording.
				waitDialog(DocumentControllerMain.getAppMessage().getNoNetworkMessage(again)).dismiss();
			}
			again.findViewById(R.id.homePreviewButton).performClick();
			assertTrue(host.runUntil(5000, () -> host.front() == main));
		}
	}

	@Test
	public void subscriberOfAnUnlistedVersionInItsGraceDaysIsOfferedTheUpdateOnceADay() throws Exception {
		// Installed one day ago, inside the grace days this test relies on.
		unlistedVersionStartedAgo(DAY);
		Application app = RuntimeEnvironment.getApplication();
		// A saved UserID.xml makes the launch run as a subscriber.
		Files.write(new File(app.getFilesDir(), "UserID.xml").toPath(), ("<root><username>mario.rossi@example.com</username><password>attivo2099</password>"
				+ "<runaid>R1001</runaid><name>Mario</name><surname>Rossi</surname><token>T1001</token></root>").getBytes(StandardCharsets.UTF_8));
		host.server = com.lanretro.stubserver.StubServer.start(AppHost.PORT, dataWithUpdate(false));
		main = host.launch();
		// This update is not forced, so it keeps its "Non ora" button.
		AlertDialog update = waitDialog("Aggiornamento disponibile");
		assertEquals("Non ora", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Accepting sends the update page out as an external intent.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals("http://localhost:8765/web/index.html", host.externalIntents.get(0).getDataString());
		// once a day
		RCSStartMessage.init();
		RCSStartMessage.displayStartMessages();
		assertEquals(1, count("Aggiornamento disponibile"));
		lastShown("updateDisponibile", "2000-01-01");
		RCSStartMessage.init();
		RCSStartMessage.displayStartMessages();
		assertEquals(2, count("Aggiornamento disponibile"));

		assertTrue(host.runUntil(60000, () -> host.front() instanceof RCSHomeActivity));
		RCSHomeActivity home = (RCSHomeActivity) host.front();
		// A subscriber gets no daily popup and settings open on Profilo; neither the registration
		// alert nor the old-version message appears.
		assertEquals(View.GONE, home.findViewById(R.id.popuphomeContainer).getVisibility());
		assertEquals("Profilo", tab(tapAndWait(home.findViewById(R.id.homeTopBarSettings), RCSOptions.class)));
		assertEquals(0, count("Il quotidiano digitale"));
		assertEquals(0, count(home.getString(R.string.oldVersionMSG)));
	}

	@Test
	public void guestOfAnUnlistedVersionPastItsGraceDaysIsEndedAndForcedUpdateHasNoSkip() throws Exception {
		// Installed three days ago, past the grace days, with the update forced.
		unlistedVersionStartedAgo(3 * DAY);
		host.server = com.lanretro.stubserver.StubServer.start(AppHost.PORT, dataWithUpdate(true));
		main = host.launch();
		AlertDialog update = waitDialog("Aggiornamento disponibile");
		// A forced update hides its skip button.
		assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// the registration popup: at start, then once a day on its days
		waitDialog("Il quotidiano digitale");
		// Just shown at start, the registration popup is not due again.
		assertFalse(RCSStartMessage.showRegistrationPopup());
		lastShown("subscription-splashscreen", "2000-01-01");
		java.util.HashMap<String, String> popup = main.getMobilePayClient().getSettings().get("subscription-splashscreen");
		String today = new java.text.SimpleDateFormat("dd", java.util.Locale.ENGLISH).format(new java.util.Date());
		// today is the two-digit day of month; the list that must exclude it switches to "02,03"
		// on the 1st.
		popup.put("dayOfMonth", today.equals("01") ? "02,03" : "01");
		assertFalse(RCSStartMessage.showRegistrationPopup());
		popup.put("dayOfMonth", "01," + today);
		// With today in the list and an old last-shown date, the popup is due.
		assertTrue(RCSStartMessage.showRegistrationPopup());

		// The old-version message ends the app: its positive button finishes every activity, and
		// no home is ever shown.
		AlertDialog old = waitDialog(main.getString(R.string.oldVersionMSG));
		old.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(10000, () -> host.stack.isEmpty()));
		assertEquals(0, homes(host));
	}
}
