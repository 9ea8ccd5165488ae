/*
 * Fetches one thumbnail bitmap for a ThumbItem and puts it into the item's image view.
 * downloadImgAtURL records the item, the activity and the progress wheel, then builds a connection
 * description. If a fetch is needed and the device is online, it pushes that description onto the
 * shared stack connection manager; otherwise it decodes the stored file on a background thread. As
 * the request's listener, parse decodes the response into the item's bitmap, and
 * onRemoteCallComplete shows that bitmap or falls back to the stored file. Image-view updates
 * synchronize on the item and clear its loading flag.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.ImageUtilities;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.DocumentConfiguration;
import com.lanretro.document.ThumbItem;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ThumbAsyncLoader implements RemoteCallListener{

	/**
	 * Held weakly, so this loader does not keep the activity alive while a request is queued.
	 */
	private WeakReference<Activity> clientActivity;

	/**
	 * The callbacks read item and wheel, so they act on whatever the most recent downloadImgAtURL
	 * call stored here.
	 */
	private ThumbItem item;

	private ProgressBar wheel;

	/**
	 * Builds the key/value request description from the item's URL, file name and local folder,
	 * with this loader as listener. timeStamp is added only when the item has one.
	 */
	private ConnectionProperties createItemConnectionPropertyObject(ThumbItem itemGallery) {
		ConnectionProperties itemConnectionProperty = new ConnectionProperties();

		itemConnectionProperty.addProperty("mainURL",itemGallery.getThumbURL());
		itemConnectionProperty.addProperty("fileName",itemGallery.getImageName());
		itemConnectionProperty.addProperty("localFolder", itemGallery.getThumbLocalFolder());
		itemConnectionProperty.addProperty("timeout",15000);
		itemConnectionProperty.addProperty("context",clientActivity.get());
		itemConnectionProperty.addProperty("listener",this);
		if (itemGallery.getTimestamp()!=null){
			itemConnectionProperty.addProperty("timeStamp",itemGallery.getTimestamp());
		}
		// Cookie settings are applied only when cookies are enabled; a null version or secure
		// string is passed through as null instead of being parsed.
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			itemConnectionProperty.resetCookies();
			itemConnectionProperty.setCoockiesValue( DocumentConfiguration.COOKIE_NAME,
					DocumentConfiguration.COOKIE_VALUE, 
					DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION==null? null:Integer.parseInt(DocumentConfiguration.COOKIE_VERSION), 
					DocumentConfiguration.COOKIE_SECURE==null? null:Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}

		// Defaults to 60; the imageTimeToLive resource overrides it when it parses, e.g. "120"
		// gives 120, while "abc" throws, the throw is swallowed and 60 stays.
		int timeToLive = 60;
		try {
			timeToLive = Integer.parseInt(clientActivity.get().getString(R.string.imageTimeToLive));
		} catch (Throwable all) {}
		itemConnectionProperty.addProperty("timeToLive",timeToLive);

		return itemConnectionProperty;
	}

	/**
	 * With a null or empty thumb URL nothing happens: the wheel is untouched and the item's
	 * loading flag stays as the caller left it.
	 */
	public void downloadImgAtURL(ThumbItem itemGallery, ProgressBar wheel, Activity clientActivity) {

		item=itemGallery;
		this.clientActivity = new WeakReference<Activity>(clientActivity);
		this.wheel=wheel;

		if (itemGallery.getThumbURL()!=null && itemGallery.getThumbURL().length()>0){
			ConnectionProperties itemCP = createItemConnectionPropertyObject(itemGallery);
			// The wheel is shown only for a real network fetch; both local paths hide it straight
			// away.
			if (NetworkUtilities.needToLoad(itemCP)) {
				if (NetworkUtilities.isOnline(this.clientActivity.get())) {
					showProgressWheel(this.wheel);
					LogHandler.log("ImageAsyncLoader.downloadImgAtURL url: " + itemGallery.getThumbURL(), 16);
					RemoteCallTask.stackConnectionManager.push(itemCP, ConnectionManager.STACK_CONNECTION_MANAGER);
				} else {
					loadLocalImage();
					hideProgressWheel(this.wheel);
				}
			} else {
				loadLocalImage();
				hideProgressWheel(this.wheel);
			}
		}
	}

	/**
	 * Does nothing if the item already holds a live bitmap. Otherwise it decodes the stored file
	 * off the UI thread and posts the view update back to it.
	 */
	private void loadLocalImage() {
		if (item.getBitmapImage() == null || item.getBitmapImage().isRecycled()) {
			Thread imageThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LogHandler.log("loadLocalImage url: " + item.getImageName() , 16);
					Bitmap storedImage = ImageUtilities.bitmapFromFile(clientActivity.get(), item.getThumbLocalFolder()+"/"+item.getImageName());
					item.setBitmapImage(storedImage);
					RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Same lock as onRemoteCallComplete, so the two never set the image
							// view at once; the loading flag is cleared even when decoding gave no
							// usable bitmap.
							synchronized (item) {
								if(item.getBitmapImage()!=null && !item.getBitmapImage().isRecycled()){
									item.getImageView().setImageBitmap(item.getBitmapImage() );
									item.setImagePlaceholder(false);
								}
								item.setLoading(false);                                
							}
						}
					});
				}
			});
			imageThread.setPriority(Thread.MAX_PRIORITY);
			imageThread.start();

		}
	}

	private void hideProgressWheel(ProgressBar wheel) {
		if(wheel!=null){
			wheel.setVisibility(View.INVISIBLE);
		}
	}

	private void showProgressWheel(ProgressBar wheel) {
		if(wheel!=null){
			ViewParent p = wheel.getParent();
			if (p!=null){
				if (p!=null){
					p.bringChildToFront(wheel);            
				}
			}
			wheel.setVisibility(View.VISIBLE);            
		}
	}


	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {

		try {
			// Decodes only when a stream arrived and the item has no live bitmap, so a bitmap set
			// meanwhile by loadLocalImage is not overwritten.
			if (inputStream!=null && (item.getBitmapImage()==null || item.getBitmapImage().isRecycled())){
				BitmapFactory.Options options = new BitmapFactory.Options();            

				options.inPurgeable = true; 
				options.inInputShareable = true; 
				options.inTempStorage = new byte[16 * 1024];

				Bitmap image = null;
				image = BitmapFactory.decodeStream(inputStream, null, options);    
				// decodeStream returns null for undecodable data, which leaves the bitmap null and
				// sends onRemoteCallComplete to the local file.
				item.setBitmapImage(image);
				System.gc();
				Thread.yield(); 
			}
		} catch (Throwable e) {
			LogHandler.log("ImageAsyncLoader.parse image: " + item.getImageName() , 4,e);
		}		
	}

	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {
		// Acts only while the item is still marked loading; the wheel is hidden on both branches.
		if(item.isLoading()){
			if(item.getBitmapImage()!=null){
				synchronized (item) {
					// Rechecked inside the lock because the bitmap may have been recycled since
					// the unlocked check.
					if(item.getBitmapImage()!=null && !item.getBitmapImage().isRecycled()){
						item.getImageView().setImageBitmap(item.getBitmapImage());
						item.setImagePlaceholder(false);
					}
					LogHandler.log("ImageAsyncLoader.onRemoteCallComplete set image: " + item.getPagePosition() , 4,true);            
					item.setLoading(false);
				}
			}else{
				LogHandler.log("ImageAsyncLoader.onRemoteCallComplete local image: " + item.getPagePosition() , 4,true);
				// This branch leaves the loading flag set here; loadLocalImage clears it later on
				// the UI thread.
				loadLocalImage();
			}
			hideProgressWheel(wheel);
		}
	}

	/**
	 * InputStream wrapper whose skip keeps going until n bytes are skipped or the stream ends.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// When the wrapped skip makes no progress, one byte is read to move forward or to
				// detect end of stream. For example, with n=10, skips of 4 then 0 and then a
				// successful read give a total of 5, and the loop goes on; it returns less than n
				// only at end of stream.
				if (bytesSkipped == 0L) {
					int readByte = read();
					if (readByte < 0) {
						break;  // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
