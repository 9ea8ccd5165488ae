/*
 * Adapter for a gallery with one thumbnail per position, backed by the ThumbItem vector passed in,
 * which is stored without copying. Inflated item views are cached by position. getView reuses a
 * cached view, or inflates one and starts a ThumbAsyncLoader when the item lacks a live bitmap and
 * is not already loading. Each call also cleans the items 20 positions on either side and drops
 * their cached views, so only a window of bitmaps stays in memory.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.ThumbItem;
import com.lanretro.rcs.viewer.R;

import java.util.Vector;

public class ThumbGalleryAdapter extends BaseAdapter {

	private Vector<ThumbItem> imageGalleryItems = null;
	/**
	 * Cache of item views keyed by position; getItem returns these views, not ThumbItems.
	 */
	private SparseArray<ViewGroup> views;

	public ThumbGalleryAdapter(Vector<ThumbItem> iamgeGalleryItems) {
		this.imageGalleryItems = iamgeGalleryItems;
		this.views = new SparseArray<ViewGroup>();
	}

	@Override
	public int getCount() {
		return imageGalleryItems != null ? imageGalleryItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return views != null ? views.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empties the view cache and also cleans and clears the shared item vector, so getCount
	 * becomes 0.
	 */
	public void resetAdapter() {
		if (views!=null){
			views.clear();
		}
		cleanGalleryImages();
	}
	
	/**
	 * Out-of-range item positions are ignored, e.g. -5 or size+3. The cached view is dropped for
	 * any non-negative position.
	 */
	private void cleanGalleryImage(int position){		
		try {
			if (imageGalleryItems!= null && position>=0 && imageGalleryItems.size() > position){
				LogHandler.log("ThumbGalleryAdapter.cleanGalleryImage position:" +  position , 4);
				imageGalleryItems.get(position).clean();
			}
			
			if (views!=null && position>=0){
				views.delete(position);
			}
		} catch (Throwable e) {
            LogHandler.log("ThumbGalleryAdapter.cleanGalleryImage", 4,e);
		}
	}

	/**
	 * Cleans every item before emptying the vector; a failure part way through is logged and
	 * leaves the remaining items in place.
	 */
	private void cleanGalleryImages(){		
		try {
			if (imageGalleryItems!= null && imageGalleryItems.size() > 0){
				for(int i=0; i<imageGalleryItems.size(); i++){
					imageGalleryItems.get(i).clean();
				}
				imageGalleryItems.clear();
			}
		} catch (Throwable e) {
            LogHandler.log("ThumbGalleryAdapter.cleanGalleryImages", 4,e);
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) { 
		ViewGroup itemView;

		try {
			if (imageGalleryItems != null && imageGalleryItems.size() > 0) {
				LogHandler.log("ThumbGalleryAdapter.getView page: " + position, 16);
				ThumbItem imageItem = imageGalleryItems.get(position);

				// At position 25 this cleans items 5 and 45, keeping a 41-position window around
				// the visible one.
				cleanGalleryImage(position-20);
				cleanGalleryImage(position+20);
				
				// The recycled view argument is ignored; a cached view is returned as it is, with
				// no new load check.
				if(views.size() > 0 && views.get(Integer.valueOf(position).intValue())!=null) {
					itemView= views.get(Integer.valueOf(position).intValue());
				} else {
					itemView = createView(position, imageItem);
					// An item already loading gets no second loader, since its first loader will
					// fill the image view.
					if(!imageItem.isLoading()){
						if(imageItem.getBitmapImage()!=null && !imageItem.getBitmapImage().isRecycled()){
							// With no drawable yet the item refreshes its own view; otherwise the
							// bitmap is set directly.
							if (imageItem.getImageView().getDrawable()==null){
								imageItem.refreshImageView();
							} else {
								imageItem.getImageView().setImageBitmap( imageItem.getBitmapImage());
							}
						}else{
							imageItem.setLoading(true);
							ThumbAsyncLoader image = new ThumbAsyncLoader();
							ProgressBar wheel = (ProgressBar) itemView.findViewById(R.id.thumbProgressBar); 
							image.downloadImgAtURL(imageItem, wheel, RCSMainActivity.getActivity());
						} 
					} 
				} 
			} else {
				itemView = createView(position, null);
			}
			return itemView;
		} catch (Throwable e) {
			LogHandler.log("ThumbGalleryAdapter.getView", 4, e);
			// A failure drops only this position's item and cached view, then returns an empty item view.
			cleanGalleryImage(position);
			return createView(position, null);
		}
	}

	/**
	 * Even counters show the spacer and odd ones hide it, e.g. 4 shows it and 5 does not. Every
	 * view, including the empty one made for a null item, is cached at counter.
	 */
	private ViewGroup createView(int counter, ThumbItem thumbItem) {        
		ViewGroup thumbView;
		LayoutInflater vi = (LayoutInflater) RCSMainActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbView = (ViewGroup) vi.inflate(R.layout.thumb_gallery_item, null);
        if (thumbItem != null) {
			View space = thumbView.findViewById(R.id.thumbImageViewSpace);
        	if (counter % 2 == 0) {
        		space.setVisibility(View.VISIBLE);
        	} else {
        		space.setVisibility(View.GONE);
        	}
			ImageView imageView = (ImageView) thumbView.findViewById(R.id.thumbImageView);
            thumbItem.setImageView(imageView);

			// The tag holds the page position; the label shows it 1-based, so page position 0
			// reads "1".
			thumbItem.getImageView().setTag(Integer.valueOf(thumbItem.getPagePosition()));
			
			TextView textPage = (TextView) thumbView.findViewById(R.id.thumbTextViewPage);
			textPage.setText(String.valueOf(thumbItem.getPagePosition() + 1));
			textPage.setTypeface(RCSApplicationFont.getBreraTextBold());
			
			TextView textSection = (TextView) thumbView.findViewById(R.id.thumbTextViewDescription);
			textSection.setText(" " + thumbItem.getSection());
			textSection.setTypeface(RCSApplicationFont.getSolferinoDisplayLight());
			
		}	
		views.put(Integer.valueOf(counter), thumbView);
		return thumbView;
	}
}
