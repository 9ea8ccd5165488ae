package com.lanretro.rcs.ADVManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanretro.CommonObjects.LogHandler;

/**
 * One ad as ADVLoader parsed it: the raw text fields of the description, the paths of the
 * downloaded images (originalBitmap*) and the bitmaps decoded from them for display
 * (imageBitmap*).
 */
public class ImageProperties {

	public static final int IMAGE_VALID = 1;
	public static final int IMAGE_INVALID = 2;
	public static final int IMAGE_ERROR = 3;

	/**
	 * durata in ms quando la descrizione non riporta DurataAnimazione
	 */
	public static final int DEFAULT_ANIMATION_TIME = 5000;

	// Until ADVLoader marks it valid, an ad counts as an error.
	private int imageStatus = IMAGE_ERROR;

	//adv singolo
	public String height, width, imageLink, imageName, imageURL;

	//maniglia
	public String heightManiglia, widthManiglia, imageNameManiglia, imageURLManiglia;

	//piedone portrait e landscape
	public String heightPiedonePor, widthPiedonePor, imageNamePiedonePor, imageURLPiedonePor, imageLinkPiedonePor;
	public String heightPiedoneLan, widthPiedoneLan, imageNamePiedoneLan, imageURLPiedoneLan, imageLinkPiedoneLan;

	public String aperturaAutomatica, cliccable, animationTime, expiredDate;

	// paths of the image files, not bitmaps
	public String originalBitmap, originalBitmapManiglia, originalBitmapPiedoneLan, originalBitmapPiedonePor;

	public Bitmap imageBitmap, imageBitmapManiglia, imageBitmapPiedoneLan, imageBitmapPiedonePor;

	public int getImageStatus() {
		return imageStatus;
	}

	public void setImageStatus(int imageStatus) {
		this.imageStatus = imageStatus;
	}

	public String getFullImageURL() {
		return getFullURL(imageURL, imageName);
	}

	public String getFullImageURLManiglia() {
		return getFullURL(imageURLManiglia, imageNameManiglia);
	}

	public String getFullImageURLPiedoneLan() {
		return getFullURL(imageURLPiedoneLan, imageNamePiedoneLan);
	}

	public String getFullImageURLPiedonePor() {
		return getFullURL(imageURLPiedonePor, imageNamePiedonePor);
	}

	public int getWidth() {
		return getSize(width, originalBitmap, true);
	}

	public int getHeight() {
		return getSize(height, originalBitmap, false);
	}

	public int getWidthManiglia() {
		return getSize(widthManiglia, originalBitmapManiglia, true);
	}

	public int getHeightManiglia() {
		return getSize(heightManiglia, originalBitmapManiglia, false);
	}

	public int getWidthPiedonePor() {
		return getSize(widthPiedonePor, originalBitmapPiedonePor, true);
	}

	public int getHeightPiedonePor() {
		return getSize(heightPiedonePor, originalBitmapPiedonePor, false);
	}

	public int getWidthPiedoneLan() {
		return getSize(widthPiedoneLan, originalBitmapPiedoneLan, true);
	}

	public int getHeightPiedoneLan() {
		return getSize(heightPiedoneLan, originalBitmapPiedoneLan, false);
	}

	public boolean isAperturaAutomatica() {
		return isTrue(aperturaAutomatica);
	}

	public boolean isCliccabile() {
		return isTrue(cliccable);
	}

	/**
	 * tempo di visualizzazione in millisecondi
	 */
	public int getAnimationTime() {
		int time = getInt(animationTime);
		return time > 0 ? time : DEFAULT_ANIMATION_TIME;
	}

	/**
	 * Recycles the decoded bitmaps. The file paths stay, so the images can be decoded again.
	 */
	public synchronized void releaseImages() {
		imageBitmap = recycle(imageBitmap);
		imageBitmapManiglia = recycle(imageBitmapManiglia);
		imageBitmapPiedoneLan = recycle(imageBitmapPiedoneLan);
		imageBitmapPiedonePor = recycle(imageBitmapPiedonePor);
	}

	private static Bitmap recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return null;
	}

	/**
	 * The URL and the file name are joined with one slash. Null when either is missing.
	 */
	private static String getFullURL(String url, String name) {
		if (url == null || name == null || url.length() == 0 || name.length() == 0) {
			return null;
		}
		if (url.endsWith("/") || name.startsWith("/")) {
			return url + name;
		}
		return url + "/" + name;
	}

	private static String clean(String value) {
		return value == null ? null : value.replace("\"", "").replace("'", "").trim();
	}

	private static boolean isTrue(String value) {
		value = clean(value);
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
	}

	private static int getInt(String value) {
		value = clean(value);
		if (value != null && value.length() > 0) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LogHandler.log("ImageProperties.getInt", 16, e);
			}
		}
		return 0;
	}

	/**
	 * The size given in the description, or else the size of the downloaded image file; 0 when
	 * neither is known.
	 */
	private static int getSize(String value, String path, boolean isWidth) {
		int size = getInt(value);
		if (size <= 0 && path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			size = Math.max(isWidth ? options.outWidth : options.outHeight, 0);
		}
		return size;
	}
}
