/*
 * Represents one page thumbnail in a thumb row. It derives the JPEG URL from the page path and
 * owns the decoded bitmap and the ImageView showing it. loadThumbInBackground queues a download on
 * the background manager with parsing disabled, and both listener callbacks do nothing. clean and
 * cleanJustBitmap release memory, while reset also detaches the view, issue and index, after which
 * the item cannot load again.
 */
package com.lanretro.document;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ThumbItem implements RemoteCallListener {
	
	private String name; //name of thumb
	private String path; //name of page
	private int pagePosition; //position in the thumb row
	private long timeStamp;
	private boolean isLoading;
	/**
	 * Held weakly; loading dereferences it without a null check, so it must still be alive when
	 * loadThumbInBackground runs.
	 */
	private WeakReference<DocumentIndex> index;
	private String imageURL;
	private Bitmap bitmapImage;
	private ImageView imageView;
	private Issue issue;
	private String section;
	private String date;
	private boolean isImagePlaceholder;
	
	public ThumbItem(String name, String path, int pagePosition, String date, String section, 
			String timeStamp, Issue issue, DocumentIndex index) {
		this.name = name;
		this.path = path;
		this.section = section;
		this.date = date;
		this.pagePosition = pagePosition;
		this.issue = issue;
		this.index = new WeakReference<DocumentIndex>(index);
		// getThumbURL reads issue.getIssueBaseURL(), so the issue passed in must be non-null at
		// construction.
		imageURL = getThumbURL();
		imageView = null;
		setTimeStamp(timeStamp);
		isLoading = false;
		isImagePlaceholder = true;
	}

	public boolean isImagePlaceholder() {
		return isImagePlaceholder;
	}

	public void setImagePlaceholder(boolean isImagePlaceholder) {
		this.isImagePlaceholder = isImagePlaceholder;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public int getPagePosition() {
		return pagePosition;
	}

	public Long getTimestamp() {
		return timeStamp;
	}
	
	public synchronized Bitmap getBitmapImage() {
		return bitmapImage;
	}

	public synchronized void setBitmapImage(Bitmap bitmapImage) {
		this.bitmapImage = bitmapImage;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getSection() {
		return section;
	}
	
	public String getImageName() {
		// Takes the text after the last slash; for example, "base/p01.jpg" gives "p01.jpg". A URL
		// without a slash is returned whole, because lastIndexOf gives -1.
		return imageURL.substring(imageURL.lastIndexOf("/") + 1, imageURL.length());
	}
	
	public String getThumbLocalFolder() {
		// Uses the issue's own folder and falls back to STORE_FOLDER when the issue is null, for
		// example after reset.
		return issue != null ? issue.getIssueLocalFolder() : DocumentConfiguration.STORE_FOLDER ;						
	}
	
	private void setTimeStamp(String timeStamp) {
		// A null or non-numeric timestamp becomes 0 instead of failing construction.
		try {
			if (timeStamp == null) {
				this.timeStamp = 0L;
			}
			else {
				this.timeStamp =  Long.parseLong(timeStamp);
			}
		} catch (Throwable e) {
			this.timeStamp = 0L;
		}
	}

	private String changeThumbName(String pageName) {
		// Matches the first ".pdf" ignoring case and drops everything after it; for example,
		// "P01.PDF" gives "P01.jpg" and "a.pdf.x" gives "a.jpg". Names without ".pdf" are returned
		// unchanged.
		int index = pageName.toLowerCase().indexOf(".pdf");
		if (index != -1)
			pageName = pageName.substring(0, index) + ".jpg";
		return pageName;
	}
	
	public String getThumbURL() {
		String thumbName = changeThumbName(this.path);
		StringBuffer ret = new StringBuffer();
		ret.append(issue.getIssueBaseURL());
		ret.append(thumbName);
		return ret.toString();
	}

	public void clean()	{
		isLoading = false;
		cleanJustBitmap();
		
		 // Unhooks the drawable callback and clears the view's image, but keeps the view reference
		 // so it can be filled again later.
		 if (imageView != null) {
             if (imageView.getDrawable() != null) {
                     imageView.getDrawable().setCallback(null);
             }
             imageView.setImageDrawable(null);
             imageView.getResources().flushLayoutCache();
             imageView.destroyDrawingCache();
             imageView.setImageBitmap(null);
     }
	}

	public void cleanJustBitmap()	{
		synchronized (this) {
			// Recycles only a bitmap that is not yet recycled, and always nulls the field, so
			// repeated calls are harmless.
			if (bitmapImage != null && !bitmapImage.isRecycled()) {
				bitmapImage.recycle();
				LogHandler.log("ThumbItem.clean position " + pagePosition, Log.INFO);
			}
			bitmapImage = null;
		}
	}
	
	public void reset() {
		clean();
		if (imageView != null) {
			if (imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
			imageView.setImageDrawable(null);
			imageView.getResources().flushLayoutCache();
			imageView.destroyDrawingCache();
			// Unlike clean, reset drops the view, issue and index, so URL building and loading
			// after this point would fail.
			imageView = null;
		}
		issue = null;
		index = null;
	}
	
	public void refreshImageView() {
		if (imageView != null
				&& bitmapImage != null
				&& !bitmapImage.isRecycled()) {
			imageView.setImageBitmap(bitmapImage);
		}
	}
	
    private ConnectionProperties createThumbConnectionPropertyObject() {
        ConnectionProperties thumbConnectionProperty = new ConnectionProperties();
        thumbConnectionProperty.addProperty("mainURL", getThumbURL());
        thumbConnectionProperty.addProperty("fileName", changeThumbName(this.path));
        thumbConnectionProperty.addProperty("localFolder", getThumbLocalFolder());
        thumbConnectionProperty.addProperty("timeout", 15*1000);
        thumbConnectionProperty.addProperty("context", index.get().getClientActivity());
        thumbConnectionProperty.addProperty("listener", this);
        // Marks the call as download-only, so parse is not expected; both listener methods are
        // empty.
        thumbConnectionProperty.addProperty("callParse", false);
        
		//COOKIES
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			thumbConnectionProperty.resetCookies();
			thumbConnectionProperty.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, 
					DocumentConfiguration.COOKIE_VALUE, 
					DocumentConfiguration.COOKIE_DOMAIN, 
					DocumentConfiguration.COOKIE_PATH, 
					DocumentConfiguration.COOKIE_VERSION == null?null:
						Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)), 
					DocumentConfiguration.COOKIE_SECURE == null?null:
						Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE))
					);
		}         
        
        // getTimestamp boxes the primitive field, so this check always passes and 0 is sent when
        // no timestamp was given.
        if (getTimestamp() != null) {
            thumbConnectionProperty.addProperty("timeStamp", getTimestamp());
        }        
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			// TIME_TO_LIVE is parsed from text with Integer.valueOf and added only when it is
			// configured.
			thumbConnectionProperty.addProperty("timeToLive", Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		}        
        return thumbConnectionProperty;
    }	
	
    public void loadThumbInBackground() {
        ConnectionProperties annotationPageConnectionProperty = createThumbConnectionPropertyObject();
        if (NetworkUtilities.isOnline(this.index.get().getClientActivity())) {
        	// Nothing is queued when offline or when needToLoad reports no download is needed;
        	// unlike the product file, no local fallback is triggered here.
        	if (NetworkUtilities.needToLoad(annotationPageConnectionProperty)) {
				LogHandler.log("AnnotationPage-loadAnnotationPage remote file: " + changeThumbName(this.path), Log.INFO);
				RemoteCallTask.backgroundManager.push(annotationPageConnectionProperty, ConnectionManager.BACKGROUND_MANAGER);					
			}
        }
    }	
    
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {}

	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {}

}
