/*
 * Rounded, dark, semi-transparent overlay with a spinning progress wheel centered in it. It
 * signals that work is in progress. The panel registers itself as its own click listener, so taps
 * on it are consumed instead of reaching the views below. Its fill and border paints can be
 * replaced, and the new paints apply on the next draw.
 */
package com.lanretro.CommonObjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WaitPanel  extends RelativeLayout implements View.OnClickListener{
	
	private Paint innerPaint;
	private Paint borderPaint;
	
	public WaitPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WaitPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaitPanel(Context context) {
		super(context);
		init();
	}
	
	private void addProgressWheel(){
		ProgressBar pWheel = new ProgressBar(getContext());
		pWheel.setIndeterminate(true);
		// The wheel is 40x40 pixels, with no density scaling. The CENTER_IN_PARENT rule keeps it
		// centered whatever size the panel has.
		LayoutParams paramWP = new LayoutParams(40,40);
		paramWP.addRule(CENTER_IN_PARENT);
		pWheel.setLayoutParams(paramWP);
		this.addView(pWheel);
	}
	
	private void init() {
		innerPaint = new Paint();
        // The fill is dark grey at alpha 225 of 255, so content underneath shows through faintly.
        // The border is a 2-pixel opaque grey stroke.
        innerPaint.setARGB(225, 35, 35, 35);
        innerPaint.setAntiAlias(true);
        
        borderPaint = new Paint();
        borderPaint.setARGB(255, 75, 75, 75);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        this.setOnClickListener(this);
        this.addProgressWheel();
    }
	
	/**
	 * Only replaces the paint and does not redraw. The change shows on the next draw.
	 */
	public void setInnerPaint(Paint p) {
		innerPaint = p;
	}

	public void setBorderPaint(Paint p) {
		borderPaint = p;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {		
		RectF drawRect = new RectF();
        drawRect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        // Fill first, then the border stroke on the same rectangle, then the children, so the
        // wheel appears over both.
        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
        canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}

	@Override
	public void onClick(View arg0) {
		// clicks on the panel are consumed and ignored
	}
	
}
