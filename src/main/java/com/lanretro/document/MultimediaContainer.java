/*
 * Keeps the default size of a media area that hosts video, fixed the first time the view gets a
 * non-zero size. When the app is not set to always go fullscreen, the first size change stores the
 * view's size. If the view is 1.4 or less times wider than tall, its height is shrunk by a factor
 * of 1.4 through its layout params. Later size changes leave the stored values alone, and the
 * getters expose them.
 */
package com.lanretro.document;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanretro.rcs.viewer.R;

public class MultimediaContainer extends RelativeLayout {
	
	/**
	 * Zero means the default size has not been computed yet; both fields stay zero while the
	 * always-fullscreen setting is on.
	 */
	private int defaultHeight = 0;
	private int defaultWidtht = 0;
	
	public MultimediaContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultimediaContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultimediaContainer(Context context) {
		super(context);
	}
	
	
	/**
	 * Runs after each layout that changes the size, but only the first one with a non-zero stored
	 * size does any work.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the default size is computed only once and only when not always in fullscreen
		if(VideoActivity.getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("yes") != 0 && VideoActivity.getActivityContext().getString(R.string.vAlwaysFullscreen).compareToIgnoreCase("true") != 0) {
			// If the view first reports a height of zero, the ratio below is infinite or NaN and a
			// zero height is stored, so the check passes again on the next size change.
			if (defaultHeight == 0 || defaultWidtht == 0) {
				setViewMaxSize();
			}
		}
	}
	
	/**
	 * Requires the parent to be a RelativeLayout, because the layout params are cast to
	 * RelativeLayout.LayoutParams.
	 */
	private void setViewMaxSize(){
		
		double videoViewAspectRatio = (double)this.getWidth() / (double)this.getHeight(); 
		// Views wider than 1.4 times their height keep their measured size unchanged.
		if (videoViewAspectRatio > 1.4) {
			
			defaultWidtht = this.getWidth();
			defaultHeight = this.getHeight();
		} else {
			defaultWidtht = this.getWidth();
			// For example, a 1080x1920 view has a ratio of 0.5625, so its height becomes 1920 /
			// 1.4 = 1371 while its width stays 1080.
			defaultHeight = (int)((float) this.getHeight() / (float)1.4);
			// reduce the container height by a factor of 1.4
			RelativeLayout.LayoutParams videoContainerParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
			videoContainerParams.width = defaultWidtht ;
			videoContainerParams.height = defaultHeight;
			// Applying the params starts a new layout and size change; the stored values are now
			// non-zero, so setViewMaxSize is not called again.
			this.setLayoutParams(videoContainerParams);
		}
	}

	/**
	 * Returns 0 until the first size change has computed it, and always 0 in always-fullscreen
	 * mode.
	 */
	public int getDefaultHeight() {
		return defaultHeight;
	}

	public int getDefaultWidtht() {
		return defaultWidtht;
	}
	
	
	
	
}
