/*
 * Holds the state of one gallery image: its source URL, description, local folder, position, the
 * ImageView showing it and the decoded Bitmap. The bitmap is set separately and is released or
 * shown again with clean and refreshImageView.
 */
package com.lanretro.document;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class FotoGalleryItem {

	private String imageURL;
	private String imageDescription;
	private String imageFolder;
	private ImageView imageView;
	private Bitmap bitmapImage;
	private boolean isOfflineImage;

	private int ordinal;
	

	public int getOrdinal() {
		return ordinal;
	}

	public boolean isOfflineImage() {
		return isOfflineImage;
	}

	public void setOfflineImage(boolean isOfflineImage) {
		this.isOfflineImage = isOfflineImage;
	}

	public Bitmap getBitmapImage() {
		return bitmapImage;
	}

	public void setBitmapImage(Bitmap bitmapImage) {
		this.bitmapImage = bitmapImage;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	/**
	 * Needs a non-null imageURL. It returns the text after the last slash, so "a/b/c.jpg" gives
	 * "c.jpg"; with no slash, lastIndexOf is -1 and the whole URL is returned.
	 */
	public String getImageName() {
		String imageName = imageURL.substring(imageURL.lastIndexOf("/") + 1,imageURL.length());
		return imageName;
	}
	
	public String getImageLocalFolder() {
		return imageFolder;
	}

	/**
	 * Leaves ordinal at 0 and the bitmap null.
	 */
	public FotoGalleryItem() {
		imageURL = null;
		imageDescription = null;
		imageView = null;
		imageFolder=null;
		isOfflineImage=false;
	}

	public FotoGalleryItem(String url,String localFolder,String description,ImageView view,int iOrdinal) {
		imageURL = url;
		imageDescription = description;
		imageView = view;
		imageFolder=localFolder;
		isOfflineImage=false;
		ordinal=iOrdinal;
	}

	/**
	 * The view is cleared only when a live bitmap was recycled, so it never keeps drawing a
	 * recycled bitmap; calling this again does nothing.
	 */
	public void clean(){
		if (bitmapImage != null && !bitmapImage.isRecycled()) {
			bitmapImage.recycle();
			bitmapImage=null;
			if (imageView!=null)
				imageView.setImageBitmap(null);
		}
	}

	/**
	 * Rebinds the bitmap only if it is still usable, so it does nothing after clean.
	 */
	public void refreshImageView(){
		if (imageView!=null){
			if  (bitmapImage != null && !bitmapImage.isRecycled()){
				imageView.setImageBitmap(bitmapImage);
			}
		}
	}
}
