/*
 * A Robolectric test of the video hotspot on a subscriber's page. It checks that the icon sits on
 * the hotspot's centre and that a tap while offline raises an alert while the main activity stays
 * in front. Once online, the same tap opens `VideoActivity` playing the clip with its caption and
 * controls. The test then toggles full screen with the zoom button and closes the player, which
 * stops the video and returns to the main screen with no faults recorded.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import com.lanretro.AppHost;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoHotspotTest extends PageHotspots {

	@Test
	public void enliveIconOverVideoHotspotPlaysClipWithCaptionZoomAndClose() {
		DocumentGallery gallery = openPagesAsSubscriber();
		DocumentImageView page = showPage(gallery);
		// p1.xml "video1": XPos 400 YPos 4000 WPos 2500 HPos 1800; its icon sits on the hotspot's centre
		PointF icon = iconCentre(page);
		// The hotspot's centre in page units is 400 + 2500/2 = 1650 across and 4000 + 1800/2 =
		// 4900 down, converted to screen points by `onScreen`.
		PointF centre = onScreen(page, 400 + 1250, 4000 + 900);
		assertEquals(centre.x, icon.x, 1.5f);
		assertEquals(centre.y, icon.y, 1.5f);

		// While offline the tap must not open the player. The alert popup is dismissed and the
		// network restored before the real tap.
		online(false);
		tap(gallery, icon);
		assertTrue(host.runUntil(3000, () -> offlineAlertShown(host.front())));
		assertTrue(host.front() instanceof RCSMainActivity);
		popup().dismiss();
		online(true);

		tap(gallery, icon);
		assertTrue(host.runUntil(5000, () -> host.front() instanceof VideoActivity));
		VideoActivity activity = (VideoActivity) host.front();
		// The short run lets the activity start the video before its state is read.
		host.run(300);
		CustomVideoView video = (CustomVideoView) activity.findViewById(R.id.video);
		assertEquals("http://localhost:8765/video/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertTrue(AppHost.texts(activity).contains("Il video del parco"));
		assertNotNull(video.getVideoMediaController());
		assertTrue(video.isFullScreen());

		ImageButton zoom = (ImageButton) activity.findViewById(R.id.videoZoomButton);
		View background = activity.findViewById(R.id.videoBackground);
		assertNotNull(zoom.getDrawable());
		// The first click leaves full screen: the button then shows the zoom-in image and the
		// background becomes visible.
		zoom.performClick();
		assertFalse(video.isFullScreen());
		assertSame(video.getZoomInImage(), bitmap(zoom));
		assertEquals(View.VISIBLE, background.getVisibility());
		zoom.performClick();
		assertTrue(video.isFullScreen());
		assertSame(video.getZoomOutImage(), bitmap(zoom));
		assertEquals(View.INVISIBLE, background.getVisibility());

		activity.findViewById(R.id.videoCloseButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		// After closing, the zoom-in image is null, so the player's bitmaps have been let go.
		assertNull(video.getZoomInImage());
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));
		// No faults may be recorded under the video, gallery or page view names during the whole
		// flow.
		assertEquals(Collections.emptyList(), faultsIn("Video", "DocumentGallery", "DocumentImageView"));
	}

	/**
	 * Assumes the button's drawable is a `BitmapDrawable`; any other kind throws
	 * `ClassCastException`.
	 */
	private static Bitmap bitmap(ImageButton b) {
		return ((BitmapDrawable) b.getDrawable()).getBitmap();
	}
}
