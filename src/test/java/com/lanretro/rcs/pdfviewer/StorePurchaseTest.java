/*
 * Drives RCSMainActivity's purchase flow through the in-app purchasing library, which
 * setPaidForTest makes answer either unpaid or paid for one SKU. launch starts the activity
 * directly and brings it to the reader. openOptions and pageAlert play the catalog page's "buy:"
 * commands, and the server's recorded requests and the saved offset show what reached the backend.
 * Two tests swap in the base MobilePayClient by reflection to run its store restore. tearDown
 * fails any test that left swallowed errors.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lanretro.AppHost;
import com.lanretro.CommonObjects.WaitPanel;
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

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** RCSMainActivity's own store flow, through the in-app purchasing stand-in (which answers unpaid unless told). */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
	private static final String SKU = "abbonamento.mensile";
	private AppHost host;
	private RCSMainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		// A null SKU and date clear any paid answer an earlier test set, so each test starts
		// unpaid.
		PurchasingManager.setPaidForTest(null, null);
		host = new AppHost();
		host.server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		host.server.stop();
		// the app keeps its screens in statics: later tests must see these as gone
		host.stack.forEach(c -> c.get().finish());
		// Asserted after the screens are finished, so any swallowed error fails the test whose
		// teardown runs.
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	/** RCSMainActivity started as the launcher is in AppHost, up to its first issue and the store's user. */
	private void launch() {
		// Granted before the activity is built, so the start can reach the network and phone
		// state.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.READ_PHONE_STATE);
		host.stack.add(Robolectric.buildActivity(RCSMainActivity.class).setup());
		main = (RCSMainActivity) host.front();
		// Waits for all four: a store user, the home screen, a dialog and a loaded issue. The
		// dialog is then dismissed so the home button can be tapped.
		assertTrue(host.runUntil(30000, () -> main.getPurchasing().getCurrentUser() != null
				&& host.front() instanceof RCSHomeActivity && ShadowDialog.getLatestDialog() != null
				&& main.getRCSController().getCurrentIssue() != null));
		ShadowDialog.getLatestDialog().dismiss();
		// The first home button item opens the reader, which is main itself.
		host.front().findViewById(R.id.homeButtonBar).findViewWithTag("homeButtonItem0")
				.findViewWithTag("homeButtonItemImage").performClick();
		assertTrue(host.runUntil(10000, () -> host.front() == main));
	}

	/**
	 * The string MobilePayClient names the Corriere client, whose check never asks the store: the restore is the
	 * base client's, put in its place here once the start has settled.
	 */
	private MobilePayClient useBaseClient() throws Exception {
		// The private field is looked up by name, so it must keep this exact name in
		// RCSMainActivity, or getDeclaredField throws NoSuchFieldException.
		Field f = RCSMainActivity.class.getDeclaredField("mobilePayClient");
		f.setAccessible(true);
		MobilePayClient base = new MobilePayClient();
		// The base client goes into the field before init, and only after launch, so the start's
		// own check has already run with the original client.
		f.set(main, base);
		base.init(main);
		return base;
	}

	private RCSOptions openOptions(int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions));
		host.run(300);
		return (RCSOptions) host.front();
	}

	private void logIn(String user, String password) {
		RCSOptions options = openOptions(R.id.menu_profilo);
		((EditText) options.findViewById(R.id.loginCredentialTextUser)).setText(user);
		((EditText) options.findViewById(R.id.loginCredentialTextPassword)).setText(password);
		options.findViewById(R.id.loginAccedi).performClick();
		// Success needs a successful login item and the "Non attivo" status shown for the account.
		assertTrue(host.runUntil(10000, () -> main.getMobilePayClient().getLoginItem() != null
				&& main.getMobilePayClient().getLoginItem().isStatusSuccess() && texts().contains("Non attivo")));
	}

	/** The catalog page sends a command as its script would: alert(message). */
	private void pageAlert(RCSOptions options, String message) {
		// The page's WebView is the direct child of optionsView found by type. The command is sent
		// as a script alert from the last loaded URL, with a JsResult that ignores the answer.
		WebView page = (WebView) child(options.findViewById(R.id.optionsView), WebView.class);
		shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), message,
				new JsResult(r -> { }));
	}

	private static View child(View parent, Class<?> type) {
		// Looks at direct children only; the parent must be a ViewGroup or the cast throws.
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
			if (type.isInstance(((ViewGroup) parent).getChildAt(i))) {
				return ((ViewGroup) parent).getChildAt(i);
			}
		}
		return null;
	}

	private List<String> texts() {
		return AppHost.texts(host.front());
	}

	private List<String> extendPosts() {
		return host.server.getRecorded().stream().filter(r -> r.startsWith("/rest/extend")).collect(Collectors.toList());
	}

	private String savedOffset() {
		// The preferences file is named after the store user, and the value stays null until the
		// restore writes an offset.
		return main.getSharedPreferences("local-user", Context.MODE_PRIVATE).getString(RCSPurchasing.OFFSET, null);
	}

	@Test
	public void storeUserIsAskedForAndKept() {
		launch();
		assertEquals("local-user", main.getPurchasing().getCurrentUser());
	}

	@Test
	public void buyFromAbbonamentoPage() {
		launch();
		RCSOptions options = openOptions(R.id.menu_abbonamento);
		pageAlert(options, "buy:" + SKU);
		View wait = child(options.findViewById(R.id.optionsView), WaitPanel.class);
		// The buy command shows the wait panel at once, and the unpaid answer hides it again
		// within five seconds.
		assertEquals(View.VISIBLE, wait.getVisibility());
		assertTrue(host.runUntil(5000, () -> wait.getVisibility() == View.INVISIBLE));
		host.run(500);
		// Nothing was paid, so nothing is posted to /rest/extend and the subscription stays off.
		assertTrue(extendPosts().isEmpty());
		assertFalse(main.getMobilePayClient().isSubscriptionValid());
		Dialog before = ShadowDialog.getLatestDialog();

		pageAlert(options, "buy:abbonamento.settimanale");
		// An unknown SKU brings a new dialog whose title and message show among the texts, while
		// the wait panel stays hidden.
		assertTrue(host.runUntil(5000, () -> ShadowDialog.getLatestDialog() != before
				&& texts().contains("dialog: Errore - SKU non valido / Si è verificato un errore imprevisto. Riprova più tardi.")));
		assertEquals(View.INVISIBLE, wait.getVisibility());
	}

	@Test
	public void paidPurchaseIsPostedAndCheckedAgain() {
		launch();
		logIn("anna.bianchi@example.com", "scaduto2020");
		// Back closes the profile screen, so the catalog is opened from main.
		host.front().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.runUntil(5000, () -> host.front() == main));
		RCSOptions options = openOptions(R.id.menu_abbonamento);
		Date start = new Date(1710000000000L);
		PurchasingManager.setPaidForTest(SKU, start);
		pageAlert(options, "buy:" + SKU);
		// A paid answer both makes the subscription valid and closes the options screen.
		assertTrue(host.runUntil(10000, () -> main.getMobilePayClient().isSubscriptionValid() && options.isDestroyed()));
		List<String> posts = extendPosts();
		assertEquals(1, posts.size());
		String post = posts.get(0);
		// The single post carries the account, app, product, receipt, type and store user fields.
		for (String p : new String[] { "runaid=R1002", "appid=APP-LOCAL-1", "prodid=" + SKU, "receiptId=token-" + SKU,
				"pcode=SUBSCRIPTION", "typo=android", "amazonuserid=local-user" }) {
			assertTrue(post, post.contains(p));
		}
		// The date is form-encoded, a '+' for the space and %3A for each colon, so it reads like
		// yyyy-MM-dd+HH%3Amm%3Ass.
		assertTrue(post, post.matches(".*purchaseDate=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d.*"));
	}

	@Test
	public void failedCheckAsksStoreAndFailsWithoutReceipt() throws Exception {
		launch();
		MobilePayClient base = useBaseClient();
		// With the store unpaid, the restore saves offset "0"; the extra 500 ms gives any late
		// post time to appear.
		assertTrue(host.runUntil(15000, () -> savedOffset() != null));
		host.run(500);
		assertEquals("0", savedOffset());
		assertFalse(base.isSubscriptionValid());
		assertTrue(extendPosts().isEmpty());
	}

	@Test
	public void restoredReceiptIsPostedOnceThenOffsetSkipsIt() throws Exception {
		PurchasingManager.setPaidForTest(SKU, new Date(1710000000000L));
		launch();
		MobilePayClient base = useBaseClient();
		// A paid store returns one receipt: it is posted once, the subscription turns valid, and
		// the offset becomes "1".
		assertTrue(host.runUntil(15000, base::isSubscriptionValid));
		assertEquals("1", savedOffset());
		assertEquals(1, extendPosts().size());
		assertTrue(extendPosts().get(0).contains("receiptId=token-" + SKU));

		// A second update request starts at the stored offset, past the one receipt, so nothing
		// new is posted and the check ends invalid.
		main.getPurchasing().purchaseUpdatesRequest();
		assertTrue(host.runUntil(5000, () -> !base.isSubscriptionValid()));
		assertEquals(1, extendPosts().size());
		assertEquals("1", savedOffset());
	}
}
