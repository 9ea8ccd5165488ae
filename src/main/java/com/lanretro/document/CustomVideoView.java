package com.lanretro.document;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanretro.rcs.viewer.R;

/**
 * The video of VideoActivity. It holds the zoom button images, the playback controls and the
 * full-screen state chosen by the user; VideoActivity does the layout.
 */
public class CustomVideoView extends VideoView {

	private boolean fullScreen = false;
	private Bitmap zoomInImage;
	private Bitmap zoomOutImage;
	private MediaController mediaController;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * May run again on every start: the images are decoded only when missing.
	 */
	public void init(Activity activity, Resources resources) {
		if (zoomInImage == null || zoomInImage.isRecycled())
			zoomInImage = BitmapFactory.decodeResource(resources, R.drawable.zoominbutton);
		if (zoomOutImage == null || zoomOutImage.isRecycled())
			zoomOutImage = BitmapFactory.decodeResource(resources, R.drawable.zoomoutbutton);
		if (mediaController == null) {
			mediaController = new MediaController(activity);
			mediaController.setAnchorView(this);
			setMediaController(mediaController);
		}
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public Bitmap getZoomInImage() {
		return zoomInImage;
	}

	public Bitmap getZoomOutImage() {
		return zoomOutImage;
	}

	public MediaController getVideoMediaController() {
		return mediaController;
	}

	/**
	 * Stops the playback and frees the images; init must run again before another use.
	 */
	public void release() {
		stopPlayback();
		if (mediaController != null)
			mediaController.hide();
		if (zoomInImage != null && !zoomInImage.isRecycled())
			zoomInImage.recycle();
		zoomInImage = null;
		if (zoomOutImage != null && !zoomOutImage.isRecycled())
			zoomOutImage.recycle();
		zoomOutImage = null;
	}
}
