package com.lanretro.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanretro.AppHost;
import com.lanretro.rcs.pdfviewer.RCSApplication;
import com.lanretro.rcs.pdfviewer.RCSHomeActivity;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The reader as a person uses it, for the gallery tests. Android's part beyond AppHost: the screen is drawn (pages
 * load from onDraw), time passes while posted frames run (the gallery's scroller reposts itself), and touches are
 * real pointer sequences. Real bitmap decoding, so a file that is not an image does not decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderHost {
	protected AppHost host;
	protected RCSMainActivity main;

	/** Server data: the sample, or a copy changed by {@link #changeData(Path)}. */
	@Before
	public void startServer() throws Exception {
		Path data = new File("stubs/server/data").toPath();
		Path copy = Files.createTempDirectory("reader-data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(data.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		changeData(copy);
		// the app keeps its product file (and with it the activity that loads files) in a static
		RCSApplication.setProductFile(null);
		host = new AppHost();
		host.server = StubServer.start(AppHost.PORT, copy.toFile());
	}

	protected void changeData(Path data) throws Exception {
	}

	@After
	public void stopServer() {
		host.server.stop();
	}

	/** Launches the app and, from the home screen, opens the gallery box with this link (null: the front page). */
	protected DocumentGallery openFromHome(String link) {
		main = host.launch();
		AppHost.enableLogs();
		if (!host.runUntil(30000, () -> host.front() instanceof RCSHomeActivity)) {
			throw new AssertionError("no home screen: " + host.screensShown);
		}
		host.runUntil(10000, () -> main.getRCSController().getCurrentIssue() != null);
		host.run(500);
		View box = host.front().findViewById(com.lanretro.rcs.viewer.R.id.homePreviewButton);
		if (link != null) {
			ViewGroup bar = (ViewGroup) host.front().findViewById(com.lanretro.rcs.viewer.R.id.homeButtonBar);
			for (int i = 0; i < 5; i++) {
				if (link.equals(main.getHomeInterface().getRcsHpFile().getGalleryBox(i).getLink())) {
					box = bar.findViewWithTag("homeButtonItem" + i).findViewWithTag("homeButtonItemImage");
				}
			}
		}
		box.performClick();
		host.runUntil(10000, () -> host.front() == main);
		settle(15000, () -> !pages().isEmpty() && pages().get(0).isCreateFirstPDF());
		return gallery();
	}

	protected static DocumentGallery gallery() {
		return DocumentControllerMain.getDocumentGallery();
	}

	/** The page views of the item on screen. */
	protected static List<DocumentImageView> pages() {
		List<DocumentImageView> out = new ArrayList<DocumentImageView>();
		ViewGroup item = (ViewGroup) gallery().getSelectedView();
		for (int i = 0; item != null && i < item.getChildCount(); i++) {
			if (item.getChildAt(i) instanceof DocumentImageView) {
				out.add((DocumentImageView) item.getChildAt(i));
			}
		}
		return out;
	}

	/** Where a page view's image is on screen. */
	protected static RectF onScreen(DocumentImageView page) {
		RectF r = new RectF(page.getImageFrame());
		page.getCurrentTransformationMatrix().mapRect(r);
		return r;
	}

	protected static boolean allShown() {
		for (DocumentImageView page : pages()) {
			if (!page.isCreateFirstPDF()) {
				return false;
			}
		}
		return !pages().isEmpty();
	}

	/** The screen running: posted frames with time passing, the window drawn, started activities brought up. */
	protected boolean settle(long maxMillis, BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < 50 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			Activity front = host.front();
			if (front == main && !main.isFinishing()) {
				View d = main.getWindow().getDecorView();
				d.draw(new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()),
						Bitmap.Config.ARGB_8888)));
			}
			if (condition != null && condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition == null;
	}

	protected void settle(long millis) {
		settle(millis, null);
	}

	/** Signs in through the app's client, as the options screen does. */
	protected void login(String user, String password) {
		MobilePayClient.getMobilePayClient().runLogin(user, password);
		host.runUntil(10000, () -> MobilePayClient.getMobilePayClient().getLoginItem() != null
				&& MobilePayClient.getMobilePayClient().getLoginItem().isStatusSuccess()
				&& RCSMainActivity.getActivity().getMobilePayClient().isSubscriptionValid() == user.startsWith("mario"));
		settle(1000);
	}

	protected File issueFolder(String product, String issue) {
		return new File(main.getFilesDir(), "lanretroDocument/" + product + "/" + issue);
	}

	protected static MotionEvent touch(long down, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A quick horizontal swipe across the gallery from x0 to x1. */
	protected void fling(float x0, float x1) {
		View g = gallery();
		long t = SystemClock.uptimeMillis();
		float y = g.getHeight() / 2f;
		g.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x0, y));
		g.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_MOVE, (2 * x0 + x1) / 3, y));
		g.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + 2 * x1) / 3, y));
		g.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, x1, y));
		settle(1500);
	}

	protected void doubleTap(float x, float y) {
		View g = gallery();
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
		g.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
		g.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y));
		g.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y));
		settle(500);
	}

	/** One finger from (x0,y0) to (x1,y1). */
	protected void drag(float x0, float y0, float x1, float y1) {
		View g = gallery();
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x0, y0));
		g.dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2));
		g.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1));
		g.dispatchTouchEvent(touch(t, t + 300, MotionEvent.ACTION_UP, x1, y1));
		settle(300);
	}

	/** Two fingers, around the gallery centre, from a spread of `from` pixels to `to` pixels. */
	protected void pinch(float from, float to) {
		View g = gallery();
		float cx = g.getWidth() / 2f, cy = g.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		g.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy));
		g.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, cx - from / 2, cy, cx + from / 2, cy));
		g.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, cx - to / 2, cy, cx + to / 2, cy));
		g.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, cy, cx + to / 2, cy));
		g.dispatchTouchEvent(touch(t, t + 60, MotionEvent.ACTION_UP, cx - to / 2, cy));
		settle(500);
	}

	/** The gallery's arrow buttons, added beside it: {left, right}. */
	protected static View[] arrows() {
		ViewGroup parent = (ViewGroup) gallery().getParent();
		int i = parent.indexOfChild(gallery());
		View a = parent.getChildAt(i + 1), b = parent.getChildAt(i + 2);
		return a.getLeft() < b.getLeft() ? new View[] { a, b } : new View[] { b, a };
	}
}
