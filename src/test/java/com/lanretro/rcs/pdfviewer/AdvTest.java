package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.AnnotationPage;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;
import com.lanretro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/** The ad slots as the app shows them from its start, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdvTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.server.stop();
		// none of the ad code's exceptions were swallowed
		assertEquals("", String.join("\n", AppHost.swallowed().stream()
				.filter(e -> e.matches("(?s)[^:]*(ADV|Banner|Interstitial|Splash|Flip).*")).toArray(String[]::new)));
	}

	private RCSMainActivity launch() {
		RCSMainActivity main = host.launch();
		// the app's start turns the log off (R.string.debug): on again, so swallowed exceptions are seen
		LogHandler.enableLog = true;
		return main;
	}

	static boolean shown(View v) {
		return v != null && v.isShown() && (!(v instanceof ImageView) || ((ImageView) v).getDrawable() != null);
	}

	static ADVView adIn(View container) {
		ViewGroup g = (ViewGroup) container;
		for (int i = g.getChildCount() - 1; i >= 0; i--) {
			if (g.getChildAt(i) instanceof ADVView) {
				return (ADVView) g.getChildAt(i);
			}
		}
		return null;
	}

	private boolean splashShows(int container) {
		Activity splash = host.front();
		return splash instanceof RCSSplashScreen && shown(adIn(splash.findViewById(container)));
	}

	private boolean splashOpen() {
		return host.stack.stream().anyMatch(c -> c.get() instanceof RCSSplashScreen);
	}

	/** Taps the view, then expects the web view in front with the link, and closes it from its action bar. */
	private void tapOpensLink(View v, String link) {
		v.performClick();
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSWebView));
		assertEquals(link, host.front().getIntent().getStringExtra(RCSWebView.OPENURL));
		shadowOf(host.front()).clickMenuItem(android.R.id.home);
		assertTrue(host.runUntil(5000, () -> !(host.front() instanceof RCSWebView)));
	}

	@Test
	public void splashShowsTheLogoAdThenTheIntroEachForItsTimeThenCloses() throws Exception {
		host.server = AppHost.startServer();
		launch();
		assertTrue(host.runUntil(20000, () -> splashShows(R.id.advSplashContentContainer)));
		long logo = SystemClock.uptimeMillis();
		assertTrue(host.runUntil(10000, () -> splashShows(R.id.advIntroContentContainer)));
		long intro = SystemClock.uptimeMillis();
		assertTrue(host.runUntil(10000, () -> !splashOpen()));
		// DurataAnimazione is 3000 for both
		assertEquals(3000, intro - logo, 200);
		assertEquals(3000, SystemClock.uptimeMillis() - intro, 200);
		// the logo's answer opened the ad server's session, the intro's description was asked in it
		List<String> asked = host.server.getAdvCookies();
		assertEquals("/adv/logo.txt null", asked.get(0));
		assertTrue(asked.get(1), asked.get(1).startsWith("/adv/intro.txt ADVSESSION="));
	}

	@Test
	public void withAGhostLogoTheSplashShowsThePlainLogoOnly() throws Exception {
		Path data = Files.createTempDirectory("advdata");
		try (Stream<Path> files = Files.walk(new File("stubs/server/data").toPath())) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(new File("stubs/server/data").toPath().relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.write(data.resolve("adv/logo.txt"), "<img src=\"http://localhost:8765/adv/img/spacer.gif\">".getBytes(StandardCharsets.UTF_8));
		host.server = StubServer.start(AppHost.PORT, data.toFile());
		launch();
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSSplashScreen));
		Activity splash = host.front();
		assertNotNull(((ImageView) splash.findViewById(R.id.corriere_logo)).getDrawable());
		long start = SystemClock.uptimeMillis();
		boolean[] adShown = { false };
		assertTrue(host.runUntil(10000, () -> {
			adShown[0] |= splashShows(R.id.advSplashContentContainer) || splashShows(R.id.advIntroContentContainer);
			return !splashOpen() || ((ImageView) splash.findViewById(R.id.corriere_logo)).getDrawable() == null;
		}));
		assertFalse(adShown[0]);
		assertEquals(3000, SystemClock.uptimeMillis() - start, 400);
	}

	@Test
	public void bannerHandleOpensAndClosesTheFooterOnTheMainAndHomeScreens() throws Exception {
		host.server = AppHost.startServer();
		RCSMainActivity main = launch();
		View banner = main.findViewById(R.id.bannerADVContainer);
		View close = main.findViewById(R.id.closeADVbtn);
		// AperturaAutomatica opens the portrait footer as soon as the banner is there, DurataAnimazione closes it
		assertTrue(host.runUntil(30000, () -> shown(banner.findViewById(2))));
		long opened = SystemClock.uptimeMillis();
		assertTrue(shown(banner.findViewById(1)));
		assertTrue(shown(close));
		assertTrue(host.runUntil(10000, () -> !shown(banner.findViewById(2))));
		assertEquals(5000, SystemClock.uptimeMillis() - opened, 200);
		assertFalse(shown(close));

		// the home screen shows the same banner: its handle opens and closes the footer
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSHomeActivity));
		Activity home = host.front();
		View homeBanner = home.findViewById(R.id.homeBannerADVContainer);
		assertTrue(shown(home.findViewById(R.id.homeOpenADVbtn)));
		int closedHeight = homeBanner.getLayoutParams().height;
		home.findViewById(R.id.homeOpenADVbtn).performClick();
		assertEquals(closedHeight + 90, homeBanner.getLayoutParams().height, 20);
		home.findViewById(R.id.homeCloseADVbtn).performClick();
		assertEquals(closedHeight, homeBanner.getLayoutParams().height);
		home.findViewById(R.id.homeOpenADVbtn).performClick();
		tapOpensLink(home.findViewById(R.id.homePiedoneButton), "http://localhost:8765/web/index.html");

		// on the paper's screen: the handle, the close button, the footer's link, and the landscape footer
		home.findViewById(R.id.homePreviewButton).performClick();
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		banner.findViewById(1).performClick();
		assertTrue(shown(banner.findViewById(2)) && shown(close));
		close.performClick();
		assertFalse(shown(banner.findViewById(2)) || shown(close));
		banner.findViewById(1).performClick();
		tapOpensLink(banner.findViewById(2), "http://localhost:8765/web/index.html");
		assertTrue(host.runUntil(6000, () -> !shown(banner.findViewById(2))));
		RuntimeEnvironment.setQualifiers("+land");
		host.stack.get(0).configurationChange();
		banner.findViewById(1).performClick();
		assertTrue(shown(banner.findViewById(3)));
		assertFalse(shown(banner.findViewById(2)));
	}

	/** The app started and on the paper's screen, signed in when asked. */
	private RCSMainActivity reading(boolean signIn) throws Exception {
		host.server = AppHost.startServer();
		RCSMainActivity main = launch();
		assertTrue(host.runUntil(30000, () -> host.front() instanceof RCSHomeActivity));
		if (signIn) {
			MobilePayClient.getMobilePayClient().runLogin("mario.rossi@example.com", "attivo2099");
			assertTrue(host.runUntil(20000, () -> main.getRCSController().isDocumentGalleryEnabled()));
		}
		host.front().findViewById(R.id.homePreviewButton).performClick();
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		return main;
	}

	/** A finger moved across the view: left to turn forward, right to turn back; none for a tap. */
	static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/**
	 * Turns the pages forward and back until the interstitial shows; the number of turns it took. The gallery's own
	 * scroll reposts itself at the same instant under the paused looper, so the pages are turned by selection.
	 */
	private int turnUntilShown(DocumentGallery gallery, View ad) {
		for (int turn = 1; turn <= 8; turn++) {
			gallery.setSelection(turn % 2);
			if (host.runUntil(1500, () -> shown(ad))) {
				return turn;
			}
		}
		return -1;
	}

	static boolean flipped(View v) {
		return shadowOf(v).getAnimations().stream().anyMatch(a -> a instanceof FlipAnimation);
	}

	@Test
	public void interstitialComesBetweenPagesTurningASwipeClosesItATapOpensItsLink() throws Exception {
		RCSMainActivity main = reading(true);
		DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
		View ad = main.findViewById(R.id.interstitialAdvContainer);
		// adv.xml counts the turns ("azione", 3) from page 2; advAnimation turns the ad in and out with FlipAnimation
		assertEquals(3, turnUntilShown(gallery, ad));
		assertTrue(flipped(ad));
		assertTrue(shown(adIn(ad)));
		swipe(adIn(ad), -200);
		assertTrue(host.runUntil(3000, () -> !shown(ad)));
		assertTrue(flipped(gallery.getSelectedView()));
		// a new ad is asked at once; the next one shown takes the reader to its link when tapped
		assertTrue(host.runUntil(5000, () -> adIn(ad) != null && adIn(ad).getImageProperties() != null));
		assertTrue(turnUntilShown(gallery, ad) >= 3);
		swipe(adIn(ad), 0);
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSWebView));
		assertEquals("http://localhost:8765/web/index.html", host.front().getIntent().getStringExtra(RCSWebView.OPENURL));
	}

	@Test
	public void articleDetailsShowTheArticleAdWhoseTapOpensItsLink() throws Exception {
		reading(false);
		AnnotationPage page = DocumentControllerMain.getDocumentGallery().getIndex().getPageOnCurrentIssue(0).getAnnotationPage();
		if (page.getAnnotations() == null) {
			page.loadSynchAnnotationPage();
		}
		RCSGalleryGestureManage.displayArticle(page.getAnnotations().get(0));
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSArticleDetailsActivity));
		View container = host.front().findViewById(R.id.articleDetailADVContainer);
		assertTrue(host.runUntil(5000, () -> shown(adIn(container))));
		assertEquals(300, adIn(container).getLayoutParams().width);
		tapOpensLink(adIn(container), "http://localhost:8765/web/index.html");
	}

	private static HashMap<String, HashMap<String, String>> rules(String... settings) {
		HashMap<String, HashMap<String, String>> adv = new HashMap<>();
		for (String section : new String[] { "interstitial", "restart-interstitial", "azione", "temporizzata", "fissa" }) {
			adv.put(section, new HashMap<String, String>());
		}
		adv.get("interstitial").put("path", "http://localhost:8765/adv/interstitial.txt");
		adv.get("interstitial").put("active", "true");
		for (String setting : settings) {
			String[] s = setting.split("[.=]");
			adv.get(s[0]).put(s[1], s[2]);
		}
		return adv;
	}

	/** With these adv.xml settings, at which move along the gallery positions the ad first shows (0-based), or -1. */
	private int shownAt(View container, boolean resumed, int[] positions, String... settings) {
		MobilePayClient.getMobilePayClient().advConnectionDone(rules(settings));
		RCSInterstitialController controller = new RCSInterstitialController();
		ADVView ad = adIn(container);
		assertTrue(host.runUntil(5000, () -> ad.getImageProperties() != null));
		if (resumed) {
			controller.appResumed();
		}
		for (int i = 0; i + 1 < positions.length; i++) {
			controller.showAdv(DocumentControllerMain.getDocumentGallery(), positions[i], positions[i + 1]);
			host.run(150);
			if (container.getVisibility() == View.VISIBLE) {
				container.clearAnimation();
				container.setVisibility(View.GONE);
				return i;
			}
		}
		return -1;
	}

	@Test
	public void interstitialRulesActionsMinutesFixedDistanceStartPageParityAndResume() throws Exception {
		RCSMainActivity main = reading(false);
		View c = main.findViewById(R.id.interstitialAdvContainer);
		int[] backAndForth = { 0, 1, 0, 1, 0, 1 }, forward = { 0, 1, 2, 3, 4, 5 }, back = { 1, 2, 1, 0 };
		// every third counted turn that lands on page 2 or later
		assertEquals(2, shownAt(c, false, backAndForth, "azione.status=true", "azione.number=3", "interstitial.start-page=2"));
		// portrait: forward onto an even page, back onto an odd one, from the start page on
		assertEquals(2, shownAt(c, false, forward, "azione.status=true", "azione.number=0", "interstitial.start-page=4"));
		assertEquals(2, shownAt(c, false, back, "azione.status=true", "azione.number=0"));
		// minutes since the last one
		assertEquals(-1, shownAt(c, false, backAndForth, "temporizzata.status=true", "temporizzata.number=1"));
		assertEquals(0, shownAt(c, false, backAndForth, "temporizzata.status=true", "temporizzata.number=0"));
		// pages away from the last one
		assertEquals(2, shownAt(c, false, forward, "fissa.status=true", "fissa.number=3"));
		// after a resume, the step of turns counts whatever the page
		String[] restart = { "restart-interstitial.online=true", "restart-interstitial.step=2", "azione.status=true",
				"azione.number=0", "interstitial.start-page=99" };
		assertEquals(-1, shownAt(c, false, forward, restart));
		assertEquals(1, shownAt(c, true, forward, restart));
		assertEquals(-1, shownAt(c, false, forward, "interstitial.active=false", "azione.status=true", "azione.number=0"));
	}
}
