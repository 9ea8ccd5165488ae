/*
 * Drives the app under Robolectric against a local server from AppHost and checks three kinds of
 * tracking: Nielsen page-stat requests the server records under /stats, analytics hits kept by
 * ADMS_Measurement, and the user profile fetched after a login whose fields reach those hits.
 * ADMS_Measurement is one shared instance that keeps hits across tests, so setUp notes how many
 * already exist and hits() and hit() only look past that mark. Tests that call the tracking
 * methods directly move the mark themselves. openIssueFromHome and nextPage give the common path:
 * sign in, wait for a valid subscription on the home page, open the issue and step through its
 * pages.
 */
package com.lansano.omnitour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.lanretro.AppHost;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.LoadingChainsTest;
import com.lanretro.rcs.pdfviewer.RCSHomeActivity;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.RCSNielsen;
import com.lanretro.rcs.pdfviewer.subscription.MobileInfoDevice;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.pdfviewer.subscription.RCSConfiguration;
import com.lanretro.rcs.pdfviewer.subscription.RCSLoginItem;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Nielsen page hits, Omniture hits through the analytics stand-in, the user profile after a login. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private static final String APP = "app android";
	private AppHost host;
	private int hitsBefore;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
		host.server = AppHost.startServer();
		hitsBefore = ADMS_Measurement.sharedInstance().getHits().size();
	}

	@After
	public void tearDown() {
		LoadingChainsTest.closeApp(host);
		host.server.stop();
	}

	private List<Map<String, Object>> hits() {
		List<Map<String, Object>> all = ADMS_Measurement.sharedInstance().getHits();
		// getHits hands back a fresh copy, so this view is a snapshot; a hit made later only shows
		// up on the next call.
		return all.subList(hitsBefore, all.size());
	}

	private Map<String, Object> hit(String appState) {
		Map<String, Object> found = null;
		for (Map<String, Object> h : hits()) {
			// Keeps the last matching hit rather than the first, so a screen tracked twice yields
			// its latest hit; null when none matches.
			found = appState.equals(h.get("appState")) ? h : found;
		}
		return found;
	}

	private List<String> recorded(String prefix) {
		return host.server.getRecorded().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
	}

	private List<String> statsFor(String page) {
		// The trailing "&" keeps page "/QUOTIDIANO/20240315/2" from also matching ".../21"; the
		// host part is the local server's fixed address.
		return recorded("/stats").stream().filter(r -> r.contains("&page=http%3A//localhost:8765" + page + "&"))
				.collect(Collectors.toList());
	}

	/** Signs in, waits for the home page and opens the newest issue from its preview. */
	private DocumentGallery openIssueFromHome() {
		host.launch();
		LoadingChainsTest.signIn(host, "mario.rossi@example.com", "attivo2099");
		// Both must hold before the preview is tapped: the home screen in front and the
		// subscription check finished as valid, within 40 s.
		assertTrue(host.runUntil(40000, () -> host.front() instanceof RCSHomeActivity
				&& MobilePayClient.getMobilePayClient().isSubscriptionValid()));
		host.front().findViewById(R.id.homePreviewButton).performClick();
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		// Waits for the reader with the gallery enabled and all three pages of the issue in its
		// adapter.
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSMainActivity && gallery.isGalleryEnable()
				&& gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3));
		return gallery;
	}

	/** Taps the gallery's right arrow: the next page. */
	private void nextPage(DocumentGallery gallery) {
		ViewGroup parent = (ViewGroup) gallery.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			// The arrows are siblings of the gallery tagged with the gallery itself; the one with
			// ALIGN_PARENT_RIGHT set (getRule gives 0 when unset) is the next-page arrow.
			if (v.getTag() == gallery && ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0) {
				// A hidden arrow fails the test instead of being clicked behind the reader's back.
				assertTrue(v.isShown());
				v.performClick();
				return;
			}
		}
		fail("no arrow to the next page");
	}

	@Test
	public void nielsenSendsTheStatsUrlOnEachPageChange() {
		DocumentGallery gallery = openIssueFromHome();
		nextPage(gallery);
		// The issue opens on page 1, so the first tap must give exactly one stats request for page
		// 2.
		assertTrue(host.runUntil(5000, () -> statsFor("/QUOTIDIANO/20240315/2").size() == 1));
		assertTrue(statsFor("/QUOTIDIANO/20240315/2").get(0)
				.matches("/stats rnd=\\d+&page=http%3A//localhost:8765/QUOTIDIANO/20240315/2&ts=\\d+"));
		nextPage(gallery);
		assertTrue(host.runUntil(5000, () -> statsFor("/QUOTIDIANO/20240315/3").size() == 1));
	}

	@Test
	public void omnitourTracksHomeAndPagesWithTheStandardVariablesWhileStarted() {
		DocumentGallery gallery = openIssueFromHome();
		nextPage(gallery);
		// The page's appState is the fixed prefix, the paper's name, the issue date and "pagina"
		// with the page number.
		String page2 = APP + "/Il Quotidiano/20240315/pagina 2";
		assertTrue(host.runUntil(5000, () -> hit(page2) != null));
		// The home hit was made before the issue opened; hit() still finds it because it searches
		// every hit past the mark.
		Map<String, Object> home = hit(APP + "/homepage");
		assertEquals("homepage", home.get("channel"));
		assertEquals("localhost,digital edition,homepage", home.get("hier1"));
		assertNull(home.get("eVar1"));
		Map<String, Object> page = hit(page2);
		assertEquals("sfogliatore", page.get("channel"));
		assertEquals("Il Quotidiano", page.get("eVar1"));
		assertEquals("sfogliatore,Il Quotidiano", page.get("hier2"));
		assertEquals("event2", page.get("events"));
		assertEquals("logged in", page.get("eVar15"));
		assertEquals("rsid-dev", page.get("eVar43"));
		assertEquals("online", page.get("eVar51"));
		assertEquals(host.front().getString(R.string.app_name) + " 1.0", page.get("eVar52"));
		assertEquals("localhost", page.get("prop7"));
		assertEquals("D=pageName", page.get("eVar11"));
		// Tracking follows the front activity: pausing it stops tracking (no activity), and
		// resuming starts it again with the same activity.
		assertSame(host.front(), ADMS_Measurement.sharedInstance().getActivity());
		host.stack.get(host.stack.size() - 1).pause(); // the reader leaves the app and comes back
		assertNull(ADMS_Measurement.sharedInstance().getActivity());
		host.stack.get(host.stack.size() - 1).resume();
		assertSame(host.front(), ADMS_Measurement.sharedInstance().getActivity());
	}

	@Test
	public void profileIsLoadedAfterLoginAndItsFieldsReachTheHits() {
		host.launch();
		LoadingChainsTest.signIn(host, "mario.rossi@example.com", "attivo2099");
		// Exactly one profile request, and the home screen in front, within 40 s of signing in.
		assertTrue(host.runUntil(40000, () -> recorded("/profile/").size() == 1 && host.front() instanceof RCSHomeActivity));
		// userid and token are the runaid R1001 and token T1001 from the login answer, and appid
		// comes from the configuration.
		assertTrue(recorded("/profile/").get(0).matches("/profile/userprofile.xml userid=R1001&appid=APP-LOCAL-1&token=T1001&ts=\\d+"));
		// Lets the profile answer be handled before the next hit is provoked.
		host.run(500);
		int seen = hits().size();
		host.front().findViewById(R.id.homePreviewButton).performClick();
		assertTrue(host.runUntil(10000, () -> hits().size() > seen));
		// The newest hit, made by opening the issue after the profile arrived, must carry the
		// profile's gender, province, id and country.
		Map<String, Object> next = hits().get(hits().size() - 1);
		assertEquals("M", next.get("eVar62"));
		assertEquals("MI", next.get("eVar64"));
		assertEquals("R1001", next.get("eVar65"));
		assertEquals("IT", next.get("eVar67"));
	}

	@Test
	public void nielsenUrlFillsBothTemplatesAndNeedsTheConfiguredDomain() {
		host.launch();
		// The configuration sets the Nielsen domain to the local server's address; nothing is sent
		// before that.
		assertTrue(host.runUntil(20000, () -> "localhost:8765".equals(MobileInfoDevice.NielsenDomain)));
		// Page, date and edition become the path /LOCALE_ROMA/20240314/7 checked below: edition,
		// then date, then page.
		RCSNielsen.pageStats(7, "20240314", "LOCALE_ROMA");
		assertTrue(host.runUntil(5000, () -> statsFor("/LOCALE_ROMA/20240314/7").size() == 1));
		// a configuration without a nielsen domain turns the hits off
		new RCSConfiguration(MobilePayClient.getMobilePayClient(), host.front()).parse(new ByteArrayInputStream(
				"<root appid=\"APP-LOCAL-1\"/>".getBytes(StandardCharsets.UTF_8)), null, null);
		// A configuration without a Nielsen domain leaves it empty rather than keeping the
		// previous one.
		assertEquals("", MobileInfoDevice.NielsenDomain);
		int sent = recorded("/stats").size();
		RCSNielsen.pageStats(8, "20240314", "LOCALE_ROMA");
		// Waits 1.5 s and expects no new /stats request, since the empty domain stops the call.
		host.run(1500);
		assertEquals(sent, recorded("/stats").size());
	}

	@Test
	public void omnitourHitsFollowThePageTypeAndNoneAreMadeWhenOff() {
		host.launch();
		// Launching already made hits, so the mark moves here and hits().get(0) is the first call
		// below.
		hitsBefore = ADMS_Measurement.sharedInstance().getHits().size();
		RCSOmnitour.ArticoloOttimizzato("20240315", "Il Quotidiano", "Nuovo parco");
		RCSOmnitour.FotoGallery("20240315", "Il Quotidiano", "Il parco", "f1");
		RCSOmnitour.VideoPopup("20240315", "Il Quotidiano", "Il video del parco");
		RCSOmnitour.PopupADV("7");
		RCSOmnitour.Archivio();
		RCSOmnitour.Personalizza();
		// One hit per call: six calls, six hits.
		assertEquals(6, hits().size());
		assertEquals(APP + "/Il Quotidiano/20240315/articolo/Nuovo parco", hits().get(0).get("appState"));
		assertEquals(APP + "/Il Quotidiano/20240315/gallery_popup/Il parco/f1", hits().get(1).get("appState"));
		assertEquals(APP + "/Il Quotidiano/20240315/video_popup/Il video del parco", hits().get(2).get("appState"));
		for (int i = 0; i < 3; i++) {
			assertEquals("page views name the paper", "Il Quotidiano", hits().get(i).get("eVar1"));
		}
		assertEquals(APP + "/popup adv/7", hits().get(3).get("appState"));
		assertEquals("archivio", hits().get(4).get("channel"));
		assertFalse(hits().get(4).containsKey("eVar1"));
		assertEquals("personalizza", hits().get(5).get("channel"));
		// each hit starts from the standard variables only
		assertFalse(hits().get(3).containsKey("eVar1"));

		TrackingHelper.setTraceEnabled(false); // what init leaves when R.string.omnitour is off
		try {
			// Clearing the activity first makes the null check at the end prove that start() did
			// not set it while tracing is off.
			ADMS_Measurement.sharedInstance().stopActivity();
			RCSOmnitour.start(host.front());
			RCSOmnitour.HomePage();
			RCSOmnitour.PaginaSingola(2, "20240315", "Il Quotidiano");
			// Still six: neither HomePage nor PaginaSingola records a hit while tracing is off.
			assertEquals(6, hits().size());
			assertNull(ADMS_Measurement.sharedInstance().getActivity());
		} finally {
			// The flag is static, so it is turned back on even when an assertion fails, keeping
			// later tests' hits.
			TrackingHelper.setTraceEnabled(true);
		}
	}

	@Test
	public void profileParseMatchesTagsIgnoringCaseAndSendsTheIdOnlyWithTrackingConsent() {
		host.launch();
		RCSLoginItem login = new RCSLoginItem();
		login.setRunaID("R2002");
		login.setStatusSuccess(true);
		MobilePayClient.getMobilePayClient().setLoginItem(login);
		// "false" must send "ND" in place of the id, while "TRUE" in capitals still counts as
		// consent, since values and tags are matched ignoring case.
		String[] consent = { "false", "TRUE" };
		String[] sentId = { "ND", "R2002" };
		for (int i = 0; i < 2; i++) {
			// Tag names are mixed in case (Gender, ProvinceId, countryid) so each field proves the
			// case-insensitive match.
			new RCSOmnitour().parse(new ByteArrayInputStream(("<Profile><user><Gender>F</Gender><ProvinceId>RM</ProvinceId>"
					+ "<countryid>CH</countryid><dateofborn>non valida</dateofborn><PRIVACY_TRACKING>" + consent[i]
					+ "</PRIVACY_TRACKING></user></Profile>").getBytes(StandardCharsets.UTF_8)), null, null);
			// The mark moves each round, so hits().get(0) is this round's Archivio hit and not the
			// previous one.
			hitsBefore = ADMS_Measurement.sharedInstance().getHits().size();
			RCSOmnitour.Archivio();
			Map<String, Object> h = hits().get(0);
			assertEquals("F", h.get("eVar62"));
			assertEquals("RM", h.get("eVar64"));
			assertEquals("CH", h.get("eVar67"));
			assertEquals("an unreadable birth date gives no age", "-1", h.get("eVar63"));
			assertEquals(sentId[i], h.get("eVar65"));
		}
	}
}
