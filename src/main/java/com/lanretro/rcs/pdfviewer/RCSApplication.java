/*
 * Holds process-wide state for the viewer in static fields: the loaded product file, the selected
 * date issue, a numeric application status, the preferred list item position and level, and the
 * nocachenoline flag. createRCSApplication must run before getInstance or getApplicationHandler
 * return anything but null, and the Handler it builds is bound to the Looper of the calling
 * thread. The preferred local edition title and name are saved in a private SharedPreferences
 * file. Two star bitmaps are decoded once and cached statically, then decoded again after
 * resetLocalEditonImages recycles them.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.lanretro.document.Annotation;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSProductFile;
import com.lanretro.rcs.viewer.R;

public class RCSApplication extends Application {
	
	public static final String LOCAL_EDITION_NAME = "localEditionName";
	public static final String LOCAL_EDITON_TITLE = "localEditonTitle";
	public static final String PREFERED_LOCAL_EDITION = "PreferedLocalEdition";
	private static boolean nocachenoline = false;
	private static RCSProductFile productFile;
	private static Issue dateIssue;
	private static RCSApplication instance;
	private static Handler applicationHandler;
	private Annotation currentAnnotation;
	private static int applicationStatus;
	private static Bitmap defaultLocalEdition;
	private static Bitmap preferedLocalEdition;
	/**
	 * Both preferred item values hold -1 until a setter stores a real position and level.
	 */
	private static int preferedItemPosition=-1;
	private static int preferedItemLevel = -1;
	
	/**
	 * Repeated calls keep the first instance and Handler, so only the first caller's thread
	 * decides which Looper the Handler posts to.
	 */
	public static void createRCSApplication(){
		if(instance == null){
			instance =  new RCSApplication();
		}
		if(applicationHandler == null){
			applicationHandler = new Handler();
		}
	}
	
	
	public static RCSProductFile getProductFile() {
		return productFile;
	}
	public static void setProductFile(RCSProductFile productFile) {
		RCSApplication.productFile = productFile;
	}
	
	
	/**
	 * Only the date issue and status accessors synchronize on the class, so these two can be
	 * shared between threads; the other static accessors do no locking.
	 */
	public static synchronized Issue getDateIssue() {
		return dateIssue;
	}
	public static synchronized void setDateIssue(Issue currentIssue) {
		RCSApplication.dateIssue = currentIssue;
	}
	
	
	public static synchronized int getApplicationStatus() {	
		return applicationStatus;
	}
	public static synchronized void setApplicationStatus(int applicationStatus) {
		RCSApplication.applicationStatus = applicationStatus;
	}
	
	
	/**
	 * Unlike the other state, the current annotation lives on the instance, so it is reached
	 * through getInstance after createRCSApplication.
	 */
	public Annotation getCurrentAnnotation() {
		return currentAnnotation;
	}
	public void setCurrentAnnotation(Annotation currentAnnotation) {
		this.currentAnnotation = currentAnnotation;
	}
	
	
	public static RCSApplication getInstance() {
		return instance;
	}
	  
	
	public static Handler getApplicationHandler() {
		return applicationHandler;
	}

	public static int getPreferedItemPosition() {
		return preferedItemPosition;
	}
	public static void setPreferedItemPosition(int preferedItemPosition) {
		RCSApplication.preferedItemPosition = preferedItemPosition;
	}
	
	
	public static int getPreferedItemLevel() {
		return preferedItemLevel;
	}
	public static void setPreferedItemLevel(int preferedItemLevel) {
		RCSApplication.preferedItemLevel = preferedItemLevel;
	}
	
	
	/**
	 * Mode 0 is MODE_PRIVATE; both strings go into one edit, and commit writes them synchronously
	 * before returning.
	 */
	public static void setPreferedLocalEdition(Activity clientActivity, String localEditonTitle, String localEditionName){
		SharedPreferences settings = clientActivity.getSharedPreferences(PREFERED_LOCAL_EDITION, 0);
		SharedPreferences.Editor settings_editor = settings.edit();
		settings_editor.putString(LOCAL_EDITON_TITLE, localEditonTitle);
		settings_editor.putString(LOCAL_EDITION_NAME, localEditionName);
		settings_editor.commit();
	}
	
	
	public static String getPreferedLocalEditionTitle(Activity clientActivity){
		SharedPreferences settings = clientActivity.getSharedPreferences(PREFERED_LOCAL_EDITION, 0);
		// Returns null when no preferred edition has been saved yet.
		return settings.getString(LOCAL_EDITON_TITLE, null);
	}
	
	
	public static String getPreferedLocalEditionName(Activity clientActivity){
		SharedPreferences settings = clientActivity.getSharedPreferences(PREFERED_LOCAL_EDITION, 0);
		return settings.getString(LOCAL_EDITION_NAME, null);
	}
	
	
	public static Bitmap getPreferedLocalEditionImage(Activity clientActivity){
		// A recycled bitmap cannot be drawn, so it is treated like a missing one and decoded again
		// from the resource.
		if(preferedLocalEdition == null || preferedLocalEdition.isRecycled()){
			preferedLocalEdition = BitmapFactory.decodeResource(clientActivity.getResources(),R.drawable.star_selected);
		}
		return preferedLocalEdition;
	}
	
	
	public static Bitmap getDefaultLocalEditionImage(Activity clientActivity){
		if(defaultLocalEdition == null || defaultLocalEdition.isRecycled()){
			defaultLocalEdition = BitmapFactory.decodeResource(clientActivity.getResources(),R.drawable.star_unselected);
		}
		return defaultLocalEdition;
	}
	
	
	/**
	 * Nulling the fields after recycling makes the next image getter decode a fresh bitmap instead
	 * of returning the recycled one.
	 */
	public static void resetLocalEditonImages(){
		if(preferedLocalEdition != null && !preferedLocalEdition.isRecycled()){
			preferedLocalEdition.recycle();
			preferedLocalEdition = null;
		}
		if(defaultLocalEdition != null && !defaultLocalEdition.isRecycled()){
			defaultLocalEdition.recycle();
			defaultLocalEdition = null;
		}
	}

	public static boolean getnocachenoline(){
		return nocachenoline;
	}
	public static void setnocachenoline(boolean bState){
		nocachenoline = bState;
	}
	
}
