/*
 * ListView subclass that holds an enable flag, exposed through isListEnable and setGalleryEnable,
 * and a start point. The flag is only stored here. spacing returns the straight-line distance
 * between two points, e.g. (0,0) and (3,4) give 5.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ListView;

public class ThumbList extends ListView {

	private PointF start = new PointF();
	private boolean isListEnable = true;

	public ThumbList(Context context) {
		super(context);
	}

	public ThumbList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isListEnable() {
		return isListEnable;
	}

	public void setGalleryEnable(boolean isListEnable) {
		this.isListEnable = isListEnable;
	}

	private float spacing(PointF start2, PointF start) {
		float x = start2.x - start.x;
		float y = start2.y - start.y;
		return (float) Math.sqrt( x * x + y * y);
	}
}
