/*
 * ImageView that skips drawing, and logs instead, when its drawable is a BitmapDrawable whose
 * bitmap has been recycled. Android throws when a recycled bitmap is drawn. Any other drawable, a
 * null bitmap or no drawable at all is drawn by ImageView as usual.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanretro.CommonObjects.LogHandler;

public class ThumbImageView extends ImageView {

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable()!=null && getDrawable() instanceof BitmapDrawable){
            if(((BitmapDrawable)getDrawable()).getBitmap()!=null){
                if (((BitmapDrawable)getDrawable()).getBitmap().isRecycled()){
                    LogHandler.log("ThumbImageView.onDraw recycle image", 16,true);
                } else {
                    super.onDraw(canvas);    
                }
            } else {
                super.onDraw(canvas);    
            }
        } else {
            super.onDraw(canvas);    
        }
    }
}
