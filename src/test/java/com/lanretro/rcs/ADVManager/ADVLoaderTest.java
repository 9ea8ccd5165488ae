/*
 * Robolectric tests of one ad slot's pipeline, run against a local stub server that is started
 * before each test and stopped after. `load` drives the slot in one of two ways: through
 * `ADVView.setup`, which fetches the description over HTTP, or by handing text straight to
 * `ADVLoader`. It then pumps the main looper until the slot's callback fires, and requires exactly
 * one result. The tests cover the single and banner description forms, descriptions that count as
 * no ad, and the files kept or deleted under the app's files folder. They also check the offline
 * use of a stored description and the session cookie the server sees.
 */
package com.lanretro.rcs.ADVManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.ConnectionProperties;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ad pipeline a slot uses: ADVView fetches the description, ADVLoader parses it and gets the images. */
@RunWith(RobolectricTestRunner.class)
public class ADVLoaderTest {
	private static final String ADV = "http://localhost:8765/adv/";
	/**
	 * A single-form description: 300 × 200, an image folder plus file name, and a click URL.
	 */
	private static final String SINGLE = "var oas_taillex = 300; var oas_tailley = 200; var oas_urlimg = \"" + ADV + "img/\";"
			+ " var oas_file_gif = \"logo.png\"; var urlCliente = \"" + ADV + "click\"; ";
	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the properties a slot receives. The timeout goes in as text, while the context and
	 * view go in as objects.
	 */
	private ConnectionProperties slot(String url, String folder, ADVView view) {
		ConnectionProperties p = new ConnectionProperties();
		p.addProperty("mainURL", url);
		p.addProperty("fileName", "advTest");
		p.addProperty("localFolder", folder);
		p.addProperty("timeout", "15");
		p.addProperty("context", context);
		p.addProperty("ADVView", view);
		return p;
	}

	/** What the slot's callback receives: from ADVView.setup, or from ADVLoader given the text as ADVView would. */
	private ImageProperties load(ADVView view, String url, String folder, String text) throws Exception {
		List<ImageProperties> got = new ArrayList<>();
		IADVLoader caller = got::add;
		// Null text takes the full path, including the network fetch. Otherwise the loader parses
		// the given text as if `ADVView` had fetched it.
		if (text == null) {
			view.setCookiesContext(context);
			view.setup(slot(url, folder, view), caller);
		} else {
			ADVLoader loader = new ADVLoader();
			loader.setADVInformation(text);
			loader.setView(view);
			loader.setCaller(caller);
			loader.execute(slot(url, folder, view));
		}
		// Robolectric's paused main looper runs posted work only when idled. The loop allows up to
		// 500 rounds of 20 ms, about ten seconds, for the callback.
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Exactly one callback per load; a second one would fail here.
		assertEquals(1, got.size());
		return got.get(0);
	}

