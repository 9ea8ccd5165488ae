/*
 * Holds one page annotation as strings: a placement box (x, y, w, h), a link, text fields and
 * optional rectangles carrying object ids. The text getters return "" in place of null. The
 * geometry methods parse the box strings on every call. If any value is missing or not an integer,
 * they log the error and return null. getAnnotationRect and getAnnotationCenter divide the box by
 * SCALE and shift it by fixed offsets, while getRealAnnotationRect keeps the raw units.
 */
package com.lanretro.document;

import android.graphics.Point;
import android.graphics.RectF;

import com.lanretro.CommonObjects.LogHandler;

import java.util.Vector;

public class Annotation {
	
	public static final int ANNOTATION_TEXT = 0;
	
	public static final int ANNOTATION_MULTIMEDIA = 1;
	
	public static final String IMAGE_GALLERY = "imagegallery";
	
	public static final String VIDEO = "video";
	
	public static final String SEARCH_FROM_PAGE = "searchFromPage";
	
	public static final String SEARCH_SUMMARY = "searchSummary";
	
	public static final String SEARCH_TITLE = "searchTitle";
	
	public static final String ARTICLE = "articolo";
	

	private String name;
	private String title;
	private String type;
	/**
	 * Box coordinates are kept as raw strings and are parsed with Integer.parseInt only when a
	 * geometry method runs.
	 */
	private String x;
	private String y;
	private String w;
	private String h;
	private String unit;
	private String url;
	private String urlPosition;
	private String subhead;
	private String subTitle;
	private String imageURL;
	private String summary;
	private String didascalia;
	private String text;
	private Vector<AnnotationRect> rects;
	private String aPag;
	private int pagePosition;

	/**
	 * These offsets are added after the division by SCALE, so they are in scaled units.
	 */
	private final static int X_OFFSET = -1;
	private final static int Y_OFFSET = 10;
	private final static int 	SCALE = 10;

	
	public Annotation () {
		this.name = null;
		this.title = null;
		this.type = null;
		this.x = null;
		this.y = null;
		this.w = null;
		this.h = null;
		this.unit = null;
		this.url = null;
		this.urlPosition = null;
		this.subhead = null;
		this.subTitle = null;
		this.summary = null;
		this.text = null;
		this.rects = null;
		this.aPag = null;
		this.pagePosition = 0;
	}
	
	/**
	 * The parameter pagePosion is stored as pagePosition; title, url, text and the other detail
	 * fields stay null until their setters are called.
	 */
	public Annotation (String name, String x, String y, String w, String h, String unit, String type, String aPag, int pagePosion) {
		this.name = name;
		this.title = null;
		this.type = type;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.unit = unit;
		this.url = null;
		this.urlPosition = null;
		this.subhead = null;
		this.subTitle = null;
		this.summary = null;
		this.text = null;
		this.rects = null;
		this.aPag = aPag;
		this.pagePosition = pagePosion;
	}
	
	/**
	 * This overwrites any type given to the constructor.
	 */
	public void setAnnotationUrl(String textPosition, String url, String title, String type) {
		this.title = title;
		this.type = type;
		this.url = url;
		this.urlPosition = textPosition;
	}

	public String title() {
		if (this.title != null)
			return this.title;
		else 
			return "";
	}
	
	public String getAPag() {
		return this.aPag;
	}
	
	public int getPagePosition() {
		return this.pagePosition;
	}
	
	public String type() {
		return this.type;
	}
	
	public String getUrl() {
		if (this.url != null)
			return this.url;
		else 
			return "";		
	}

	/**
	 * Joins the non-empty object ids of the non-null rects with commas, so ids "a", "" and "b"
	 * give "a,b". If any step throws, such as a rect whose id is null, the whole result becomes
	 * "".
	 */
	public String getObjectIDs() {
		String objectids = "";
		try {
			if (this.rects != null && !this.rects.isEmpty()) {
				for (int i = 0; i < this.rects.size(); i++) {
					if (this.rects.elementAt(i) != null && !this.rects.elementAt(i).getObjectid().isEmpty()) {
						if (!objectids.isEmpty()) objectids += ",";
						objectids += this.rects.elementAt(i).getObjectid();
					}
				}
			}
		} catch (Throwable e) {
			objectids = "";
			LogHandler.log("Annotation.getObjectIDs", 4, e);
		}
		return objectids;
	}
	
