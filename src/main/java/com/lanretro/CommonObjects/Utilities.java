/*
 * General helpers for the app. They check the app's name resource, read a stream as UTF-8 text,
 * measure the default display, delete a directory tree, create a class by name and extract a zip
 * archive. Most helpers catch failures, log them under the COMMON category and return null, 0 or
 * false instead of throwing.
 */
package com.lanretro.CommonObjects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {
		
	/**
	 * Looks up the "app_name" string resource by name and does a case-insensitive search for the
	 * marker text in it.
	 */
	public static boolean isAppCorriere(Context context){		
		Resources appR = context.getResources();
		CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
		if(txt.toString().toUpperCase().indexOf("CORRIERE") != -1){
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * Reads the whole stream in 1024-char chunks as UTF-8 and closes it even when reading fails.
	 * Returns null for a null stream or on any error.
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		String sOut = null;
		if (is != null) {
			try {
				LogHandler.log("Utilities.convertStreamToString", LogType.COMMON);
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(
							is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				sOut = writer.toString();
			} catch (Throwable tr) {
				LogHandler.log("Utilities.convertStreamToString", LogType.COMMON,
						tr);
			}
		}
		return sOut;
	}
	
	/**
	 * On API 13 and above the width comes from the display's rectangle size, and on older levels
	 * from the display directly. Returns 0 if the lookup throws.
	 */
	public static int getDisplayWidth(Context context){
		int width = 0;
		try{
			int apiLevel = Build.VERSION.SDK_INT;
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (apiLevel >= 13){
			    Rect size = new Rect();
			    display.getRectSize(size);
			    width = size.width();
			}else{
				width = display.getWidth();
			}
		}catch (Throwable tr) {
			LogHandler.log("Utilities.getDisplayWidth", LogType.COMMON, tr);
		}
		return width;
	}
	
	/**
	 * Mirrors getDisplayWidth for the height, including the API 13 branch and the 0 returned on
	 * failure.
	 */
	public static int getDisplayHeight(Context context){
		int height = 0;
		try{
			int apiLevel = Build.VERSION.SDK_INT;
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (apiLevel >= 13){
			    Rect size = new Rect();
			    display.getRectSize(size);
			    height = size.height();
			}else{
				height = display.getHeight();
			}
		}catch (Throwable tr) {
			LogHandler.log("Utilities.getDisplayHeight", LogType.COMMON, tr);
		}
		return height;
	}
	

	/**
	 * Deletes depth-first: files first, subdirectories recursively, then the directory itself. The
	 * returned value is only the result of deleting path. A path that does not exist returns
	 * false.
	 */
	public static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	    	LogHandler.log("deleteDirectory - path:"+path, LogType.COMMON);
	    	File[] files = path.listFiles();
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {
	               deleteDirectory(files[i]);
	            }
	            else {
	               files[i].delete();
	            }
	        }
	    }
	    return(path.delete());
	}
	
	/**
	 * Needs a class reachable by Class.forName with an accessible no-argument constructor. A null
	 * name or any failure gives null.
	 */
	public static Object newInstance(String className){
		try {
			if(className != null){
				Class classInstanceOutput = Class.forName(className);
				Object obj = classInstanceOutput.newInstance();
				return obj;
			}
		}catch (Throwable tr) {
			LogHandler.log("Utility.newInstance", LogType.COMMON,tr);
		}
		return null;
	}
	
	/**
	 * path is joined to names by plain concatenation, so it must end with a separator, for example
	 * "/data/x/" with "a.zip". Entries are written relative to path. Returns false on the first
	 * failure, and entries already extracted stay on disk.
	 */
	public static boolean unpackZip(String path, String zipname){
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));          
            // The canonical directory holding the archive. Every extracted entry must resolve
            // inside it.
            String targetDir = new File(path + zipname).getCanonicalFile().getParent() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                filename = ze.getName();
                // entries pointing outside the destination folder are skipped
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    LogHandler.log("Utility.unpackZip - skipped entry:" + filename, LogType.COMMON);
                    continue;
                }
                fout = new FileOutputStream(path + filename);
                // Each chunk is written as soon as it is read, so memory use stays at one
                // 1024-byte buffer per entry.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);                   
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);         
                    baos.reset();
                }
                fout.close();
                fout = null;
                zis.closeEntry();
            }
            zis.close();
            zis = null;
            is.close();
            is = null;
        }catch (Throwable tr) {
			LogHandler.log("Utility.unpackZip", LogType.COMMON,tr);
			return false;
		}finally{
        	// Each stream is closed in its own try so that a failure closing one still lets the
        	// others close.
        	try{
        		if(fout != null)
        		  fout.close();
        	}catch (Throwable tr) {
    			LogHandler.log("Utility.unpackZip", LogType.COMMON,tr);
    		}
        	try{
        		if(zis != null){
        			zis.close();
        		}
        	}catch (Throwable tr) {
    			LogHandler.log("Utility.unpackZip", LogType.COMMON,tr);
    		}
        	try{
        		if(is != null){
        			is.close();
        		}
        	}catch (Throwable tr) {
    			LogHandler.log("Utility.unpackZip", LogType.COMMON,tr);
    		}
        }
        return true;
	}
	
	
}
