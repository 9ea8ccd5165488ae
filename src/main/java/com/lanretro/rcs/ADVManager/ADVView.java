package com.lanretro.rcs.ADVManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.HTTPSupport;
import com.lanretro.CommonObjects.ImageUtilities;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;

import org.apache.http.cookie.Cookie;

/**
 * The view of one ad slot. setup fetches the ad description at "mainURL" and hands it to an
 * ADVLoader, which downloads the images and stores the result here through setImageProperties.
 * The ad server's session cookie is kept in the SessionCookies preferences, so every slot of a
 * session sends the cookie that the first answer set.
 */
public class ADVView extends ImageButton {

	private ImageProperties imageProperties = null;
	private Context cookiesContext = null;
	private AsyncTask<?, ?, ?> pendingTask = null;
	private volatile boolean released = false;

	public ADVView(Context context) {
		super(context);
		// no button frame around the ad
		setBackgroundDrawable(null);
		setPadding(0, 0, 0, 0);
	}

	public void setCookiesContext(Context context) {
		cookiesContext = context;
	}

	public void setImageProperties(ImageProperties imageProperties) {
		this.imageProperties = imageProperties;
	}

	public ImageProperties getImageProperties() {
		return imageProperties;
	}

	/**
	 * Online the description is fetched on a worker thread; offline, or when the fetch fails,
	 * ADVLoader gets no text and reads the copy it stored last time.
	 */
	public void setup(final ConnectionProperties properties, final IADVLoader caller) {
		try {
			released = false;
			if (cookiesContext == null) {
				cookiesContext = (Context) properties.getProperty(ConnectionProperties.CONTEXT);
			}
			if (NetworkUtilities.isOnline(cookiesContext)) {
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return getADVInformation(properties);
					}

					@Override
					protected void onPostExecute(String advInformation) {
						startLoader(advInformation, properties, caller);
					}
				};
				pendingTask = task;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				startLoader(null, properties, caller);
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVView.setup", 16, tr);
		}
	}

	private void startLoader(String advInformation, ConnectionProperties properties, IADVLoader caller) {
		if (released) {
			return;
		}
		ADVLoader loader = new ADVLoader();
		loader.setADVInformation(advInformation);
		loader.setView(this);
		loader.setCaller(caller);
		pendingTask = loader;
		loader.execute(properties);
	}

	/**
	 * Reads the description text, or returns null when the server gives no 200 answer.
	 */
	private String getADVInformation(ConnectionProperties properties) {
		String advInformation = null;
		try {
			String url = (String) properties.getProperty(ConnectionProperties.MAIN_URL);
			ConnectionProperties request = new ConnectionProperties();
			request.addProperty(ConnectionProperties.MAIN_URL, url);

			// the slots give the timeout in seconds, HTTPSupport wants milliseconds
			Object timeout = properties.getProperty(ConnectionProperties.CONNECTION_TIMEOUT);
			if (timeout != null) {
				request.addProperty(ConnectionProperties.CONNECTION_TIMEOUT, String.valueOf(Integer.parseInt(timeout.toString().trim()) * 1000));
			}

			SharedPreferences settings = cookiesContext.getSharedPreferences(NetworkUtilities.SESSION_COOKIES, Context.MODE_PRIVATE);
			String cookie = settings.getString(NetworkUtilities.COOKIE, null);
			if (settings.getBoolean(NetworkUtilities.GOT_SESSION_COOKIES, false) && cookie != null) {
				request.resetCookies();
				for (String pair : cookie.split("; ")) {
					int separator = pair.indexOf('=');
					if (separator > 0) {
						request.setCoockiesValue(pair.substring(0, separator), pair.substring(separator + 1),
								Uri.parse(url).getHost(), "/", null, null);
					}
				}
			}

			HTTPSupport response = HTTPSupport.executeGet(request);
			if (response.statusCode == 200 && response.inputStream != null) {
				advInformation = Utilities.convertStreamToString(response.inputStream);
			}
			response.closeStream();

			// memorizza il cookie di sessione ricevuto
			if (response.cookiesList != null && !response.cookiesList.isEmpty()) {
				StringBuilder received = new StringBuilder();
				for (Cookie c : response.cookiesList) {
					if (received.length() > 0) {
						received.append("; ");
					}
					received.append(c.getName()).append('=').append(c.getValue());
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(NetworkUtilities.GOT_SESSION_COOKIES, true);
				editor.putString(NetworkUtilities.COOKIE, received.toString());
				editor.commit();
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVView.getADVInformation", 16, tr);
		}
		return advInformation;
	}

	/**
	 * Size of the single ad, from the description or the image itself.
	 */
	public void setADVImageSize() {
		try {
			setADVImageSize(imageProperties.getWidth(), imageProperties.getHeight(), 0);
		} catch (Throwable tr) {
			LogHandler.log("ADVView.setADVImageSize", 16, tr);
		}
	}

	/**
	 * Size of the single ad, reduced to fit the parent and keeping its proportions.
	 */
	public void setADVImageSize(int parentWidth, int parentHeight) {
		try {
			int w = imageProperties.getWidth();
			int h = imageProperties.getHeight();
			if (w > parentWidth) {
				h = (h * parentWidth) / w;
				w = parentWidth;
			}
			if (h > parentHeight) {
				w = (w * parentHeight) / h;
				h = parentHeight;
			}
			setADVImageSize(w, h, 0);
		} catch (Throwable tr) {
			LogHandler.log("ADVView.setADVImageSize", 16, tr);
		}
	}

	/**
	 * Sets the layout size, keeping the LayoutParams (and their rules) the view already has. An
	 * unknown size becomes WRAP_CONTENT. type: 0 single ad, 1 maniglia.
	 */
	public void setADVImageSize(int width, int height, int type) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		params.width = width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
		setLayoutParams(params);
	}

	/**
	 * Decodes the image file (type 0 single ad, 1 maniglia), scales it to width x height when both
	 * are known and shows it. Safe to call from a worker thread: the image is set on the UI
	 * thread.
	 */
	public void setADVImageBitmap(final int type, int width, int height) {
		try {
			String path = type == 1 ? imageProperties.originalBitmapManiglia : imageProperties.originalBitmap;
			Bitmap bitmap = ImageUtilities.bitmapFromFile(path, false);
			if (bitmap != null && width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				bitmap.recycle();
				bitmap = scaled;
			}
			final Bitmap image = bitmap;
			Runnable show = new Runnable() {
				public void run() {
					showBitmap(type, image);
				}
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				show.run();
			} else {
				new Handler(Looper.getMainLooper()).post(show);
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVView.setADVImageBitmap", 16, tr);
		}
	}

	private void showBitmap(int type, Bitmap image) {
		if (image == null) {
			return;
		}
		ImageProperties properties = imageProperties;
		if (released || properties == null) {
			image.recycle();
			return;
		}
		Bitmap old;
		if (type == 1) {
			old = properties.imageBitmapManiglia;
			properties.imageBitmapManiglia = image;
		} else {
			old = properties.imageBitmap;
			properties.imageBitmap = image;
		}
		setImageBitmap(image);
		if (old != null && old != image && !old.isRecycled()) {
			old.recycle();
		}
	}

	/**
	 * Stops a load still running and frees the bitmaps. Can be called more than once.
	 */
	public void release() {
		try {
			released = true;
			if (pendingTask != null) {
				pendingTask.cancel(false);
				pendingTask = null;
			}
			setImageDrawable(null);
			if (imageProperties != null) {
				imageProperties.releaseImages();
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVView.release", 16, tr);
		}
	}
}
