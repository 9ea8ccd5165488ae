/*
 * Supplies the item views of a photo gallery. getView inflates an item view, frees the bitmaps of
 * the items KEEP_AROUND positions away, and either shows the item's bitmap or starts loadImage.
 * loadImage pushes a download onto the shared stack connection manager when online and needToLoad
 * asks for it; otherwise it goes straight to decodeImage. decodeImage reads the stored file on a
 * new thread and hands the bitmap to the item on the UI thread, where the item also leaves the
 * loading set.
 */
package com.lanretro.document;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.ImageUtilities;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The photos of FotoGallery. Each photo is downloaded into its item's folder (galleryFolder) and
 * decoded on a worker thread; a spinner is shown until then. Only the photos near the shown one
 * keep their bitmap.
 */
public class ImageGalleryAdapter extends BaseAdapter {

	/**
	 * Bitmaps this many positions away from the one shown are freed.
	 */
	private static final int KEEP_AROUND = 3;

	private ArrayList<FotoGalleryItem> imageGalleryItems;
	/**
	 * Held weakly, so decodeImage gives up when the activity has been collected before a decode
	 * starts.
	 */
	private WeakReference<Activity> clientActivity;
	/**
	 * Items whose load is under way; add returns false for an item already here, so a second
	 * getView for it starts no second load, and decodeImage's UI-thread step removes it.
	 */
	private HashSet<FotoGalleryItem> loading = new HashSet<FotoGalleryItem>();

	public ImageGalleryAdapter(ArrayList<FotoGalleryItem> imageGalleryItems, Activity activity) {
		this.imageGalleryItems = imageGalleryItems;
		this.clientActivity = new WeakReference<Activity>(activity);
	}

	@Override
	public int getCount() {
		return imageGalleryItems != null ? imageGalleryItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return imageGalleryItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is never reused.
		View itemView = LayoutInflater.from(clientActivity.get()).inflate(R.layout.fotogallery_item, parent, false);
		try {
			// With KEEP_AROUND 3, showing position 5 cleans items 2 and 8; cleanItem skips
			// positions outside the list, so showing position 1 only cleans item 4.
			cleanItem(position - KEEP_AROUND);
			cleanItem(position + KEEP_AROUND);
			FotoGalleryItem item = imageGalleryItems.get(position);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.galleryItem);
			View wheel = itemView.findViewById(R.id.galleryItemWheel);
			// The spinner travels with the view, so a load that ends later hides the right one.
			imageView.setTag(wheel);
			item.setImageView(imageView);
			// A recycled bitmap cannot be drawn, so it counts as missing and the photo is loaded
			// again.
			if (item.getBitmapImage() != null && !item.getBitmapImage().isRecycled()) {
				item.refreshImageView();
				wheel.setVisibility(View.INVISIBLE);
			} else {
				wheel.setVisibility(View.VISIBLE);
				loadImage(item);
			}
		} catch (Throwable e) {
			LogHandler.log("ImageGalleryAdapter.getView", 4, e);
		}
		return itemView;
	}

	private void cleanItem(int position) {
		if (position >= 0 && position < imageGalleryItems.size()) {
			imageGalleryItems.get(position).clean();
		}
	}

	/**
	 * Downloads the photo when online and not cached (or stale), then decodes the stored copy.
	 */
	private void loadImage(final FotoGalleryItem item) {
		// Without a URL there is nothing to fetch or decode, so the item is not marked as loading.
		if (item.getImageURL() == null || !loading.add(item))
			return;
		ConnectionProperties cp = new ConnectionProperties();
		cp.addProperty("mainURL", item.getImageURL());
		cp.addProperty("fileName", item.getImageName());
		cp.addProperty("localFolder", item.getImageLocalFolder());
		cp.addProperty("timeout", 15000);
		cp.addProperty("context", clientActivity.get());
		cp.addProperty("timeToLive", 60);
		cp.addProperty("callParse", false);
		cp.addProperty("listener", new RemoteCallListener() {
			public void parse(InputStream iStream, ConnectionProperties cp, HTTPUtility httpSupport) {
			}

			public void onRemoteCallComplete(ConnectionProperties cp, HTTPUtility httpSupport) {
				decodeImage(item);
			}
		});
		boolean online = NetworkUtilities.isOnline(clientActivity.get());
		// Records whether the photo comes from the stored copy because the device is offline.
		item.setOfflineImage(!online);
		// The download's completion callback leads to decodeImage, the same step the else branch
		// takes at once for a stored copy that is still usable or when offline.
		if (online && NetworkUtilities.needToLoad(cp)) {
			RemoteCallTask.stackConnectionManager.push(cp, ConnectionManager.STACK_CONNECTION_MANAGER);
		} else {
			decodeImage(item);
		}
	}

	private void decodeImage(final FotoGalleryItem item) {
		Thread imageThread = new Thread(new Runnable() {
			public void run() {
				final Activity activity = clientActivity.get();
				if (activity == null)
					return;
				final Bitmap bitmap = ImageUtilities.bitmapFromFile(activity, item.getImageLocalFolder() + "/" + item.getImageName());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Removed before any check, so a later getView can start a new load even
						// when this result is thrown away.
						loading.remove(item);
						// The gallery may have been closed meanwhile and its items dropped.
						if (imageGalleryItems == null || !imageGalleryItems.contains(item)) {
							if (bitmap != null)
								bitmap.recycle();
							return;
						}
						item.clean();
						item.setBitmapImage(bitmap);
						item.refreshImageView();
						// The tag is the spinner that getView stored on the item's current view,
						// so this hides the spinner of that view.
						if (item.getImageView() != null && item.getImageView().getTag() instanceof View) {
							((View) item.getImageView().getTag()).setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		});
		// Each decode gets its own thread; nothing limits how many run at once.
		imageThread.setPriority(Thread.NORM_PRIORITY);
		imageThread.start();
	}
}
