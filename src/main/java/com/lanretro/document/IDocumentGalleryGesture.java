package com.lanretro.document;

import android.view.MotionEvent;

/**
 * Gestures on the document gallery. For the tap methods a return of 1 lets the gallery run its own
 * default action as well.
 */
public interface IDocumentGalleryGesture {
	public void galleryPosition(int newPosition, int oldPosition);

	public void galleryDisable();

	public int galleryOnDoubleTap(MotionEvent event);

	public int galleryOnLongPress(MotionEvent event);

	public int galleryOnSingleTap(MotionEvent event);

	public void onClickEnlive(Annotation annotation);
}
