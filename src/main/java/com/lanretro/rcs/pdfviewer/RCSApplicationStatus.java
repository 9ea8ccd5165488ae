/*
 * Integer codes for the app's stages, from RCS_START at -1 through RCS_HOME at 6, kept as plain
 * static ints.
 */
package com.lanretro.rcs.pdfviewer;

public class RCSApplicationStatus {
	
	public static int RCS_START = -1;
	public static int RCS_SPLASH_SCREEN = 0;
	public static int RCS_MAIN_APPLICATION = 1;
	public static int RCS_ARTICLE = 2;
	public static int RCS_WEB = 3;
	public static int RCS_OPTIONS = 4;
	public static int RCS_ENLIVE = 5;
	public static int RCS_HOME = 6;
	
}