	public Point getAnnotationCenter() {
		Point center = null;
		try {
			int x = (int) Integer.parseInt(this.x);
			int y = (int) Integer.parseInt(this.y);
			int w = (int) Integer.parseInt(this.w);
			int h = (int) Integer.parseInt(this.h);
			
			// Integer division truncates. For example, x=100, y=200, w=50, h=40 gives
			// ((100+25)/10)-1 = 11 and ((200+20)/10)+10 = 32.
			center = new Point((x+w/2)/SCALE + X_OFFSET, (y+h/2)/SCALE + Y_OFFSET);
		} catch (Throwable e) {
			center = null;
			LogHandler.log("Annotation.getAnnotationCenter", 4, e);
		}
		return center;
	}
	
	public RectF getAnnotationRect() {
		RectF rect = null;
		try {
			int x = (int) Integer.parseInt(this.x);
			int y = (int) Integer.parseInt(this.y);
			int w = (int) Integer.parseInt(this.w);
			int h = (int) Integer.parseInt(this.h);
						
			// Each term is divided on its own, so the right edge can differ from dividing the sum.
			// For example, x=105, w=105 gives 10+10-1 = 19, while (105+105)/10-1 would give 20.
			rect = new RectF(x/SCALE + X_OFFSET, y/SCALE + Y_OFFSET, x/SCALE+w/SCALE + X_OFFSET, y/SCALE+h/SCALE + Y_OFFSET);
		} catch (Throwable e) {
			rect = null;
			LogHandler.log("Annotation.getAnnotationRect", 4, e);
		}
		return rect;
	}
	
	public RectF getRealAnnotationRect() {
		RectF rect = null;
		try {
			int x = (int) Integer.parseInt(this.x);
			int y = (int) Integer.parseInt(this.y);
			int w = (int) Integer.parseInt(this.w);
			int h = (int) Integer.parseInt(this.h);
						
			// This rectangle is unscaled and has no offsets, in the same units as the stored
			// strings.
			rect = new RectF(x, y, x+w, y+h);
		} catch (Throwable e) {
			rect = null;
			LogHandler.log("Annotation.getAnnotationRect", 4, e);
		}
		return rect;
		
	}
	
	public String subhead() {
		if (this.subhead != null)
			return this.subhead;
		else 
			return "";
	}
	
	public String subTitle() {
		if (this.subTitle != null)
			return this.subTitle;
		else 
			return "";
	}
	
	public String imageURL() {
		if (this.imageURL != null)
			return this.imageURL;
		else 
			return "";
	}
	
	public String summary() {
		if (this.summary != null)
			return this.summary;
		else 
			return "";
	}
	
	public String didascalia() {
		if (this.didascalia != null)
			return this.didascalia;
		else 
			return "";
	}
	
	public String text() {
		if (this.text != null)
			return this.text;
		else 
			return "";
	}
	
	
	
	/**
	 * The field keeps the caller's vector itself, and getRects returns that same instance.
	 */
	public void setRects(Vector<AnnotationRect> rects) {
		this.rects = rects;		
	}
	public void setTitle(String title) {
		this.title = title;		
	}
	public void setDidascalia(String didascalia) {
		this.didascalia = didascalia;		
	}
	public void setSubhead(String subhead) {
		this.subhead = subhead;		
	}
	public void setSubTitle(String subtitle) {
		this.subTitle = subtitle;		
	}
	public void setSummary(String summary) {
		this.summary = summary;		
	}
	public void setImageURL(String url) {
		this.imageURL = url;		
	}
	public void setText(String text) {
		this.text = text;		
	}
	public void setType(String type) {
		this.type = type;
	}
	public Vector<AnnotationRect> getRects() {
		return this.rects;
	}
	
}
