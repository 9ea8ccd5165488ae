/*
 * Layout container that draws a fully transparent rounded background behind its children. It acts
 * as a clickable backdrop. A tap on the panel itself closes the main activity's open menus and
 * rebuilds its action bar in the non-expanded state.
 */
package com.lanretro.CommonObjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanretro.rcs.pdfviewer.RCSMainActivity;

public class TransparentPannel  extends LinearLayout implements View.OnClickListener{
	
	private Paint innerPaint;
	
	public TransparentPannel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TransparentPannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransparentPannel(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		innerPaint = new Paint();
        // An alpha of 0 makes the rounded rectangle invisible. The panel shows only its children
        // and still receives clicks on its empty areas.
        innerPaint.setARGB(0, 0, 0, 0);
        innerPaint.setAntiAlias(true);
        this.setOnClickListener(this);
    }


	@Override
	protected void dispatchDraw(Canvas canvas) {		
		RectF drawRect = new RectF();
        drawRect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		// The background is drawn before the children so the children appear on top of it.
		super.dispatchDraw(canvas);
	}


	@Override
	public void onClick(View arg0) {
		RCSMainActivity.getActivity().closeOpenMenus();
		RCSMainActivity.getActivity().createActionBar(false);
	}
	
}
