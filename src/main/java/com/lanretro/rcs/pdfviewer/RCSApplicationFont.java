/*
 * Keeps three Typeface objects in static fields so they can be set once and shared across the app.
 * Each getter returns null until its setter has run, and all six accessors synchronize on the
 * class.
 */
package com.lanretro.rcs.pdfviewer;

import android.graphics.Typeface;

public class RCSApplicationFont {
	

	private static Typeface solferinoDisplayLight;
	private static Typeface breraTextBold;
	private static Typeface breraTextRegular;
	
	
	public static synchronized Typeface getSolferinoDisplayLight() {
		return solferinoDisplayLight;
	}
	
	
	
	public static synchronized void setSolferinoDisplayLight(
			Typeface solferinoDisplayLight) {
		RCSApplicationFont.solferinoDisplayLight = solferinoDisplayLight;
	}
	
	
	public static synchronized Typeface getBreraTextBold() {
		return breraTextBold;
	}
	
	
	
	public static synchronized void setBreraTextBold(Typeface breraTextBold) {
		RCSApplicationFont.breraTextBold = breraTextBold;
	}
	
	
	
	public static synchronized Typeface getBreraTextRegular() {
		return breraTextRegular;
	}
	
	
	
	public static synchronized void setBreraTextRegular(Typeface breraTextRegular) {
		RCSApplicationFont.breraTextRegular = breraTextRegular;
	}
	
	
}
