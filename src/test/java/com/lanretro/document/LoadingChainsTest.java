/*
 * Drives the whole app through AppHost against the stub server or a seeded file cache, and checks
 * what reaches the screen and what is stored under the files directory. Each test gets a new host,
 * which empties the connection statics, and tearDown ends every screen left open. Helpers read the
 * latest dialog, every dialog shown so far, and the gallery's current issue. Most waits go through
 * runUntil and the seen summary. The last tests call NetworkUtilities.needToLoad, RCSProductFile
 * and RCSGlobalFile directly on hand-written XML.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.rcs.pdfviewer.RCSApplication;
import com.lanretro.rcs.pdfviewer.RCSHomeActivity;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.pdfviewer.subscription.MobileInfoDevice;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

/** The configuration chain, the content chain and the offline path against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoadingChainsTest {
	/**
	 * Relative, so it resolves against the working directory the tests run in; the server serves
	 * the same folder.
	 */
	private static final Path DATA = Paths.get("stubs/server/data");
	/**
	 * The edition folder under the files directory, with a trailing slash so page names can be
	 * appended.
	 */
	private static final String EDITION = "lanretroDocument/QUOTIDIANO/20240315/";
	private AppHost host;

	@Before
	public void setUp() {
		AppHost.enableLogs();
		// Made before any launch so the emptied connection managers are rebuilt by this test's
		// app.
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Screens are closed before the server stops.
		closeApp(host);
		if (host.server != null) {
			host.server.stop();
		}
	}

	/** Ends every screen without resuming the ones below, so that none looks open to the next test. */
	public static void closeApp(AppHost host) {
		// Walks from the top down; the stack is not changed inside the loop, so the top check
		// below holds only on the first pass.
		for (int i = host.stack.size() - 1; i >= 0; i--) {
			host.stack.get(i).get().finish();
			// Only the top screen is resumed, so only it is paused before stop and destroy;
			// already destroyed screens are skipped.
			if (i == host.stack.size() - 1 && !host.stack.get(i).get().isDestroyed()) {
				host.stack.get(i).pause();
			}
			if (!host.stack.get(i).get().isDestroyed()) {
				host.stack.get(i).stop().destroy();
			}
		}
		// Cleared so a later step does not try to tear these screens down again.
		host.stack.clear();
	}

	/** Signs in as a reader does: Accedi on the registration popup, then the profile form. */
	public static void signIn(AppHost host, String email, String password) {
		// The popup may take up to 40 seconds, since the configuration and content chains run
		// first.
		assertTrue(host.runUntil(40000, () -> button(AlertDialog.BUTTON_NEUTRAL, "Accedi") != null));
		button(AlertDialog.BUTTON_NEUTRAL, "Accedi").performClick();
		// Waiting for the user field to be shown, not just for the screen, ensures the login form
		// is the visible part of RCSOptions.
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions
				&& host.front().findViewById(R.id.loginCredentialTextUser).isShown()));
		Activity options = host.front();
		((EditText) options.findViewById(R.id.loginCredentialTextUser)).setText(email);
		((EditText) options.findViewById(R.id.loginCredentialTextPassword)).setText(password);
		// Only submits; each caller waits for the result itself.
		options.findViewById(R.id.loginAccedi).performClick();
	}

	/**
	 * Looks only at the latest dialog. Returns null unless it is a showing AlertDialog whose
	 * button has exactly this label, so the method can sit inside a runUntil condition.
	 */
	private static android.widget.Button button(int which, String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing()) {
			android.widget.Button b = ((AlertDialog) d).getButton(which);
			return b != null && label.contentEquals(b.getText()) ? b : null;
		}
		return null;
	}

	/**
	 * Covers every dialog shown since the test began, dismissed ones included, each as "title /
	 * message".
	 */
	private static List<String> alertsShown() {
		List<String> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				out.add(shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
			}
		}
		return out;
	}

	/** What a failed wait saw, as the assertion message. */
	private String seen() {
		// Screens visited, front texts, alerts and the gallery issue, so a timed-out wait explains
		// itself.
		return host.screensShown + " " + AppHost.texts(host.front()) + " " + alertsShown() + " " + galleryIssue();
	}

	private static File files(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/**
	 * Needs all nine files: pages 1 to 3, each as pdf, xml and jpg. The first missing one returns
	 * false.
	 */
	private static boolean pagesStored() {
		for (int p = 1; p <= 3; p++) {
			for (String kind : new String[] { ".pdf", ".xml", ".jpg" }) {
				if (!files(EDITION + "p" + p + kind).isFile()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Null until the gallery and its index exist, so it can be polled before content has loaded.
	 */
	private static Issue galleryIssue() {
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		return gallery == null || gallery.getIndex() == null ? null : gallery.getIndex().getCurrentIssue();
	}

	private static void assertNewestIssueInGallery() {
		// Called only after a wait that saw a non-null issue.
		Issue issue = galleryIssue();
		assertEquals("20240315", issue.getIssueName());
		assertEquals("QUOTIDIANO", issue.getProduct().getName());
		assertEquals(3, issue.getNumberOfPage());
	}

	private static void copy(String from, String to) throws Exception {
		// Files.copy without options throws if the target exists, so each test copies into a clean
		// store.
		files(to).getParentFile().mkdirs();
		Files.copy(DATA.resolve(from), files(to).toPath());
	}

	@Test
	public void configurationChainLoadsConfigThenSettingsAndAdvSettings() throws Exception {
		// Unlike the offline tests, this one starts the server before launching.
		host.server = AppHost.startServer();
		host.launch();
		MobilePayClient client = MobilePayClient.getMobilePayClient();
		// Settings and ADV are fetched after config, so waiting for both covers the whole chain.
		assertTrue(host.runUntil(30000, () -> client.getSettings() != null && client.getADV() != null));
		assertEquals("APP-LOCAL-1", MobileInfoDevice.ApplicationID);
		assertEquals("localhost:8765", MobileInfoDevice.NielsenDomain);
		assertEquals("http://localhost:8765/config/settings.xml", client.getSettingsItem().getUrl());
		assertEquals("http://localhost:8765/rest/check", client.getSettings().get("checkSubscription").get("path"));
		assertEquals("Servizio non raggiungibile", client.getSettings().get("alert_net_remoteaccess_error_title").get("value"));
		assertEquals("3", client.getADV().get("azione").get("number"));
		assertTrue(client.getADV().get("logo").get("path").startsWith("http://localhost:8765/adv/logo.txt"));
		// The stored copies must match the served files byte for byte.
		for (String f : new String[] { "config.xml", "settings.xml", "adv.xml" }) {
			assertTrue(f, Arrays.equals(Files.readAllBytes(DATA.resolve("config/" + f)), Files.readAllBytes(files(f).toPath())));
		}
	}

	@Test
	public void contentChainOpensNewestIssueAndDownloadsItsPages() throws Exception {
		host.server = AppHost.startServer();
		host.launch();
		signIn(host, "mario.rossi@example.com", "attivo2099");
		// Home alone is not enough; the issue must be in the gallery and its pages on disk.
		boolean loaded = host.runUntil(40000, () -> host.front() instanceof RCSHomeActivity && galleryIssue() != null
				&& pagesStored());
		assertTrue(seen(), loaded);
		assertTrue(MobilePayClient.getMobilePayClient().isSubscriptionValid());
		Vector<RCSProductIssue> issues = RCSGlobalFile.getRCSGlobalFileInstance().getProductIssues();
		// Newest issue first.
		assertEquals(Arrays.asList("20240315", "20240314"), Arrays.asList(issues.get(0).getName(), issues.get(1).getName()));
		assertEquals(5, issues.get(0).size());
		assertTrue(RCSArrangementFile.getRCSArrangementFileInstance().getArrangementProducts().containsKey("QUOTIDIANO"));
		RCSProductFile productFile = RCSApplication.getProductFile();
		assertNotNull(productFile.getHpFile().getBox(0));
		assertTrue(AppHost.texts(host.front()).contains("Il Quotidiano"));
		// The adv index loads on its own after home, hence a separate wait.
		assertTrue(host.runUntil(10000, () -> productFile.getAdvFile().getAdv("LOCALE_ROMA") != null));
		assertTrue(files("lanretroDocument/advIndex.xml").isFile());
		assertNewestIssueInGallery();
		assertTrue(Arrays.equals(Files.readAllBytes(DATA.resolve("synd/QUOTIDIANO/20240315/p1.xml")),
				Files.readAllBytes(files(EDITION + "p1.xml").toPath())));
	}

	/**
	 * No server is started; the cache is seeded first, then the launch fails online and falls back
	 * to it.
	 */
	@Test
	public void serverStoppedUsesTheCachedFilesAfterTheRetryNotice() throws Exception {
		// Configuration files live at the root of the files directory, content files under
		// lanretroDocument.
		for (String f : new String[] { "config.xml", "settings.xml", "adv.xml" }) {
			copy("config/" + f, f);
		}
		for (String f : new String[] { "product.xml", "global.xml", "arrangement.xml", "hp.xml", "and-adv.zip",
				"CORRIEREFC_MILANO_WEB/20240315/issue.xml" }) {
			copy("synd/" + f, "lanretroDocument/" + f);
		}
		try (Stream<Path> edition = Files.list(DATA.resolve("synd/QUOTIDIANO/20240315"))) {
			// Casting the method reference to Iterable lets for-each walk the stream, which
			// try-with-resources closes.
			for (Path p : (Iterable<Path>) edition::iterator) {
				copy("synd/QUOTIDIANO/20240315/" + p.getFileName(), EDITION + p.getFileName());
			}
		}
		host.launch();
		boolean loaded = host.runUntil(40000, () -> host.front() instanceof RCSHomeActivity && galleryIssue() != null);
		assertTrue(seen(), loaded);
		Context c = RuntimeEnvironment.getApplication();
		// The retry notice must have appeared, yet home still opens from the cache.
		assertTrue(alertsShown().contains(c.getString(R.string.MsgErrDownProdTitle) + " / " + c.getString(R.string.MsgErrDownProd)));
		assertTrue(AppHost.texts(host.front()).contains("Il Quotidiano"));
		assertNewestIssueInGallery();
	}

	@Test
	public void serverStoppedWithoutCacheShowsNoCacheAlertAndEnds() throws Exception {
		// No server and no cached files.
		Activity main = host.launch();
		Context c = RuntimeEnvironment.getApplication();
		String noCache = c.getString(R.string.noCacheTitle) + " / " + c.getString(R.string.noCacheMSG);
		assertTrue(host.runUntil(30000, () -> button(AlertDialog.BUTTON_POSITIVE, "OK") != null
				&& alertsShown().contains(noCache)));
		button(AlertDialog.BUTTON_POSITIVE, "OK").performClick();
		// One step lets the host handle the finish the OK button triggers.
		host.step();
		assertTrue(main.isFinishing());
	}

	/**
	 * Names a file in the store folder and gives no URL, which is all needToLoad is given here.
	 */
	private static ConnectionProperties cached(String name) {
		ConnectionProperties p = new ConnectionProperties();
		p.addProperty("context", RuntimeEnvironment.getApplication());
		p.addProperty("localFolder", "lanretroDocument");
		p.addProperty("fileName", name);
		return p;
	}

	/**
	 * Traced cases: a missing file needs loading. A timestamp one second past the file does not
	 * count as newer, five seconds does. With no timestamp and the file 30 minutes old, the
	 * default keeps it, 10 minutes reloads it, 45 keeps it. At 90 minutes the default reloads.
	 */
	@Test
	public void needToLoadWeighsTimestampThenTimeToLive() throws Exception {
		assertTrue(NetworkUtilities.needToLoad(cached("global.xml")));
		copy("synd/global.xml", "lanretroDocument/global.xml");
		File file = files("lanretroDocument/global.xml");
		long fileTime = 1710478800000L;
		assertTrue(file.setLastModified(fileTime));
		ConnectionProperties p = cached("global.xml");
		// With a time-to-live of 0, age alone would demand a reload, so the false result below
		// shows the timestamp is weighed first.
		p.addProperty("timeToLive", Integer.valueOf(0));
		p.addProperty("timeStamp", Long.valueOf(fileTime + 1000));
		assertFalse("a timestamp within a second of the file is not newer", NetworkUtilities.needToLoad(p));
		p.addProperty("timeStamp", Long.valueOf(fileTime + 5000));
		assertTrue(NetworkUtilities.needToLoad(p));

		assertTrue(file.setLastModified(System.currentTimeMillis() - 30 * 60000L));
		p = cached("global.xml");
		assertFalse("60 minutes by default", NetworkUtilities.needToLoad(p));
		p.addProperty("timeToLive", Integer.valueOf(10));
		assertTrue(NetworkUtilities.needToLoad(p));
		p.addProperty("timeToLive", Integer.valueOf(45));
		assertFalse(NetworkUtilities.needToLoad(p));
		assertTrue(file.setLastModified(System.currentTimeMillis() - 90 * 60000L));
		assertTrue(NetworkUtilities.needToLoad(cached("global.xml")));
	}

	private static InputStream xml(String body) {
		// Prepends the XML declaration and encodes as UTF-8, matching what the parsers receive
		// from a download.
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void productFileNamesTheFilesIgnoringTagCase() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RCSProductFile noHome = new RCSProductFile(activity);
		// Without hp or adv entries both files stay null.
		noHome.parse(xml("<products><product name=\"global.xml\"/></products>"), null, null);
		assertNull(noHome.getHpFile());
		assertNull(noHome.getAdvFile());

		RCSProductFile productFile = new RCSProductFile(activity);
		// Tag names in mixed case are still recognised; the adv entry's name becomes the package
		// looked up in the store.
		productFile.parse(xml("<Products><PRODUCT name=\"global.xml\"/><Arrangement prename=\"arr\" name=\"angement.xml\"/>"
				+ "<NO_HP_ANDROID name=\"hp.xml\"/><Adv name=\"adv.zip\" timestamp=\"1710478800000\"/></Products>"), null, null);
		assertNotNull(productFile.getHpFile());
		// the package it names is kept as "and-" + name in the store folder: offline it is read from there
		copy("synd/and-adv.zip", "lanretroDocument/and-adv.zip");
		// No active network forces loadadvFile to read the package copied just above.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		productFile.getAdvFile().loadadvFile();
		// The adv load runs asynchronously, so the host's looper must run.
		assertTrue(host.runUntil(5000, () -> productFile.getAdvFile().getAdv("LOCALE_ROMA") != null));
		assertTrue(productFile.getAdvFile().getbPresent().get());
	}

	@Test
	public void globalFileListsIssuesNewestFirstAndDropsOldIssueFolders() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(files(EDITION).mkdirs());
		assertTrue(files("lanretroDocument/QUOTIDIANO/20240301").mkdirs());
		assertTrue(files("lanretroDocument/MAGAZINE_WEEKEND/20240301").mkdirs());
		RCSGlobalFile global = new RCSGlobalFile(activity, "global.xml", "1710478800000", "2024-03-15");
		// Issues arrive oldest first and one has an empty name; one product has an empty name too.
		// The message carries an encoded carriage return.
		global.parse(xml("<global><item Descr=\"MsgErrDownProd\" Value=\"Edizioni non disponibili.&#13;Riprova.\"/>"
				+ "<issue name=\"20240314\" title=\"Giovedì\"><product name=\"QUOTIDIANO\" type=\"daily\" timestamp=\"5\"/></issue>"
				+ "<ISSUE name=\"20240315\" title=\"Venerdì\"><Product name=\"QUOTIDIANO\" type=\"daily\"/><product name=\"\"/>"
				+ "<product name=\"LOCALE_ROMA\" type=\"local\"/></ISSUE>"
				+ "<issue name=\"\"><product name=\"MAGAZINE_WEEKEND\"/></issue></global>"), null, null);
		Vector<RCSProductIssue> issues = global.getProductIssues();
		// The nameless issue is dropped, and the rest are ordered newest first.
		assertEquals(2, issues.size());
		assertEquals("20240315", issues.get(0).getName());
		assertEquals("Venerdì", issues.get(0).getTitle());
		assertEquals(Arrays.asList("QUOTIDIANO", "LOCALE_ROMA"), Arrays.asList(issues.get(0).get(0).getName(), issues.get(0).get(1).getName()));
		assertEquals(5L, issues.get(1).get(0).getTimestamp());
		// The parsed carriage return comes back as a newline.
		assertEquals("Edizioni non disponibili.\nRiprova.", global.getsMsgErrDownProd());
		assertTrue(files(EDITION).isDirectory());
		// Folders of issues no longer listed go, and a product folder left with no listed issue is
		// removed whole.
		assertFalse(files("lanretroDocument/QUOTIDIANO/20240301").exists());
		assertFalse(files("lanretroDocument/MAGAZINE_WEEKEND").exists());
	}

	@Test
	public void truncatedGlobalFileKeepsTheCachedIssueFolders() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(files(EDITION).mkdirs());
		RCSGlobalFile global = new RCSGlobalFile(activity, "global.xml", "1710478800000", "2024-03-15");
		// The XML is cut off mid-attribute, so parsing fails before the issue list is complete.
		global.parse(xml("<global><issue name=\"20240315\" title=\"Ven"), null, null);
		// A failed parse must not delete cached issue folders.
		assertTrue(files(EDITION).isDirectory());
	}
}
