package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanretro.AppHost;
import com.lanretro.corriere.viewer.CorriereMainActivity;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the options tests share: the app started against the stand-in server and driven as a person would. */
abstract class OptionsTestBase {
	static final String MARIO = "mario.rossi@example.com";
	AppHost host;
	CorriereMainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		// left set by an offline start of an earlier test in this JVM
		RCSApplication.setnocachenoline(false);
		host = new AppHost();
		host.server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		// the app closed, so that the next test's start does not find this one's screens
		for (int i = host.stack.size() - 1; i >= 0; i--) {
			host.stack.get(i).get().finish();
		}
		host.step();
		host.server.stop();
	}

	static File file(String name) {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		dir.mkdirs();
		return new File(dir, name);
	}

	/** The login a previous run left, as the app stores it. */
	static void storeLogin(String name, String surname) throws Exception {
		Files.write(file("UserID.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><root><username>"
				+ MARIO + "</username><password>attivo2099</password><runaid>R1001</runaid><name>" + name + "</name><surname>"
				+ surname + "</surname><token expire=\"2099-12-31 23:59:59\">T1001</token></root>").getBytes(StandardCharsets.UTF_8));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	void startToHome() {
		main = host.launch();
		assertTrue(host.runUntil(60000, () -> host.front() instanceof RCSHomeActivity));
		// the home screen can come up before the first issue: a user taps once it is there
		host.runUntil(10000, () -> main.getRCSController().getCurrentIssue() != null);
	}

	/** Up to the reader: the home screen's first edition tapped. */
	void startToMain() {
		startToHome();
		ViewGroup bar = (ViewGroup) host.front().findViewById(R.id.homeButtonBar);
		bar.getChildAt(0).findViewWithTag("homeButtonItemImage").performClick();
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		alert(); // the start's registration popup, if any, put aside
	}

	RCSOptions openFromMenu(int item) {
		shadowOf(host.front()).clickMenuItem(item);
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions));
		host.run(300);
		return (RCSOptions) host.front();
	}

	MobilePayClient client() {
		return main.getMobilePayClient();
	}

	static boolean galleryEnabled() {
		return DocumentControllerMain.getDocumentGallery().isGalleryEnable();
	}

	boolean shows(String text) {
		return AppHost.texts(host.front()).contains(text);
	}

	/** Types the credentials and taps Accedi. */
	void login(String user, String password) {
		((EditText) host.front().findViewById(R.id.loginCredentialTextUser)).setText(user);
		((EditText) host.front().findViewById(R.id.loginCredentialTextPassword)).setText(password);
		host.front().findViewById(R.id.loginAccedi).performClick();
	}

	/** "title / message" of the alert on screen, which is then closed; null if none. */
	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || !(d instanceof AlertDialog)) {
			return null;
		}
		String out = shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage();
		d.dismiss();
		return out;
	}

	String waitAlert() {
		String[] out = new String[1];
		host.runUntil(10000, () -> (out[0] = alert()) != null);
		return out[0];
	}

	void back() {
		host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(300);
	}

	static WebView webView(RCSOptions options) {
		ViewGroup view = (ViewGroup) options.findViewById(R.id.optionsView);
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof WebView) {
				return (WebView) view.getChildAt(i);
			}
		}
		return null;
	}

	static String pageShown(RCSOptions options) {
		WebView w = webView(options);
		return w == null ? null : shadowOf(w).getLastLoadedUrl();
	}

	/** The page at pageUrl calls alert(message); returns whether the app took it as a command. */
	boolean pageAlert(String pageUrl, String message) {
		RCSOptions options = (RCSOptions) host.front();
		WebView w = webView(options);
		boolean handled = shadowOf(w).getWebChromeClient().onJsAlert(w, pageUrl, message, new JsResult(r -> { }));
		host.run(300);
		return handled;
	}
}
