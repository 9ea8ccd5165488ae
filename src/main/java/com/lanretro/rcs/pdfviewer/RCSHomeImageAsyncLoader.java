/*
 * Decides whether a home-screen image must be fetched, then either queues the download and shows
 * the wheel, or decodes the stored copy on a worker thread. A finished download hands its stream
 * to parse, which decodes into pendingImage under the object lock. onRemoteCallComplete then shows
 * that bitmap, or rereads the stored file when nothing was decoded. releaseImage takes the same
 * lock and sets released, so a load still running recycles its bitmap instead of showing it.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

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

/**
 * Loads one image of the home screen into its view. The file is kept in
 * filesDir/localFolder/localFileName and downloaded again only when the box timestamp is newer
 * than that file (or, without a timestamp, when it is older than imageTimeToLive minutes).
 */
public class RCSHomeImageAsyncLoader implements RemoteCallListener {

	/**
	 * Held weakly so a queued download or decoding thread does not keep a closed screen alive;
	 * loadLocalImage stops once it is cleared.
	 */
	private WeakReference<Activity> clientActivity;
	private ImageView view;
	private ProgressBar wheel;
	private String localImage;
	private Bitmap image = null;
	// decoded on the download thread, shown in onRemoteCallComplete
	private Bitmap pendingImage = null;
	/**
	 * Set only by releaseImage and never cleared, so after a release this loader shows nothing
	 * more; volatile because worker threads read it.
	 */
	private volatile boolean released = false;

	public RCSHomeImageAsyncLoader() {
		super();
	}

	public void downloadImgAtURL(ImageView view, ProgressBar wheel, String url, String localFileName, String localFolder,
			Activity clientActivity, long timestamp) {
		this.view = view;
		this.wheel = wheel;
		this.clientActivity = new WeakReference<Activity>(clientActivity);
		this.localImage = localFolder + "/" + localFileName;

		try {
			// A null or empty URL skips the network and goes straight to the stored file.
			if (url != null && url.length() > 0) {
				ConnectionProperties itemCP = new ConnectionProperties();
				itemCP.addProperty("mainURL", url);
				itemCP.addProperty("fileName", localFileName);
				itemCP.addProperty("localFolder", localFolder);
				itemCP.addProperty("timeout", 15000);
				itemCP.addProperty("context", clientActivity);
				itemCP.addProperty("listener", this);
				// 0 means the box has no timestamp
				if (timestamp > 0) {
					itemCP.addProperty("timeStamp", Long.valueOf(timestamp));
				}
				// A missing or non-numeric imageTimeToLive resource keeps the default; the failure
				// is only logged.
				int timeToLive = NetworkUtilities.DEFAULT_TIME_TO_LIVE;
				try {
					timeToLive = Integer.parseInt(clientActivity.getString(R.string.imageTimeToLive));
				} catch (Throwable tr) {
					LogHandler.log("RCSHomeImageAsyncLoader.imageTimeToLive", 16, tr);
				}
				itemCP.addProperty("timeToLive", timeToLive);

				// The download is queued only when the file is stale and the device is online;
				// otherwise the stored copy is shown even if outdated.
				if (NetworkUtilities.needToLoad(itemCP) && NetworkUtilities.isOnline(clientActivity)) {
					showProgressWheel();
					LogHandler.log("RCSHomeImageAsyncLoader.downloadImgAtURL url: " + url, 16);
					RemoteCallTask.defaultManager.push(itemCP, ConnectionManager.DEFAULT_CONNECTION_MANAGER);
					// The wheel stays up until the completion callback reaches showImage or
					// loadLocalImage.
					return;
				}
			}
			loadLocalImage();
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeImageAsyncLoader.downloadImgAtURL", 16, tr);
		}
	}

	/**
	 * Decodes the stored file on a worker thread and sets it on the UI thread.
	 */
	private void loadLocalImage() {
		final Activity activity = clientActivity.get();
		// Every path hides the wheel: here directly, otherwise in showImage, which also accepts a
		// null bitmap.
		if (activity == null || released) {
			hideProgressWheel();
			return;
		}
		Thread imageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap storedImage = ImageUtilities.bitmapFromFile(activity, localImage);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showImage(storedImage);
					}
				});
			}
		});
		imageThread.start();
	}

	private void showImage(Bitmap bitmap) {
		hideProgressWheel();
		if (bitmap == null) {
			return;
		}
		if (released) {
			bitmap.recycle();
			return;
		}
		// The new bitmap reaches the view before the old one is recycled, so the view never draws
		// a recycled bitmap; the identity check spares a bitmap set twice.
		Bitmap old = image;
		image = bitmap;
		view.setImageBitmap(bitmap);
		if (old != null && old != bitmap && !old.isRecycled()) {
			old.recycle();
		}
	}

	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {
		try {
			// the stream is the stored copy just written by RemoteCallTask
			if (inputStream != null && !released) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[16 * 1024];
				Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, options);
				// Checked under releaseImage's lock, so a release during decoding either recycles
				// pendingImage itself or is seen here; a null decode leaves pendingImage as it
				// was.
				synchronized (this) {
					if (decoded != null && released) {
						decoded.recycle();
					} else if (decoded != null) {
						pendingImage = decoded;
					}
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeImageAsyncLoader.parse image: " + localImage, 16, tr);
		}
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
		Bitmap decoded;
		// Taken and cleared under the lock so the bitmap has one owner: shown here or recycled by
		// releaseImage.
		synchronized (this) {
			decoded = pendingImage;
			pendingImage = null;
		}
		if (decoded != null) {
			showImage(decoded);
		} else {
			// nothing new arrived: fall back to the stored file
			loadLocalImage();
		}
	}

	/**
	 * Recycles the image and removes it from the view if the view still shows it. A load still
	 * running is dropped when it ends.
	 */
	public synchronized void releaseImage() {
		released = true;
		try {
			Bitmap bitmap = image;
			image = null;
			if (pendingImage != null) {
				pendingImage.recycle();
				pendingImage = null;
			}
			if (bitmap != null) {
				// The view is cleared only while it still shows this loader's bitmap, so an image
				// set since by other code stays.
				Drawable drawable = view != null ? view.getDrawable() : null;
				if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == bitmap) {
					view.setImageDrawable(null);
				}
				bitmap.recycle();
			}
		} catch (Throwable tr) {
			LogHandler.log("RCSHomeImageAsyncLoader.releaseImage", 16, tr);
		}
	}

	private void hideProgressWheel() {
		if (wheel != null) {
			wheel.setVisibility(View.INVISIBLE);
		}
	}

	private void showProgressWheel() {
		if (wheel != null) {
			// Brought to the front of its parent so siblings drawn later do not cover it.
			ViewParent p = wheel.getParent();
			if (p != null) {
				p.bringChildToFront(wheel);
			}
			wheel.setVisibility(View.VISIBLE);
		}
	}
}
