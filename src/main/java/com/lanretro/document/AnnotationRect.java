/*
 * Stores the raw string attributes of one Rect element and turns them into Android RectF boxes,
 * either scaled down by ten with fixed offsets or at full value.
 */
package com.lanretro.document;

import android.graphics.RectF;

import com.lanretro.CommonObjects.LogHandler;

public class AnnotationRect {
	private String x;
	private String y;
	private String w;
	private String h;
	private String unit;
	private String titleCode;
	private String objectid;

	/**
	 * Added after the divide-by-ten scaling. The unit attribute is not applied.
	 */
	final private static int Y_OFFSET=10;
	final private static int X_OFFSET=-1;

	public AnnotationRect (String x, String y, String w, String h, String unit, String titleCode, String objectid)
	{
		this.x=x;
		this.y=y;
		this.w=w;
		this.h=h;
		this.unit=unit;
		this.titleCode=titleCode;
		this.objectid=objectid;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}

	public String getW() {
		return w;
	}

	public String getH() {
		return h;
	}

	public String getUnit() {
		return unit;
	}

	public String getObjectid() {
		return objectid;
	}

	public String getTitleCode() {
		return titleCode;
	}

	/**
	 * Treats w and h as sizes added to the origin. Integer division truncates each value before
	 * the offsets, so x=125, y=40, w=300, h=200 gives (11, 14, 41, 34). Returns null if any value
	 * is not an integer.
	 */
	public RectF getAnnotationRect() {
		RectF ret = null;
		try {
			int left = Integer.parseInt(x);
			int top = Integer.parseInt(y);
			int right = Integer.parseInt(w);
			int bottom = Integer.parseInt(h);
			ret = new RectF(left / 10 + X_OFFSET,top / 10 + Y_OFFSET,left / 10 + right / 10 + X_OFFSET,
					top / 10 + bottom / 10 + Y_OFFSET);
		} catch (Throwable tr) {
			LogHandler.log("AnnotationRect.getAnnotationRect", 4, tr);
		}
		return ret;
	}

	/**
	 * Same values without scaling or offsets, so the example above gives (125, 40, 425, 240).
	 */
	public RectF getRealAnnotationRect() {
		RectF ret = null;
		try {
			int left = Integer.parseInt(x);
			int top = Integer.parseInt(y);
			int right = Integer.parseInt(w);
			int bottom = Integer.parseInt(h);
			LogHandler.log("AnnotationRect.getRealAnnotationRect " + left +
					"," + top + "," + (left + right) + "," + (top + bottom), 4);
			ret = new RectF(left,top,left + right,top + bottom);
		} catch (Throwable tr) {
			LogHandler.log("AnnotationRect.getRealAnnotationRect", 4, tr);
		}
		return ret;
	}
}
