/*
 * Walks a subscriber to the second page and checks that the one enlive icon drawn there is centred
 * on the photo-gallery hotspot of the annotation XML. Tapping it offline must raise the app's
 * no-network alert and leave the reader in front. Online, it opens the photo gallery, whose photos
 * download into a folder and show title, counter and caption. A swipe moves to the second photo
 * and the zoom button toggles full screen. The square button closes the gallery, deletes its
 * folder and returns to the reader with no swallowed faults logged by the gallery classes.
 */
package com.lanretro.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretro.AppHost;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryHotspotTest extends PageHotspots {

	@Test
	public void enliveIconOverGalleryHotspotShowsPhotosWithTitleCountCaptionZoomAndCleansUp() {
		DocumentGallery gallery = openPagesAsSubscriber();
		showPage(gallery);
		rightArrow(gallery).performClick();
		assertTrue(host.runUntil(3000, () -> gallery.getSelectedItemPosition() == 1));
		DocumentImageView page = showPage(gallery);
		// p2.xml "gallery1": XPos 400 YPos 3300 WPos 3000 HPos 2200
		PointF icon = iconCentre(page);
		// The hotspot centre is X + W/2 = 1900 and Y + H/2 = 4400 tenths; onScreen turns these
		// into 189 and 450 PDF units before scaling them to the drawn page.
		PointF centre = onScreen(page, 400 + 1500, 3300 + 1100);
		assertEquals(centre.x, icon.x, 1.5f);
		assertEquals(centre.y, icon.y, 1.5f);

		// online(false) saves the active network info so that online(true) can put it back once
		// the alert is dismissed.
		online(false);
		tap(gallery, icon);
		assertTrue(host.runUntil(3000, () -> offlineAlertShown(host.front())));
		assertTrue(host.front() instanceof RCSMainActivity);
		popup().dismiss();
		online(true);

		tap(gallery, icon);
		assertTrue(host.runUntil(5000, () -> host.front() instanceof FotoGalleryActivity));
		FotoGalleryActivity activity = (FotoGalleryActivity) host.front();
		FotoGallery photos = (FotoGallery) activity.findViewById(R.id.fotogallery);
		// Photos load in the background, so the texts are read only after the middle photo has its
		// image and its wheel is hidden.
		assertTrue(host.runUntil(10000, () -> shownPhotoLoaded(photos)));
		List<String> texts = AppHost.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Il mercato coperto", "1 di 3", "L'ingresso su piazza")));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar_Media).getVisibility());
		File folder = new File(activity.getFilesDir(), FotoGallery.GALLERY_FOLDER);
		assertTrue(new File(folder, "gallery.xml").isFile() && new File(folder, "f1.jpg").isFile());

		// A leftward swipe to the next photo; animate then advances the clock in 16 ms frames so
		// that the scroll can finish.
		swipe(photos, 280, 40, 200);
		animate(800);
		assertTrue(host.runUntil(10000, () -> photos.getSelectedItemPosition() == 1 && shownPhotoLoaded(photos)));
		texts = AppHost.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("2 di 3", "I banchi della frutta")));
		assertTrue(new File(folder, "f2.jpg").isFile());

		View zoom = activity.findViewById(R.id.imagegallery_zoomButton);
		View box = activity.findViewById(R.id.imagegallery_relative);
		View caption = activity.findViewById(R.id.imagegallery_desc);
		// The gallery starts in full screen: the first click shrinks it to an 800-wide box without
		// the caption, and the second click restores both.
		zoom.performClick();
		assertFalse(photos.isFullScreen());
		assertEquals(View.GONE, caption.getVisibility());
		assertEquals(800, box.getLayoutParams().width);
		zoom.performClick();
		assertTrue(photos.isFullScreen());
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, box.getLayoutParams().width);

		activity.findViewById(R.id.imagegallery_squareButton).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(folder.exists());
		assertTrue(host.runUntil(5000, () -> host.front() instanceof RCSMainActivity));
		assertEquals(Collections.emptyList(), faultsIn("FotoGallery", "ImageGallery", "DocumentGallery"));
	}

	/** The photo in the middle shows its image and its wheel is gone. */
	private static boolean shownPhotoLoaded(FotoGallery photos) {
		View item = photos.getSelectedView();
		return item != null && ((ImageView) item.findViewById(R.id.galleryItem)).getDrawable() != null
				&& item.findViewById(R.id.galleryItemWheel).getVisibility() != View.VISIBLE;
	}
}
