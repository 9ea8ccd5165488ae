/*
 * Gallery that can be locked. While enabled, scrolls and flings behave as usual. While disabled,
 * scrolls are swallowed, and a fling closes the page browser, shows the billing popup and rebuilds
 * the action bar.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ThumbGallery extends Gallery{

	/**
	 * Starts enabled; only setGalleryEnable changes it.
	 */
	private boolean isGalleryEnable =true; 

	public boolean isGalleryEnable() {
		return isGalleryEnable;
	}
	public void setGalleryEnable(boolean isGalleryEnable) {
		this.isGalleryEnable = isGalleryEnable;
	}
	public ThumbGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ThumbGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isGalleryEnable){
			return super.onScroll(e1, e2, distanceX, distanceY);
		}else{
			return false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isGalleryEnable){
			return super.onFling(e1, e2, velocityX, velocityY);        
		}else{
			// Posted to the UI thread, so these three calls run in order after the gesture returns
			// false.
			RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RCSSfoglia.getInstance().closeSfoglia();
					RCSMainActivity.getActivity().displayBillingPopup();
					RCSMainActivity.getActivity().createActionBar(false);
				}
			});
			return false;
		}
	}
}