	/**
	 * Writes a file under the app's files folder, creating its parent folders first.
	 */
	private File stored(String folder, String name, String content) throws Exception {
		File f = new File(context.getFilesDir(), folder + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void singleFormIsFetchedWithTheSessionCookieParsedDownloadedAndShown() throws Exception {
		ADVView view = new ADVView(context);
		ImageProperties ad = load(view, ADV + "logo.txt?r=1", "ADV/LOGO", null);
		assertEquals(ImageProperties.IMAGE_VALID, ad.getImageStatus());
		assertSame(ad, view.getImageProperties());
		assertEquals(300, ad.getWidth());
		assertEquals(200, ad.getHeight());
		assertEquals(ADV + "img/logo.png", ad.getFullImageURL());
		assertEquals("http://localhost:8765/web/index.html", ad.imageLink);
		assertTrue(ad.isCliccabile());
		assertEquals(3000, ad.getAnimationTime());
		assertNull(ad.getFullImageURLManiglia());
		// `originalBitmap` holds the path of the image file saved in the slot's local folder.
		assertEquals(new File(context.getFilesDir(), "ADV/LOGO/defaulImage").getPath(), ad.originalBitmap);
		assertTrue(new File(context.getFilesDir(), "ADV/LOGO/advTest").isFile());

		// fitted into a 150 x 400 parent, keeping its proportions, then decoded at that size
		view.setADVImageSize(150, 400);
		ViewGroup.LayoutParams size = view.getLayoutParams();
		assertArrayEquals(new int[] { 150, 100 }, new int[] { size.width, size.height });
		// After the images are released, index 0 decodes the main image again at the fitted size
		// and keeps that bitmap as `imageBitmap`.
		ad.releaseImages();
		view.setADVImageBitmap(0, size.width, size.height);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertArrayEquals(new int[] { 150, 100 }, new int[] { shown.getWidth(), shown.getHeight() });
		assertSame(shown, ad.imageBitmap);

		// the session cookie the first answer set is kept and sent with the next description
		SharedPreferences session = context.getSharedPreferences("SessionCookies", Context.MODE_PRIVATE);
		// The first answer's cookie is saved in the "SessionCookies" preferences. The server logs
		// each description path with the cookie it received: none first, then the saved session.
		assertTrue(session.getBoolean("got_session_cookie", false));
		assertEquals("ADVSESSION=s1", session.getString("cookie", null));
		load(new ADVView(context), ADV + "intro.txt", "ADV/INTRO", null);
		assertEquals(Arrays.asList("/adv/logo.txt null", "/adv/intro.txt ADVSESSION=s1"), server.getAdvCookies());
	}

	@Test
	public void bannerFormGivesHandleAndBothFooters() throws Exception {
		ADVView view = new ADVView(context);
		ImageProperties ad = load(view, ADV + "piedone.txt", "ADV/BANNER", null);
		assertEquals(ImageProperties.IMAGE_VALID, ad.getImageStatus());
		// The banner form fills the handle and both footers' sizes (120 × 40, 768 × 90, 1024 × 90)
		// and has no main image URL.
		assertArrayEquals(new int[] { 120, 40, 768, 90, 1024, 90 }, new int[] { ad.getWidthManiglia(), ad.getHeightManiglia(),
				ad.getWidthPiedonePor(), ad.getHeightPiedonePor(), ad.getWidthPiedoneLan(), ad.getHeightPiedoneLan() });
		assertEquals("http://localhost:8765/web/index.html", ad.imageLinkPiedonePor);
		assertEquals("http://localhost:8765/web/index.html", ad.imageLinkPiedoneLan);
		assertTrue(ad.isAperturaAutomatica());
		assertEquals(5000, ad.getAnimationTime());
		assertNull(ad.getFullImageURL());
		for (String image : new String[] { "manigliaImage", "piedonePorImage", "piedoneLanImage" }) {
			assertTrue(image, new File(context.getFilesDir(), "ADV/BANNER/" + image).length() > 0);
		}
		// Index 1 selects the handle, so the view shows `imageBitmapManiglia` at 40 px high.
		view.setADVImageSize(ad.getWidthManiglia(), ad.getHeightManiglia(), 1);
		view.setADVImageBitmap(1, 120, 40);
		assertSame(ad.imageBitmapManiglia, ((BitmapDrawable) view.getDrawable()).getBitmap());
		assertEquals(40, ad.imageBitmapManiglia.getHeight());
	}

	@Test
	public void ghostEmptySpacerOrNoImageCountAsNone() throws Exception {
		// Each word sits in a comment appended to a valid description and makes it
		// `IMAGE_INVALID`. The empty case instead uses text with no image fields, which gives
		// `IMAGE_ERROR`. In all four cases the view is hidden, holds no properties, and the stale
		// image written just before is deleted.
		for (String word : new String[] { "ghost", "empty.gif", "spacer.gif", "" }) {
			File old = stored("ADV/G", "defaulImage", "old");
			ADVView view = new ADVView(context);
			String text = word.isEmpty() ? "var oas_taillex = 300; EndDate = \"2099-12-31\";" : SINGLE + "/* " + word + " */";
			ImageProperties ad = load(view, ADV + "x.txt", "ADV/G", text);
			assertEquals(word, word.isEmpty() ? ImageProperties.IMAGE_ERROR : ImageProperties.IMAGE_INVALID, ad.getImageStatus());
			assertEquals(word, View.GONE, view.getVisibility());
			assertNull(word, view.getImageProperties());
			assertFalse(word, old.exists());
		}
	}

	@Test
	public void droppingAnAdWithoutLocalFolderKeepsTheOtherAppFiles() throws Exception {
		File ad = new File(context.getFilesDir(), "advTest");
		File other = new File(context.getFilesDir(), "keep.xml");
		Files.write(ad.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(other.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		ImageProperties dropped = load(new ADVView(context), ADV + "x.txt", null, SINGLE + "/* ghost */");
		assertEquals(ImageProperties.IMAGE_INVALID, dropped.getImageStatus());
		assertFalse(ad.exists());
		assertTrue(other.isFile());
	}

	@Test
	public void offlineTheStoredAdCountsOnlyBeforeItsEndDate() throws Exception {
		// A null active network makes the device read as offline, so the stored description is
		// used instead of a fetch.
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		String[] endDates = { "EndDate = \"2099-12-31\";", "EndDate = \"2020-01-01\";", "" };
		for (String endDate : endDates) {
			stored("ADV/OFF", "advTest", SINGLE + endDate);
			File image = stored("ADV/OFF", "defaulImage", "png");
			ADVView view = new ADVView(context);
			ImageProperties ad = load(view, ADV + "logo.txt", "ADV/OFF", null);
			// Identity comparison holds because `endDate` is the very string object taken from
			// `endDates`.
			if (endDate == endDates[0]) {
				assertEquals(ImageProperties.IMAGE_VALID, ad.getImageStatus());
				assertEquals(image.getPath(), ad.originalBitmap);
			} else {
				// A past or missing end date gives a null result, a hidden view and a deleted
				// image.
				assertNull(endDate, ad);
				assertEquals(View.GONE, view.getVisibility());
				assertFalse(endDate, image.exists());
			}
		}
		// Offline, the server is never asked for a description.
		assertEquals(Arrays.asList(), server.getAdvCookies());
	}
}
