/*
 * Adapter that lays thumbnails out two per row: row r shows items 2r and 2r+1, with the second
 * slot blank when the item count is odd. Recycled row views are rebound to the row's items, and
 * each slot starts a ThumbAsyncLoader when its item lacks a live bitmap and is not loading. Each
 * getView releases the bitmaps of the rows 20 away on either side. On first binding, each item's
 * layout image view is swapped for a ThumbImageView.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.ThumbItem;
import com.lanretro.rcs.viewer.R;

import java.util.Vector;

public class ThumbListAdapter extends BaseAdapter {

    /**
     * Stored without copying; resetAdapter cleans and empties this same vector.
     */
    private Vector<ThumbItem> imageListGalleryItems = null;

    public ThumbListAdapter(Vector<ThumbItem> imageListGalleryItems) {
        this.imageListGalleryItems = imageListGalleryItems;
    }

    @Override
    public int getCount() {        
        // An odd last item gets a row of its own; 7 items give 4 rows, and item 6 is alone in row 3.
        return imageListGalleryItems != null ? (int) (imageListGalleryItems
                .size() + 1) / 2 : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void resetAdapter() {
        cleanListGalleryImages();
    }

    /**
     * Runs only when both items of the row exist (size > 2p+1). With 7 items, row 3 holds only
     * item 6, 7 > 7 fails, so that row is never released. Placeholder items are skipped, and only
     * bitmaps are freed.
     */
    private void cleanListImage(int position) {
        try {
            if (imageListGalleryItems != null && position >= 0 && imageListGalleryItems.size() > ((position*2)+1)) {
                LogHandler.log("ListGalleryAdapter.cleanGalleryImage position:" +  position , 4);
                if (!imageListGalleryItems.get(position*2).isImagePlaceholder()){
                    imageListGalleryItems.get(position*2).cleanJustBitmap();
                }
                if (!imageListGalleryItems.get(position*2+1).isImagePlaceholder()){
                    imageListGalleryItems.get(position*2+1).cleanJustBitmap();
                }
            }
        } catch (Throwable e) {
            LogHandler.log("ListGalleryAdapter.cleanGalleryImage", 4,e);
        }
    }

    private void cleanListGalleryImages() {
        try {
            if (imageListGalleryItems != null
                    && imageListGalleryItems.size() > 0) {
                for (int i = 0; i < imageListGalleryItems.size(); i++) {
                    imageListGalleryItems.get(i).clean();
                }
                imageListGalleryItems.clear();
            }
        } catch (Throwable e) {
            LogHandler.log("ListGalleryAdapter.cleanGalleryImages", 4, e);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewGroup itemView;
        try {
            if (imageListGalleryItems != null && imageListGalleryItems.size() > 0) {
                // At row 30 this releases rows 50 and 10, i.e. items 100–101 and 20–21.
                cleanListImage(position + 20);
                cleanListImage(position - 20);
                
                ThumbItem imageItem1 = imageListGalleryItems.get(position * 2);
                // Null only for the last row when the count is odd.
                ThumbItem imageItem2 = imageListGalleryItems.size() > (position * 2) + 1
                        ? imageListGalleryItems.get((position * 2) + 1) : null;
                
                if (view == null) {
                    LogHandler.log("ListGalleryAdapter.getView create item: " + position, 16);
                    itemView = createView(position, imageItem1, imageItem2);
                } else {
                    // A recycled row is rebound to this row's items, so the items now point at the
                    // reused image views.
                    itemView = (ViewGroup) view;
                    setItem(imageItem1, imageItem2, itemView);
                }
                
                checkImageLoadingStatus(itemView, imageItem1,R.id.thumbFirstProgressBar);
                if (imageItem2 != null) {
                    checkImageLoadingStatus(itemView, imageItem2,R.id.thumbSecondProgressBar);
                } else {
                    // Without a second item its wheel and views are made INVISIBLE, not GONE, so
                    // the row keeps its two-slot layout.
                    itemView.findViewById(R.id.thumbSecondProgressBar).setVisibility(View.INVISIBLE);
                }
                int secondVisibility = imageItem2 != null ? View.VISIBLE : View.INVISIBLE;
                itemView.findViewById(R.id.sfogliaItemSecondImage).setVisibility(secondVisibility);
                itemView.findViewById(R.id.sfogliaItemSecondDescriptionPage).setVisibility(secondVisibility);
                itemView.findViewById(R.id.sfogliaItemSecondDescriptionTitle).setVisibility(secondVisibility);

            } else {
                itemView = createView(position, null,null);
            }
            return itemView;
        } catch (Throwable e) {
            LogHandler.log("ListGalleryAdapter.getView", 4, e);
            cleanListImage(position);
            return createView(position, null,null);
        }
    }

    /**
     * Does nothing while the item is loading; a live bitmap is shown at once, otherwise a new
     * loader fetches it into the given slot's wheel.
     */
    private void checkImageLoadingStatus(ViewGroup itemView, ThumbItem imageItem, int progressWheelID) {

        if (!imageItem.isLoading()){
            if(imageItem.getBitmapImage()!=null && !imageItem.getBitmapImage().isRecycled()){
                // With no drawable yet the item refreshes its own view; otherwise the bitmap is
                // set directly.
                if (imageItem.getImageView().getDrawable()==null){
                    imageItem.refreshImageView();
                } else {
                    imageItem.getImageView().setImageBitmap( imageItem.getBitmapImage());
                }

            }else{
                imageItem.setLoading(true);
                ThumbAsyncLoader image = new ThumbAsyncLoader();
                ProgressBar wheel1 = (ProgressBar) itemView.findViewById(progressWheelID); 
                image.downloadImgAtURL(imageItem, wheel1, RCSMainActivity.getActivity());             
            } 
        } 
    }

    private ViewGroup createView(int counter, ThumbItem imageItem1, ThumbItem imageItem2) {
        ViewGroup thumbView;
        LayoutInflater vi = (LayoutInflater) RCSMainActivity.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbView = (ViewGroup) vi.inflate(R.layout.sfolgia_item, null);
        setItem(imageItem1, imageItem2, thumbView);
        return thumbView;
    }

    /**
     * The image views are swapped first, so the property step below binds each item to the swapped
     * view found by the same id.
     */
    private void setItem(ThumbItem imageItem1, ThumbItem imageItem2, ViewGroup view) {
        setItemImageView(imageItem1, view, R.id.sfogliaItemFirstImage);
        setItemImageView(imageItem2, view, R.id.sfogliaItemSecondImage);
        setItemViewsProperty(imageItem1, view, R.id.sfogliaItemFirstImage,R.id.sfogliaItemFirstDescriptionPage,R.id.sfogliaItemFirstDescriptionTitle);
        setItemViewsProperty(imageItem2, view, R.id.sfogliaItemSecondImage,R.id.sfogliaItemSecondDescriptionPage,R.id.sfogliaItemSecondDescriptionTitle);
    }

    // Replaces the placeholder view from the layout with a ThumbImageView that keeps its layout params
    private void setItemImageView(ThumbItem thumbItem, ViewGroup view, int imageViewID) {
         // Swaps only for an item that has no image view yet, so each item triggers the swap at
         // most once.
         if (thumbItem !=null && thumbItem.getImageView()==null){
             ThumbImageView imageView = new ThumbImageView(RCSMainActivity.getActivity());
                
             RelativeLayout.LayoutParams imageViewParam =  new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) view.findViewById(imageViewID).getLayoutParams());
             imageView.setPadding(0, 0, 0, 0);
             // Reusing the layout's id keeps later findViewById calls for this slot returning the
             // new view.
             imageView.setId(imageViewID);
             imageView.setBackgroundColor(Color.TRANSPARENT);
             imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            
             // Shows the default thumbnail until a loader sets the real bitmap.
             imageView.setImageResource(R.drawable.default_thumb);
             imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RCSMainActivity.getActivity().clickOnThumb(v);
                }
             });
             imageView.setLayoutParams(imageViewParam);
             
             ViewGroup root = ((ViewGroup) view.findViewById(imageViewID).getParent()); 
             root.removeView(view.findViewById(imageViewID));
             // The new view is added as the parent's last child, so it is drawn above its
             // siblings.
             root.addView(imageView);
              
             thumbItem.setImageView(imageView);
         }
        
    }

    /**
     * A null item leaves the slot's views as they are; getView hides the second slot separately.
     */
    private void setItemViewsProperty(ThumbItem thumbItem, ViewGroup view, int imageViewID, int pageTextID,int descriptionTextID) {
        if (thumbItem!=null){
            ImageView imageView = (ImageView) view.findViewById(imageViewID);
            thumbItem.setImageView(imageView);
            // Each slot's tag holds its page position; the label shows it 1-based, so page
            // position 9 reads "10".
            thumbItem.getImageView().setTag(Integer.valueOf(thumbItem.getPagePosition()));
            
            TextView textPage = (TextView) view.findViewById(pageTextID);
            textPage.setText(String.valueOf(thumbItem.getPagePosition() + 1));
            textPage.setTypeface(RCSApplicationFont.getBreraTextBold());
            
            TextView textSection = (TextView) view.findViewById(descriptionTextID);
            textSection.setText(" " + thumbItem.getSection());
            textSection.setTypeface(RCSApplicationFont.getSolferinoDisplayLight());
        }
        
    }
}
