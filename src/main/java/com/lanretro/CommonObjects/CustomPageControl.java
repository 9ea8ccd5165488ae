package com.lanretro.CommonObjects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * A horizontal row of page-indicator dots, with one ImageView per page and the selected page drawn
 * with a different bitmap.
 */
public class CustomPageControl extends LinearLayout {
	
	/**
	 * These bitmaps are static and shared by every instance. A new instance decodes them only when
	 * they are missing or recycled.
	 */
	private static Bitmap defaultPoint;
	private static Bitmap selectedPoint;

	private Vector<ImageView> points;
	private int pageNumbers;
	private int currentSelected;

	public CustomPageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomPageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomPageControl(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Reuses the bitmaps decoded by a previous instance while they are still usable.
		if(defaultPoint == null || defaultPoint.isRecycled()) {
			defaultPoint = BitmapFactory.decodeResource(context.getResources(), com.lanretro.rcs.viewer.R.drawable.default_page_control);
		}
		if(selectedPoint == null || selectedPoint.isRecycled()) {
			selectedPoint = BitmapFactory.decodeResource(context.getResources(), com.lanretro.rcs.viewer.R.drawable.selected_page_control);
		}
	}

	public int getCurrentSelected()	{
		return currentSelected;
	}

	/**
	 * Set the number of page points, adding one point image per page
	 * separated by invisible spacers.
	 * @param pageNumbers The number of points to show.
	 * @param resources Not used.
	 */
	public void setNumberPages(int pageNumbers, Resources resources) {
		this.pageNumbers = pageNumbers;
		// New dots are added after whatever views the layout already holds. removeAllPoints clears
		// those views.
		points = new Vector<ImageView>();
		for(int i = 0; i < pageNumbers; i++) {
			ImageView point = new ImageView(getContext());
			point.setBackgroundColor(Color.TRANSPARENT);
			// Each dot takes the size of the default bitmap, so init must have decoded it.
			point.setLayoutParams(new LayoutParams(defaultPoint.getWidth(), defaultPoint.getHeight()));
			point.setScaleType(ImageView.ScaleType.FIT_XY);
			point.setImageBitmap(defaultPoint);
			point.setTag(i);
			points.add(point);
			addView(point);

			// Spacers go only between dots, so n pages give 2n-1 children. For example, 3 pages
			// give 5 children.
			if(i != pageNumbers - 1) {
				TextView space = new TextView(getContext());
				space.setVisibility(View.INVISIBLE);
				space.setLayoutParams(new LinearLayout.LayoutParams(10, LayoutParams.WRAP_CONTENT));
				addView(space);
			}
		}
	}

	public void removeAllPoints(){
		 try {
			if(points!=null && points.size()>0){
				removeAllViews();
				points.clear();
				// After this, points is null, so setNumberPages must run before setSelectedPage is
				// called again.
				points = null;
				
				System.gc();
				Thread.yield();
			}
		} catch (Throwable exc) {
			LogHandler.log("CustomPageControl.removeAllPoints", 1, exc);
		}
	}
	
	/**
	 * Set the selectedpoint image
	 * @param selectedPage The number of page to be selected.
	 */
	public void setSelectedPage(int selectedPage) {
		currentSelected = selectedPage;
		// The loop is bounded by both the page count and the list size. An index outside that
		// range leaves every dot unselected.
		for(int i = 0; i < pageNumbers && i < points.size(); i++) {
			ImageView point = points.elementAt(i);
			if(i == selectedPage) {
				point.setImageBitmap(selectedPoint);
			}	
			else {
				point.setImageBitmap(defaultPoint);
			}
		}
	}
	
	public int getPageNumbers() {
		return pageNumbers;
	}
	
	public void releaseImages() {
		if(defaultPoint != null) {
			defaultPoint.recycle();
		}
		defaultPoint = null;
		
		if(selectedPoint != null) {
			selectedPoint.recycle();
		}
		selectedPoint = null;
	}

	
}
