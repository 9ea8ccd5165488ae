/*
 * Robolectric tests that check how the native layout is reached and parsed, each run against a
 * stub server that is started before the test and stopped after it. The first test goes from
 * launch through the home screen to the main activity, which starts on a non-native product. It
 * opens the subscription options and sends a page command through the WebView's JavaScript alert
 * handler. It then checks that the controller switches to the native product and that the issue's
 * files appear in the local folder. The second test parses a files index from memory and reads the
 * private image list by reflection.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.lanretro.AppHost;
import com.lanretro.corriere.viewer.CorriereMainActivity;
import com.lanretro.document.ConfigNativa;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.FilesIndexNativa;
import com.lanretro.document.RCSProduct;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The native layout of a product of type daily named RCSProduct.NATIVE_AVAILABLE_NAME. */
@RunWith(RobolectricTestRunner.class)
public class NativeLayoutTest {
	/**
	 * Replaced for every test in setUp, so no state carries from one test to the next.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
		// tearDown stops this server, so every test runs against a server it started itself.
		host.server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	@Test
	public void nativeProductOpenedFromStartLoadsItsLayout() {
		CorriereMainActivity main = host.launch();
		// Polls for up to 30 s until all three hold: the home activity is in front, its dialog is
		// shown, and the controller has loaded an issue.
		assertTrue(host.runUntil(30000, () -> host.front() instanceof RCSHomeActivity && ShadowDialog.getLatestDialog() != null
				&& main.getRCSController().getCurrentIssue() != null));
		// The dialog is dismissed before the home button bar is used.
		ShadowDialog.getLatestDialog().dismiss();
		// The first home item, tagged with index 0, leads back to the main activity.
		host.front().findViewById(R.id.homeButtonBar).findViewWithTag("homeButtonItem0")
				.findViewWithTag("homeButtonItemImage").performClick();
		assertTrue(host.runUntil(10000, () -> host.front() == main));
		DocumentControllerMain controller = main.getRCSController();
		// Shows the product is not yet native, so the check after the command shows a real switch.
		assertTrue(!controller.isCurrentProductNative());

		shadowOf(main).clickMenuItem(R.id.menu_abbonamento);
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions));
		// Gives the options page 300 ms to build its WebView before it is looked up.
		host.run(300);
		// Only direct children of optionsView are searched; if there is no WebView, child returns
		// null and the next line fails.
		WebView page = (WebView) child(host.front().findViewById(R.id.optionsView), WebView.class);
		// The alert text is the command, shaped "sfoglia/<date>/<product>/<page>"; the JsResult's
		// listener does nothing.
		shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(),
				"sfoglia/20240315/" + RCSProduct.NATIVE_AVAILABLE_NAME + "/1", new JsResult(r -> { }));

		assertTrue(host.runUntil(15000, () -> host.front() == main && controller.isCurrentProductNative()));
		ConfigNativa config = controller.getCurrentIssue().getConfigNat();
		assertTrue(config.isLoaded());
		File folder = new File(main.getFilesDir(), config.getIssueLocalFolder());
		// The thumbnail and icon are polled for up to 5 s, while the other files are expected to
		// be there by now.
		assertTrue(host.runUntil(5000, () -> new File(folder, "TH2_1.png").isFile() && new File(folder, "Icon_video.png").isFile()));
		assertTrue(new File(folder, "A_pages.zip").isFile());
		assertTrue(new File(folder, "A_1.xml").isFile());
		assertTrue(new File(folder, "nativa/filesIndex.xml").isFile());
		// Expects that no exception was swallowed at any point in the run.
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}

	@Test
	public void filesIndexKeepsOnlyThumbnailsAndIconsUpToABrokenEntry() throws Exception {
		// For the expected list to hold, the lowercase tag "file" must be read and the timestamp
		// "x" must become 0. Lowercase "th2_2.png" and the zip must be skipped, and the entry with
		// no nomefile must end the parse, so TH2_3.png is dropped.
		String xml = "<filesIndex><FILE nomefile=\"TH2_1.png\" path=\"nativa\" timestamp=\"5\"/>"
				+ "<file nomefile=\"Icon_play.png\" path=\"nativa/icone\" timestamp=\"x\"/>"
				+ "<FILE nomefile=\"th2_2.png\" path=\"nativa\"/><FILE nomefile=\"A_pages.zip\" path=\"nativa\"/>"
				+ "<FILE path=\"nativa\"/><FILE nomefile=\"TH2_3.png\" path=\"nativa\"/></filesIndex>";
		FilesIndexNativa index = new FilesIndexNativa(null, "20240315", "nativa/filesIndex.xml", "0");
		// The bytes are parsed directly, so no download or server is involved.
		index.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, null);
		List<String> images = new ArrayList<>();
		for (Object image : (List<?>) field(index, "imgsNat")) {
			// Each kept image is written as "path/name@timeStamp", for example
			// "nativa/TH2_1.png@5".
			images.add(field(image, "path") + "/" + field(image, "name") + "@" + field(image, "timeStamp"));
		}
		assertEquals(Arrays.asList("nativa/TH2_1.png@5", "nativa/icone/Icon_play.png@0"), images);
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, and throws
	 * NoSuchFieldException if the name is absent.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Checks only direct children and returns the first match, or null; a parent that is not a
	 * ViewGroup throws ClassCastException.
	 */
	private static View child(View parent, Class<?> type) {
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
			if (type.isInstance(((ViewGroup) parent).getChildAt(i))) {
				return ((ViewGroup) parent).getChildAt(i);
			}
		}
		return null;
	}
}
