package com.lanretro.document;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lanretro.AppHost;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.pdfviewer.RCSHomeActivity;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the hotspot tests: the subscriber's way from the launcher to today's pages, the screen
 * refresh Robolectric does not do, where a point of the annotation XML is drawn on screen, and taps.
 */
public abstract class PageHotspots {
	public AppHost host;
	private NetworkInfo network;

	@Before
	public void startServer() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
		host.server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		host.server.stop();
	}

	/** Launcher, home, today's edition, then "Accedi" on the subscription popup and the login form. */
	public DocumentGallery openPagesAsSubscriber() {
		host.launch();
		LogHandler.enableLog = true; // the app turns logging off (R.string.debug): swallowed faults are wanted
		assertTrue(host.runUntil(60000, () -> host.front() instanceof RCSHomeActivity));
		host.front().findViewById(R.id.homePreviewButton).performClick();
		assertTrue(host.runUntil(15000, () -> host.front() instanceof RCSMainActivity && popup() != null));
		popup().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(host.runUntil(10000, () -> host.front() instanceof RCSOptions));
		((EditText) host.front().findViewById(R.id.loginCredentialTextUser)).setText("mario.rossi@example.com");
		((EditText) host.front().findViewById(R.id.loginCredentialTextPassword)).setText("attivo2099");
		host.front().findViewById(R.id.loginAccedi).performClick();
		assertTrue(host.runUntil(20000, () -> host.front() instanceof RCSMainActivity
				&& DocumentControllerMain.getDocumentGallery().isGalleryEnable()));
		return DocumentControllerMain.getDocumentGallery();
	}

	public static AlertDialog popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The no-network alert of the app's messages is showing. */
	public boolean offlineAlertShown(Context c) {
		AlertDialog d = popup();
		IAppMessage m = DocumentControllerMain.getAppMessage();
		return d != null && m.getNoNetworkTitle(c).equals(String.valueOf(shadowOf(d).getTitle()))
				&& m.getNoNetworkMessage(c).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	public void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Runs the app while drawing the front screen, as the display does (Robolectric lays out but never draws). */
	public DocumentImageView showPage(DocumentGallery g) {
		assertTrue(host.runUntil(15000, () -> {
			View decor = host.front().getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			return pageView(g) != null && pageView(g).isCreateFirstPDF();
		}));
		return pageView(g);
	}

	public static DocumentImageView pageView(DocumentGallery g) {
		ViewGroup item = (ViewGroup) g.getSelectedView();
		for (int i = 0; item != null && i < item.getChildCount(); i++) {
			if (item.getChildAt(i) instanceof DocumentImageView) {
				return (DocumentImageView) item.getChildAt(i);
			}
		}
		return null;
	}

	/** What the view draws with drawBitmap: {width, height} of each bitmap and its matrix, the page first. */
	public static List<Object[]> drawnBitmaps(View v) {
		final List<Object[]> drawn = new ArrayList<Object[]>();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, Matrix m, Paint p) {
				drawn.add(new Object[] { new float[] { b.getWidth(), b.getHeight() }, new Matrix(m) });
			}
		});
		return drawn;
	}

	/**
	 * Where a point of the annotation XML (tenths of the PDF unit, shifted by -1 and +10 units) is drawn, in
	 * gallery coordinates: through the page bitmap's pixels per PDF unit and the matrix the page is drawn with.
	 */
	public static PointF onScreen(DocumentImageView page, float x10, float y10) {
		Object[] drawnPage = drawnBitmaps(page).get(0);
		float[] size = (float[]) drawnPage[0];
		float[] p = { (x10 / 10 - 1) * size[0] / DocumentConfiguration.PDF_WIDTH,
				(y10 / 10 + 10) * size[1] / DocumentConfiguration.PDF_HEIGHT };
		((Matrix) drawnPage[1]).mapPoints(p);
		return inGallery(page, p);
	}

	/** Centre of the one enlive icon drawn over the page's video or photo-gallery hotspot. */
	public static PointF iconCentre(DocumentImageView page) {
		List<Object[]> drawn = drawnBitmaps(page);
		assertTrue("page and one icon drawn: " + drawn.size(), drawn.size() == 2);
		float[] size = (float[]) drawn.get(1)[0];
		float[] c = { size[0] / 2, size[1] / 2 };
		((Matrix) drawn.get(1)[1]).mapPoints(c);
		return inGallery(page, c);
	}

	private static PointF inGallery(View page, float[] p) {
		View item = (View) page.getParent();
		return new PointF(p[0] + page.getLeft() + item.getLeft(), p[1] + page.getTop() + item.getTop());
	}

	public static void tap(View v, PointF p) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	public static void swipe(View v, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/**
	 * Runs a scroll animation frame by frame: while the looper idles Robolectric's clock stands still, so an
	 * animation that re-posts itself for "now" would never end.
	 */
	public static void animate(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int i = 0; i < 20 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
		}
	}

	public static View rightArrow(DocumentGallery g) {
		ViewGroup parent = (ViewGroup) g.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v.getTag() == g && ((RelativeLayout.LayoutParams) v.getLayoutParams())
					.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0) {
				return v;
			}
		}
		return null;
	}

	/** The swallowed exceptions logged by the named classes. */
	public static List<String> faultsIn(String... names) {
		List<String> out = new ArrayList<String>();
		for (String s : AppHost.swallowed()) {
			for (String n : names) {
				if (s.contains(n)) {
					out.add(s);
				}
			}
		}
		return out;
	}
}
