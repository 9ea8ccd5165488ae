/*
 * Opens the home screen's right-bar boxes and drives the web screen they start. Robolectric's
 * WebView does not fetch pages, so the test pushes history entries and calls the WebViewClient as
 * link taps. It then checks the URL loaded, the user agent, the back and forward menu icons, an
 * external store intent, and the home button that closes the screen. A last check is that a video
 * link opens the video screen. openBox finds a box by its tag and waits for the new web screen;
 * find locates action bar views by class name.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ActionMenuView;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.CustomVideoView;
import com.lanretro.document.VideoActivity;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RCSWebViewTest {
	/**
	 * The base URL every page of the boxes is expected to load from.
	 */
	private static final String SITE = "http://localhost:8765/web/";
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
		host.server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	@Test
	public void homeBoxesOpenPagesWithAgentHistoryMenuStoreAndVideoLinksAndHome() {
		host.launch();
		LogHandler.enableLog = true;
		assertTrue(host.runUntil(60000, () -> host.front() instanceof RCSHomeActivity));

		// hp.xml box 1 (the TV box): its page, with the app's tag in the user agent
		RCSWebView screen = openBox(1);
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Box 1 loads index.html and appends RCS_USERAGENT_TAG to the agent string, with
		// JavaScript and DOM storage turned on.
		assertEquals(SITE + "index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith(RCSWebView.RCS_USERAGENT_TAG));
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
		// Robolectric's WebView loads nothing: the test plays the page's link taps and records its history
		WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(web).pushEntryToHistory(SITE + "index.html");
		// A true return means the client took the link itself and loaded it into the same view.
		assertTrue(client.shouldOverrideUrlLoading(web, SITE + "faq.html"));
		assertEquals(SITE + "faq.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(SITE + "faq.html");
		client.onPageFinished(web, SITE + "faq.html");
		host.run(200);
		Menu menu = ((ActionMenuView) find(screen.getWindow().getDecorView(), "ActionMenuView")).getMenu();
		// With faq.html on top of index.html, onPageFinished has set back to full alpha 255 and
		// forward to the dimmed 127.
		assertEquals(255, menu.findItem(R.id.web_back).getIcon().getAlpha());
		assertEquals(127, menu.findItem(R.id.web_forward).getIcon().getAlpha());
		menu.performIdentifierAction(R.id.web_back, 0);
		// The history holds two entries: back leaves one ahead and none behind, and forward does
		// the reverse.
		assertTrue(web.canGoForward() && !web.canGoBack());
		menu.performIdentifierAction(R.id.web_forward, 0);
		assertTrue(web.canGoBack() && !web.canGoForward());

		// A market: link is handed to another app as an ACTION_VIEW intent, and the page stays on
		// faq.html.
		client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app");
		host.run(200);
		Intent store = host.externalIntents.get(host.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.app", store.getDataString());
		assertEquals(SITE + "faq.html", shadowOf(web).getLastLoadedUrl());

		((View) find(screen.getWindow().getDecorView(), "HomeView").getParent()).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSHomeActivity));

		// box 2 links corriere://web/<page>: no agent tag; an .mp4 link plays in the video screen
		screen = openBox(2);
		web = (WebView) screen.findViewById(R.id.webview);
		assertEquals(SITE + "info.html", shadowOf(web).getLastLoadedUrl());
		// Box 2's page loads without the tag in the agent.
		assertFalse(web.getSettings().getUserAgentString().contains(RCSWebView.RCS_USERAGENT_TAG));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/video/clip.mp4");
		assertTrue(host.runUntil(5000, () -> host.front() instanceof VideoActivity));
		host.run(300);
		CustomVideoView video = (CustomVideoView) host.front().findViewById(R.id.video);
		assertEquals("http://localhost:8765/video/clip.mp4", shadowOf(video).getVideoURIString());
		assertTrue(AppHost.texts(host.front()).contains("Corriere TV"));
		// Only swallowed errors from the web or video screens fail the test.
		assertEquals(Collections.emptyList(), AppHost.swallowed().stream()
				.filter(s -> s.contains("RCSWebView") || s.contains("Video")).toList());
	}

	/** A view of the screen by its class's simple name (the action bar's parts are internal classes). */
	private static View find(View v, String simpleName) {
		if (v.getClass().getSimpleName().equals(simpleName)) {
			return v;
		}
		// The instanceof check in the loop condition makes a leaf view end the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), simpleName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private RCSWebView openBox(int pos) {
		// Tags name the box by its position, so pos 1 looks for "homeRightBarItem1"; the image
		// inside it takes the click.
		host.front().findViewById(R.id.homeRightBar).findViewWithTag("homeRightBarItem" + pos)
				.findViewWithTag("homeRightBarItemImage").performClick();
		// Requires the front screen to be a web screen that is not finishing, so an earlier one
		// still closing is not taken for the new one.
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSWebView && !host.front().isFinishing()));
		return (RCSWebView) host.front();
	}
}
