/*
 * Loads bitmaps from files and releases bitmaps held by drawables. The overloads that take a
 * Context turn a relative name into a path under the app's private files directory and pass it to
 * the full-path loader. That loader does the decoding, optional downsampling and cleanup. Each
 * loader catches exceptions and out-of-memory errors, logs them under the COMMON category and
 * returns null instead of throwing.
 */
package com.lanretro.CommonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;
import java.io.FileInputStream;

public class ImageUtilities {
	
	/**
	 * Treats fName as a full path and decodes it without downsampling.
	 */
	public static Bitmap bitmapFromFile(String fName) {
		return bitmapFromFile(fName, false);
	}

	/**
	 * Prefixes path with the files directory, so "img/a.png" becomes "<filesDir>/img/a.png". The
	 * image is decoded at full size.
	 */
	public static Bitmap bitmapFromFile(Context context, String path){
		Bitmap bMapOut = null;
		try {
			File fPath = context.getFilesDir();
			path = fPath.getAbsolutePath()+"/"+path;
			bMapOut = bitmapFromFile(path, false);
		}catch (Exception e) {
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}catch (OutOfMemoryError e) {
			System.gc();
			Thread.yield();
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}
		return bMapOut;
	}//bitmapFromFile
	
	/**
	 * Same path resolution as the two-argument version, but passes resample through so the caller
	 * can ask for a half-size decode.
	 */
	public static Bitmap bitmapFromFile(Context context, String path, boolean resample){
		Bitmap bMapOut = null;
		try {
			File fPath = context.getFilesDir();
			path = fPath.getAbsolutePath()+"/"+path;
			bMapOut = bitmapFromFile(path, resample);
		}catch (Exception e) {
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}catch (OutOfMemoryError e) {
			System.gc();
			Thread.yield();
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}
		return bMapOut;
	}//bitmapFromFile

	/**
	 * Returns null when the file does not exist, when decoding fails or when memory runs out. The
	 * stream is closed in the finally block on every path.
	 */
	public static Bitmap bitmapFromFile(String fullPath, boolean resample){
		Bitmap bMapOut = null;
		FileInputStream fis = null;
		try {
			File imgFile = new  File(fullPath);
			if(imgFile.exists()){
				fis = new FileInputStream(imgFile);
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inPurgeable = true;
				bfOptions.inInputShareable = true;
				bfOptions.inTempStorage = new byte[16 * 1024];
				if (resample) {
					// A sample size of 2 halves each dimension, so an 800x600 image decodes to
					// 400x300, a quarter of the pixel memory.
					bfOptions.inSampleSize = 2;
					bfOptions.inDither = true;
				}
				LogHandler.log("Load image file: " + fullPath, LogType.COMMON);
				bMapOut = BitmapFactory.decodeStream(fis, null, bfOptions);
				System.gc();
				Thread.yield();
				// an undecodable file is removed
				if(bMapOut == null){
					File file = new File(fullPath);
					file.delete();
				}
			}	
		}catch (Exception e) {
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}catch (OutOfMemoryError e) {
			System.gc();
			Thread.yield();
			LogHandler.log("ImageUtilities.bitmapFromFile", LogType.COMMON,e);
		}finally {
			if(fis != null){
				try {
					fis.close();
				}catch (Exception e) {
				}
			}
		}
		return bMapOut;
	}// bitmapFromFile
	
	/**
	 * Frees the pixel memory behind a plain bitmap drawable. For a state list, only the bitmap of
	 * the state currently shown is recycled and the other states are left alone.
	 */
	public static void checkDrawableTypeAndRecycle(Drawable drawIn){
		if(drawIn instanceof BitmapDrawable){
			BitmapDrawable bd = (BitmapDrawable)drawIn;
			Bitmap bmOut = bd.getBitmap();
			ImageUtilities.recycleBitmap(bmOut);

		}else if(drawIn instanceof StateListDrawable){
			StateListDrawable sld = (StateListDrawable)drawIn;
			if(sld.getCurrent() instanceof BitmapDrawable){
				BitmapDrawable bd = (BitmapDrawable)sld.getCurrent();
				Bitmap bmOut = bd.getBitmap();
				ImageUtilities.recycleBitmap(bmOut);
			}
		}

	}
	
	/**
	 * The null and isRecycled checks make repeated calls on the same bitmap harmless.
	 */
	public static void recycleBitmap(Bitmap bMap){
		if(bMap != null && !bMap.isRecycled()){
			bMap.recycle();
		}
	}
	
}
