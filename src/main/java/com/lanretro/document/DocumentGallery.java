/*
 * Shows a document's pages as a horizontally paged Android Gallery whose items come from a
 * DocumentImageAdapter built over a DocumentIndex, and adds pinch and drag zoom, tap gestures,
 * optional arrow buttons and annotation lookup on top of it. setupGallery stores the index, adds
 * the arrows and the adapter, then selects the start item. A touch first caches the selected item
 * view in selectedObject and loads the start matrices of its DocumentImageView children (one
 * single page, or a left and right pair). Each drag or pinch then rebuilds those matrices from
 * their saved copies and pushes them back to the children. Navigation methods check
 * isGalleryEnable, notify the delegate from DocumentControllerMain, reset the zoom and clear
 * selectedObject so the next touch reloads the matrices for the new item. In landscape one item
 * holds two pages, so page numbers and positions are converted with p / 2 + p % 2 one way and p *
 * 2 - 1 the other.
 */
package com.lanretro.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.WaitPanel;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;

import java.util.HashMap;
import java.util.Vector;

public class DocumentGallery extends Gallery implements GestureDetector.OnDoubleTapListener
{
	/**
	 * Values for mode and PDFMode; NONE (0) is declared further down and means no gesture in
	 * progress.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	public static final int FREE = 2;

	/**
	 * Static, so the 4.0 set by any constructor on a smartphone applies to every instance from
	 * then on; it caps the rendered page width at MAX_ZOOM times PDF_WIDTH in the increaseZomm
	 * methods.
	 */
	private static float MAX_ZOOM = 3.0f;
	/**
	 * Absolute amount added to the current x scale by one double-tap step: at scale 1.5 the factor
	 * is (1 + 1.5) / 1.5, about 1.667, giving scale 2.5.
	 */
	private static float ZOOM_STEP = 1.0f;

	/**
	 * Gesture in progress: DRAG after ACTION_DOWN while zoomed, ZOOM after a second finger goes
	 * down, reset to NONE when a finger lifts.
	 */
	private int mode = 0;
	/**
	 * Records whether a move actually dragged or pinched, so releasing the finger asks for a PDF
	 * re-render only after real movement.
	 */
	private int PDFMode = 0;

	private static final int NONE = 0;

	/**
	 * Set by setupGallery and read by the adapter, the page lookups for annotations and the
	 * activity launches; must be set before any of those run.
	 */
	private DocumentIndex index;

	/**
	 * Untransformed frame of the single or left page, copied in getMatrixImagesInfo; used for the
	 * drag bounds and the max-zoom cap.
	 */
	private RectF imageFrame = new RectF();

	/**
	 * Live transform of a single page; null until the first getMatrixImagesInfo creates it from
	 * the view's start transformation.
	 */
	private Matrix matrixSinglePage = null;
	/**
	 * Snapshot taken when a drag or pinch starts; each move rebuilds the live matrix as snapshot
	 * plus the move so far, so deltas never accumulate.
	 */
	private Matrix savedMatrixSinglePage = new Matrix();

	/**
	 * Left and right matrices are used together whenever isDouble is true and always receive the
	 * same translation or scale, which keeps the two pages side by side.
	 */
	private Matrix matrixLeftPage = null;
	private Matrix savedMatrixLeftPage = new Matrix();

	private Matrix matrixRightPage = null;
	private Matrix savedMatrixRightPage = new Matrix();

	/**
	 * Start zoom of the cached page; a pinch that ends below this value plus 0.1 resets the zoom.
	 */
	private float currentMinZOOM = 1f;

	// Remember some things for zooming
	private PointF start = new PointF();
	/**
	 * Midpoint of the first two fingers at pinch start and the pivot for scaling;
	 * increaseZommByStep overwrites it with the tap point.
	 */
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the pinch scale is current spacing divided
	 * by this, e.g. 300 / 200 = 1.5.
	 */
	private float oldDist = 1f;

	private ImageButton leftArrow, rightArrow;

	/**
	 * Accessed through the synchronized isZoomMode and setZoom, except in onDoubleTap which reads
	 * the field directly.
	 */
	private boolean zoom = false;

	/**
	 * Cached selected item view; null means the matrices must be reloaded from its page views on
	 * the next touch.
	 */
	private ViewGroup selectedObject = null;

	private WaitPanel waitView;

	/**
	 * True when the cached item holds a left and right page (types 1 and 2) instead of one single
	 * page (type 0).
	 */
	private boolean isDouble = false;

	/**
	 * Direction of the last navigation, true for forward; jumpToPage passes it to
	 * clearPagesOnCurrentIssueAroundPage.
	 */
	private boolean rightFling = true;

	private boolean isGalleryEnable = true;
	
	/**
	 * Item position (already converted for the orientation) that setupGallery selects once and
	 * then resets to 0.
	 */
	private int galleryStartPoint = 0;

	/**
	 * Each constructor raises the shared MAX_ZOOM to 4 on smartphones; the value is never lowered
	 * again.
	 */
	public DocumentGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		if (RCSMainActivity.isSmartPhone())
		{
			MAX_ZOOM = 4.0f;
		}
	}

	public DocumentGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (RCSMainActivity.isSmartPhone())
		{
			MAX_ZOOM = 4.0f;
		}
	}

	public DocumentGallery(Context context)
	{
		super(context);

		if (RCSMainActivity.isSmartPhone())
		{
			MAX_ZOOM = 4.0f;
		}
	}

	public PointF getMid()
	{
		return mid;
	}

	public DocumentIndex getIndex()
	{
		return index;
	}

	public boolean isGalleryEnable()
	{
		// A current product whose getNoPubbl() is 2 makes the gallery enabled whatever the flag
		// says; isStrictGalleryEnable reads only the flag.
		if (index != null && index.getCurrentProduct() != null && index.getCurrentProduct().getNoPubbl() == 2)
			return true;

		return isGalleryEnable;
	}

	public boolean isStrictGalleryEnable()
	{
		return isGalleryEnable;
	}

	public void setGalleryStartPoint(int galleryStartPoint)
	{
        // Converts a page number to an item position: portrait keeps it, landscape maps page 0 to
        // 0, pages 1 and 2 to 1, pages 3 and 4 to 2.
        int orientation = getContext().getResources().getConfiguration().orientation;
		int nextPosition = 0;
		
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	nextPosition = galleryStartPoint;
        } 
        else 
        {
        	nextPosition = galleryStartPoint / 2 + galleryStartPoint % 2;
        }
        
        this.galleryStartPoint = nextPosition;
	}

	public void setGalleryEnable(boolean isGalleryEnable)
	{
		this.isGalleryEnable = isGalleryEnable;
	}

	public boolean isRightFling()
	{
		return rightFling;
	}

	public void displayWaitView()
	{
		// The panel is created on the first call and only shown or hidden afterwards.
		if (waitView != null)
		{
			waitView.setVisibility(VISIBLE);
		}
		else
		{
			addWaitView();
		}
	}

	public void hideWaitView()
	{
		if (waitView != null)
		{
			waitView.setVisibility(INVISIBLE);
		}
	}

	private void addWaitView()
	{
		try
		{
			// Without a ViewGroup parent (before the gallery is attached) nothing is added, and
			// the next displayWaitView call tries again.
			ViewParent parent = getParent();

			if (parent instanceof ViewGroup && waitView == null)
			{
				waitView = new WaitPanel(getContext());
				LayoutParams p = new LayoutParams(android.widget.Gallery.LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				waitView.setLayoutParams(p);
				((ViewGroup) parent).addView(waitView);
			}
		}
		catch (Throwable t)
		{
			
			// Any failure is logged and the wait panel stays absent.
			LogHandler.log("Gallery not available", 4, t);
		}
	}

	@Override
	public void setSelection(int position)
	{
		// Read before super moves the selection, so the delegate gets both the new and the
		// previous position.
		int oldPosition = getSelectedItemPosition();

		IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

		if (documentGalleryGesture != null)
		{
			documentGalleryGesture.galleryPosition(position, oldPosition);
		}

		// Every programmatic selection goes through here, including those from
		// onConfigurationChanged, jumpToPage and onRestoreInstanceState.
		super.setSelection(position);
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		int oldPosition = getSelectedItemPosition();

		IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

		if (documentGalleryGesture != null)
		{
			documentGalleryGesture.galleryPosition(position, oldPosition);
		}

		super.setSelection(position, animate);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		SharedPreferences orientationSettings = getContext().getSharedPreferences("galleryPosition", 0);
		// -1 is the "nothing saved" marker; the stored value is already converted for the new
		// orientation by onSaveInstanceState.
		int nextPosition = orientationSettings.getInt("nextPosition", -1);

		super.onRestoreInstanceState(state);

		// Applied after super restores, so this position overrides the one the gallery restored
		// itself.
		if (nextPosition != -1)
		{
			setSelection(nextPosition);
		}
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		int nextPosition = 0;

		int orientation = getContext().getResources().getConfiguration().orientation;

		// In portrait item p is stored as p * 2 - 1 (item 3 gives 5); item 0 gives -1, which the
		// restore treats as nothing saved.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			nextPosition = getSelectedItemPosition() * 2 - 1;
		}
		else
		{
			// Otherwise item p is stored as p / 2 + p % 2, e.g. 5 gives 3 and 4 gives 2.
			nextPosition = getSelectedItemPosition() / 2 + getSelectedItemPosition() % 2;
		}

		SharedPreferences orientationSettings = getContext().getSharedPreferences("galleryPosition", 0);
		SharedPreferences.Editor settings_editor = orientationSettings.edit();
		settings_editor.putInt("nextPosition", nextPosition);
		// commit writes synchronously, so the value is on disk before the state is handed back.
		settings_editor.commit();

		return super.onSaveInstanceState();
	}

	// /////////ZOOM ROUTINES /////////////////////

	public synchronized boolean isZoomMode()
	{
		return zoom;
	}

	private synchronized void setZoom(boolean zoom)
	{
		this.zoom = zoom;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		LogHandler.log("DocumentGallery.onConfigurationChanged", 4);

		// Only rebuilds when an adapter exists; the cast assumes it is a DocumentImageAdapter.
		DocumentImageAdapter documentImageAdapter = (DocumentImageAdapter) getAdapter();

		if (documentImageAdapter != null)
		{
			int currentPosition = getSelectedItemPosition();

			// Hidden while the adapter is torn down and rebuilt so the half-built item list is not
			// drawn.
			setVisibility(View.INVISIBLE);

			// Zoom is reset while the old item views are still attached, then the old adapter is
			// cleared and a new one built for the new layout.
			resetZoom(true);

			documentImageAdapter.clear();
			setAdapter(null);

			setupAdapter();

			setVisibility(View.VISIBLE);

			int orientation = getContext().getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// Portrait: landscape item p becomes page p * 2 - 1, e.g. item 2 (pages 3 and 4)
				// becomes page 3; item 0 is held at 0 by Math.max.
				setSelection(Math.max(0, currentPosition * 2 - 1));
			}
			else
			{
				setSelection(currentPosition / 2 + currentPosition % 2);
			}

			// Notifies the new adapter and sets the arrows for the new position.
			refreshGalleryData();
		}

		super.onConfigurationChanged(newConfig);
	}

	private void addLeftArrow(RelativeLayout parent)
	{
		// Only builds the button once and only if a drawable is configured; later calls just hide
		// it again.
		if (leftArrow == null && DocumentConfiguration.LEFT_ARROW_DRAWABLE != null)
		{
			// The configured drawable must be a StateListDrawable whose current state is a
			// BitmapDrawable; its bitmap size sets the button size.
			Drawable currentDrawable = ((StateListDrawable) DocumentConfiguration.LEFT_ARROW_DRAWABLE).getCurrent();

			leftArrow = new ImageButton(getContext());

			RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(((BitmapDrawable) currentDrawable).getBitmap().getWidth(), ((BitmapDrawable) currentDrawable).getBitmap().getHeight());
			arrowParam.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftArrow.setLayoutParams(arrowParam);
			leftArrow.setImageDrawable(DocumentConfiguration.LEFT_ARROW_DRAWABLE);
			leftArrow.setPadding(0, 0, 0, 0);
			leftArrow.setBackgroundColor(Color.TRANSPARENT);
			// The tag carries the gallery so the click listener can reach it through the view it
			// gets.
			leftArrow.setTag(this);
			// Starts hidden because the gallery starts at item 0 unless displayLeftArrow shows it.
			leftArrow.setVisibility(View.INVISIBLE);

			leftArrow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (v.getTag() instanceof DocumentGallery)
					{
						DocumentGallery gallery = (DocumentGallery) v.getTag();

						// previousItem returns the resulting position (or 0 when disabled), which
						// decides which arrows to show.
						int newPosition = gallery.previousItem();

						manageArrowsVisibility(gallery, newPosition);
					}
				}
			});

			int galleryIndex = parent.indexOfChild(this);
			// Inserted just after the gallery among the parent's children so it is drawn above it.
			parent.addView(leftArrow, galleryIndex + 1);
		}
		else if (leftArrow != null)
		{
			leftArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	private void displayLeftArrow()
	{
		if (leftArrow != null)
		{
			// Shown only when the pending start point is beyond item 0; setupGallery calls this
			// before it clears galleryStartPoint.
			if (galleryStartPoint == 0)
				leftArrow.setVisibility(View.INVISIBLE);
			else
				leftArrow.setVisibility(View.VISIBLE);
		}
	}

	private void addRightArrow(RelativeLayout parent)
	{
		// Same construction as the left arrow but starts visible and, once built, later calls
		// leave it as it is.
		if (rightArrow == null && DocumentConfiguration.RIGHT_ARROW_DRAWABLE != null)
		{
			Drawable currentDrawable = ((StateListDrawable) DocumentConfiguration.RIGHT_ARROW_DRAWABLE).getCurrent();

			rightArrow = new ImageButton(getContext());

			RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(((BitmapDrawable) currentDrawable).getBitmap().getWidth(), ((BitmapDrawable) currentDrawable).getBitmap().getHeight());
			arrowParam.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightArrow.setLayoutParams(arrowParam);
			rightArrow.setImageDrawable(DocumentConfiguration.RIGHT_ARROW_DRAWABLE);
			rightArrow.setBackgroundColor(Color.TRANSPARENT);
			rightArrow.setPadding(0, 0, 0, 0);
			rightArrow.setTag(this);
			rightArrow.setVisibility(View.VISIBLE);

			rightArrow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (v.getTag() instanceof DocumentGallery)
					{
						DocumentGallery gallery = (DocumentGallery) v.getTag();

						// nextItem returns the resulting position (or 0 when disabled) for the
						// arrow update.
						int newPosition = gallery.nextItem();

						manageArrowsVisibility(gallery, newPosition);
					}
				}
			});

			int galleryIndex = parent.indexOfChild(this);
			parent.addView(rightArrow, galleryIndex + 1);
		}
	}

	public void bringToFrontGalleryArrows()
	{
		// Raises both arrows above any siblings added after them, such as the wait panel; errors
		// are only logged.
		try
		{
			if (rightArrow != null)
				rightArrow.bringToFront();
		
			if (leftArrow != null)
				leftArrow.bringToFront();
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.bringToFrontGalleryArrows", 4, tr);
		}
	}
	
	private void manageArrowsVisibility(DocumentGallery gallery, int newPosition)
	{
		try
		{
			// Counts items of the passed gallery's adapter but updates this instance's arrows; a
			// missing adapter throws and is only logged.
			final int gallerySize = gallery.getAdapter().getCount();
	
			if (rightArrow != null)
			{
				// Right arrow hides on the last item: with 5 items, position 4 hides it and 3
				// shows it; left arrow hides at position 0.
				if (newPosition < gallerySize - 1)
				{
					rightArrow.setVisibility(View.VISIBLE);
				}
				else
				{
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
	
			if (leftArrow != null)
			{
				if (newPosition > 0)
				{
					leftArrow.setVisibility(View.VISIBLE);
				}
				else
				{
					leftArrow.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.manageArrowsVisibility", 4, tr);
		}
	}

	public void setupGallery(DocumentIndex issueIndex)
	{
		// The index must be set before setupAdapter, which hands it to the new adapter.
		index = issueIndex;

		setSpacing(0);
		// Hides the gallery; nothing in this method makes it visible again.
		setVisibility(View.INVISIBLE);

		ViewParent parent = getParent();
		// Arrows are added only when the parent is a RelativeLayout, because their layout rules
		// need one.
		if (parent instanceof RelativeLayout && DocumentConfiguration.ADD_GALLERY_ARROW)
		{
			addLeftArrow((RelativeLayout) parent);
			addRightArrow((RelativeLayout) parent);
			displayLeftArrow();
		}

		setupAdapter();

		// Selects the converted start point without animation, then clears it so a later setup
		// starts at item 0.
		setSelection(galleryStartPoint, false);
		galleryStartPoint = 0;
	}

	public void refreshGalleryData()
	{
		// Assumes an adapter is set; with none the notify call throws.
		DocumentImageAdapter documentImageAdapter = (DocumentImageAdapter) getAdapter();
		documentImageAdapter.notifyDataSetChanged();
		manageArrowsVisibility(this, getSelectedItemPosition());
	}

	private void setupAdapter()
	{
		// A new adapter each time, bound to the current index and to this gallery; the previous
		// one is simply replaced.
		DocumentImageAdapter imageAdapter = new DocumentImageAdapter();
		imageAdapter.setIssueIndex(index);
		imageAdapter.setGallery(this);
		setAdapter(imageAdapter);
	}

	public int nextItem()
	{
		int newPosition = 0;

		// When disabled the delegate is told and 0 is returned without moving.
		if (!isGalleryEnable())
		{
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryDisable();
		}
		else
		{
			// With no items the result is 0.
			if (getAdapter() == null || getAdapter().getCount() == 0)
				return newPosition;

			// Resets the current page's zoom without invalidating it, since the page is about to
			// leave the screen.
			if (isZoomMode())
				resetZoom(false);

			rightFling = true;

			final int size = getAdapter().getCount();

			newPosition = getSelectedItemPosition();

			// On the last item the position stays unchanged and is returned as it is.
			if (newPosition < size - 1)
			{
				setSelection(++newPosition, true);
			}

			// Cleared so the next touch reloads matrices from the newly selected item.
			selectedObject = null;
		}

		return newPosition;
	}

	public int previousItem()
	{
		int newPosition = 0;

		// Mirror of nextItem: returns 0 when disabled or empty, stays put on item 0 and records a
		// backward direction.
		if (!isGalleryEnable())
		{
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryDisable();
		}
		else
		{
			if (getAdapter() == null || getAdapter().getCount() == 0)
				return newPosition;

			if (isZoomMode())
				resetZoom(false);

			rightFling = false;

			newPosition = getSelectedItemPosition();

			if (newPosition > 0)
			{
				setSelection(--newPosition, true);
			}

			selectedObject = null;
		}

		return newPosition;
	}
	
	public void jumpToPage(int pagePosition, boolean ignoreGalleryStatus)
    {
    	// ignoreGalleryStatus lets callers jump even while the gallery is disabled.
    	if (!isGalleryEnable() && !ignoreGalleryStatus)
    	{
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryDisable();
    	}
    	else
    	{
    		if (getAdapter() == null || getAdapter().getCount() == 0)
    			return;
    		
			if (isZoomMode())
				resetZoom(false);
    		    		
        	int orientation = getContext().getResources().getConfiguration().orientation;
        	
        	int jumpPage = 0;
        	
        	// Page-to-item conversion as in setGalleryStartPoint: in landscape page 5 maps to item
        	// 3.
        	if (orientation == Configuration.ORIENTATION_PORTRAIT)
        	{
        		jumpPage = pagePosition;
        	}
        	else
        	{
        		jumpPage = pagePosition / 2 + pagePosition % 2;
        	}
        	
        	DocumentImageAdapter documentImageAdapter = (DocumentImageAdapter) getAdapter();
        	
        	// A page beyond the last item does nothing, though selectedObject is still cleared
        	// below.
        	if (documentImageAdapter != null && jumpPage < documentImageAdapter.getCount())
        	{
        		// Passes the direction from the last navigation; this method does not change
        		// rightFling.
        		index.clearPagesOnCurrentIssueAroundPage(jumpPage, rightFling);
				
        		// Uses the non-animated overload, so the jump is immediate and still notifies the
        		// delegate.
        		setSelection(jumpPage);
        		
				manageArrowsVisibility(this, jumpPage);
        	}
        	
			selectedObject = null;
    	}
    }
    
    public void jumpToPage(int pagePosition)
    {
    	jumpToPage(pagePosition, false);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys are consumed but ignored while disabled, while empty or while zoomed, so no key
		// moves a zoomed page.
		if (!isGalleryEnable())
		{
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryDisable();

			return true;
		}
		else
		{
			if (getAdapter() == null || getAdapter().getCount() == 0)
				return true;

			if (isZoomMode())
				return true;

			selectedObject = null;

			// Predicts the target only for the delegate and the direction; the actual move is left
			// to super.onKeyDown below.
			int newPosition = getSelectedItemPosition();

			// Only DPAD_LEFT counts as backward; any other key, including a null-event call from
			// onFling, is treated as forward.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				newPosition--;
				// Clamped to the first and last items so the delegate never receives an
				// out-of-range position.
				if (newPosition < 0)
					newPosition = 0;

				rightFling = false;
			}
			else
			{
				newPosition++;
				if (newPosition >= getAdapter().getCount())
					newPosition = getAdapter().getCount() - 1;

				rightFling = true;
			}

			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryPosition(newPosition, getSelectedItemPosition());

			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean handled = false;

		if (isGalleryEnable())
		{
			// While zoomed the scroll is consumed so the gallery does not slide under a zoomed
			// page.
			if (isZoomMode())
				return true;
			else
			{
				// Arrows are set for the item the finger is heading to, so they are already right
				// when the scroll settles.
				if (isScrollingLeft(e1, e2))
				{
					// Indici verso destra
					manageArrowsVisibility(this, getSelectedItemPosition() - 1);
					rightFling = false;
				}
				else
				{
					// Indici verso sinistra
					manageArrowsVisibility(this, getSelectedItemPosition() + 1);
					rightFling = true;
				}
			}

			handled = super.onScroll(e1, e2, distanceX, distanceY);
		}

		// Returns false when the gallery is disabled, leaving the scroll unhandled.
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Disabled galleries get plain Gallery touch behaviour with no zoom.
		if (!isGalleryEnable())
		{
			return super.onTouchEvent(event);
		}

		// Gestisco lo zoom solo se ne ho la possibilita'
		if (!getMatrixImagesInfo())
			return super.onTouchEvent(event);

		boolean updatePDF = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			// TOCCO
			case MotionEvent.ACTION_DOWN:
				// MATRICE DI TRASFORMAZIONE
				if (isZoomMode())
				{
					// Snapshot of the matrices at finger down; the drag below rebuilds from this
					// snapshot plus the finger's offset from start.
					if (isDouble)
					{
						savedMatrixLeftPage.set(matrixLeftPage);
						savedMatrixRightPage.set(matrixRightPage);
					}
					else
					{
						savedMatrixSinglePage.set(matrixSinglePage);
					}

					start.set(event.getX(), event.getY());

					// A drag starts only when already zoomed; a single finger on an unzoomed page
					// is left to the gallery.
					mode = DRAG;
				}
				break;

			// UNTOCCO
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// A re-render is requested only after a drag while zoomed or after a pinch; a tap
				// ends with no update.
				if (PDFMode == DRAG && isZoomMode() || PDFMode == ZOOM)
				{
					updatePDF = true;
				}

				mode = NONE;
				PDFMode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				// Drag only moves the pages once every page view reports its first PDF ready.
				if (mode == DRAG && isZoomMode() && isPDFPagesReady())
				{
	
					PDFMode = DRAG;

					// Page views get a checkpoint before their matrices change.
					updatePagesCheckPoint();

					if (isDouble)
					{
						matrixLeftPage.set(savedMatrixLeftPage);
						matrixLeftPage.postTranslate(event.getX() - start.x, event.getY() - start.y);

						matrixRightPage.set(savedMatrixRightPage);
						matrixRightPage.postTranslate(event.getX() - start.x, event.getY() - start.y);

						RectF newImageFrame = new RectF();
						// Bounds for the pair: the left page frame with its right edge doubled,
						// which spans both pages when they share one width.
						RectF doubleImageFrame = new RectF(imageFrame.left, imageFrame.top, imageFrame.right*2, imageFrame.bottom);

						matrixLeftPage.mapRect(newImageFrame, doubleImageFrame);

						RectF galleryRect = new RectF(0, 0, getWidth(), getHeight());

						// Mi fermo al primo bordo
						if (!galleryRect.contains(newImageFrame) && !newImageFrame.contains(galleryRect))
						{
							// Only the left matrix is clamped; the translation it actually got is
							// then reapplied to the right page from its own snapshot so the pair
							// stays joined.
							matrixLeftPage.set(checkImageBorders(event, newImageFrame, matrixLeftPage, savedMatrixLeftPage));

							float[] savedMatrixLeftValues = new float[9];
							savedMatrixLeftPage.getValues(savedMatrixLeftValues);

							float[] matrixLeftValues = new float[9];
							matrixLeftPage.getValues(matrixLeftValues);

							// Net move the clamp allowed, e.g. saved tx -100 and clamped tx -60
							// gives tx 40 for the right page.
							float tx = matrixLeftValues[Matrix.MTRANS_X] - savedMatrixLeftValues[Matrix.MTRANS_X];
							float ty = matrixLeftValues[Matrix.MTRANS_Y] - savedMatrixLeftValues[Matrix.MTRANS_Y];

							matrixRightPage.set(savedMatrixRightPage);
							matrixRightPage.postTranslate(tx, ty);
						}
					}
					else
					{
						// Single page: same rebuild, bounds check and clamp, on one matrix and the
						// frame itself.
						matrixSinglePage.set(savedMatrixSinglePage);
						matrixSinglePage.postTranslate(event.getX() - start.x, event.getY() - start.y);

						RectF newImageFrame = new RectF();
						matrixSinglePage.mapRect(newImageFrame, imageFrame);

						RectF galleryRect = new RectF(0, 0, getWidth(), getHeight());

						// Mi fermo al primo bordo
						if (!galleryRect.contains(newImageFrame) && !newImageFrame.contains(galleryRect))
						{
							matrixSinglePage.set(checkImageBorders(event, newImageFrame, matrixSinglePage, savedMatrixSinglePage));
						}
					}
				}
				else if (mode == ZOOM)
				{
					float newDist = spacing(event);

					// Se non ho distanza inferiore a 10...
					if (newDist > 10f && isPDFPagesReady())
					{
						setZoom(true);
						PDFMode = ZOOM;

						updatePagesCheckPoint();

						// Ratio to the spacing at pinch start, applied to the snapshot, so moving
						// the fingers back to their start restores the original scale.
						float scale = newDist / oldDist;

						float newScaleFactor = isDouble ? increaseZommDoublePage(mid, scale) : increaseZommSinglePage(mid, scale);

						// The first test is covered by the second: any result below start zoom
						// plus 0.1 (e.g. 1.05 with a start of 1.0) resets the zoom, as does the 0
						// returned on an exception.
						if (newScaleFactor < currentMinZOOM || newScaleFactor < currentMinZOOM + 0.1)
						{
							resetZoom(true);
							// Returns before super so the gallery does not also handle this move.
							return true;
						}
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Second finger down: spacing and midpoint become the base of the pinch and the
				// matrices are snapshotted.
				oldDist = spacing(event);
				if (oldDist > 10f && isPDFPagesReady())
				{
					if (isDouble)
					{
						savedMatrixLeftPage.set(matrixLeftPage);
						savedMatrixRightPage.set(matrixRightPage);
					}
					else
					{
						savedMatrixSinglePage.set(matrixSinglePage);
					}

					midPoint(mid, event);

					mode = ZOOM;
				}
				break;
		}

		// On every event while zoomed the live matrices are pushed to the page views; the PDF is
		// redrawn only on release.
		if (isZoomMode() && isPDFPagesReady())
			updateImages(updatePDF);

		// The event always reaches the Gallery too, whose scroll and fling are then blocked by
		// onScroll and onFling while zoomed.
		return super.onTouchEvent(event);
	}

	/**
	 * Rebuilds matrixPage from savedMatrix and a translation chosen per case, and returns it; when
	 * no case matches, the matrix is returned unchanged.
	 */
	private Matrix checkImageBorders(MotionEvent event, RectF newImageFrame, Matrix matrixPage, Matrix savedMatrix)
	{
		float[] savedMatrixValue = new float[9];
		// Subtracting savedMatrixValue translations after set(savedMatrix) makes the result
		// absolute: -tx gives x translation 0, -(frameWidth - viewWidth) - tx gives viewWidth -
		// frameWidth (frame 1800 wide in a 1200 view gives -600).
		savedMatrix.getValues(savedMatrixValue);

		// Case where the page is larger than the view in both directions; each branch pins the
		// axes that went past an edge and keeps the finger's movement on the others.
		if (newImageFrame.right - newImageFrame.left > getWidth() && newImageFrame.bottom - newImageFrame.top > getHeight())
		{
			// Stampa i margini sinistro e inferiore dentro la galley
			if (newImageFrame.left >= 0 && newImageFrame.bottom <= getHeight())
			{
				matrixPage.set(savedMatrix);
				// Vertical pin: translation becomes viewHeight - frameHeight, e.g. frame 1500 tall
				// in a 1000 view gives -500.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro dentro la galley
			else if (newImageFrame.left >= 0 && newImageFrame.top < 0)
			{
				matrixPage.set(savedMatrix);
				// Horizontal translation pinned at 0, vertical follows the finger.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}
			// Stampa il margine superiore dentro la galleria
			else if (newImageFrame.top >= 0 && newImageFrame.left < 0 && newImageFrame.right > getWidth())
			{
				matrixPage.set(savedMatrix);
				// Vertical translation pinned at 0, horizontal follows the finger.
				matrixPage.postTranslate(event.getX() - start.x, -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro e superiore dentro la galley
			else if (newImageFrame.left >= 0 && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// Both translations pinned at 0.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine inferiore dentro la galley
			else if (newImageFrame.bottom <= getHeight() && newImageFrame.left < 0 && newImageFrame.right > getWidth())
			{
				matrixPage.set(savedMatrix);
				// Bottom pinned, horizontal follows the finger.
				matrixPage.postTranslate(event.getX() - start.x, -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro e inferiore dentro la galley
			else if (newImageFrame.left >= 0 && newImageFrame.bottom <= getHeight())
			{
				matrixPage.set(savedMatrix);
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro e superiore dentro la galley
			else if (newImageFrame.right <= getWidth() && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// Right edge pinned with x at viewWidth - frameWidth, top pinned at 0.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro dentro la galley
			else if (newImageFrame.right <= getWidth() && newImageFrame.bottom > getHeight())
			{
				matrixPage.set(savedMatrix);
				// Right edge pinned, vertical follows the finger.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}
			// Stampa il margine destro e inferiore dentro la galley
			else if (newImageFrame.right <= getWidth() && newImageFrame.bottom <= getHeight())
			{
				matrixPage.set(savedMatrix);
				// Both right and bottom pinned.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight())
						- savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro e superiore dentro la galley
			else if (newImageFrame.right <= getWidth() && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}

		}
		else if (newImageFrame.right - newImageFrame.left < getWidth() && newImageFrame.bottom - newImageFrame.top > getHeight())
		{

			// Immagine piccola dentro la galleria
			if (newImageFrame.top >= 0 && newImageFrame.left >= 0 && newImageFrame.right <= getWidth())
			{
				matrixPage.set(savedMatrix);
				// Horizontal follows the finger, vertical pinned at 0.
				matrixPage.postTranslate(event.getX() - start.x, -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro dentro la galley
			else if (newImageFrame.left < 0 && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// Both translations pinned at 0.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro e inferiore dentro la galley
			else if (newImageFrame.left < 0 && newImageFrame.bottom <= getHeight())
			{
				matrixPage.set(savedMatrix);
				// x pinned at 0, bottom pinned.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine sinistro
			else if (newImageFrame.left < 0)
			{
				matrixPage.set(savedMatrix);
				// x pinned at 0, vertical follows the finger.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}
			// Stampa il margine inferiore overso destra
			else if (newImageFrame.bottom <= getHeight() && newImageFrame.left >= 0 && newImageFrame.right <= getWidth())
			{
				matrixPage.set(savedMatrix);
				// Horizontal follows the finger, bottom pinned.
				matrixPage.postTranslate(event.getX() - start.x, -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro
			else if (newImageFrame.right > getWidth() && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// Right edge and top pinned.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro e inferiore dentro la galley
			else if (newImageFrame.right > getWidth() && newImageFrame.bottom <= getHeight())
			{
				matrixPage.set(savedMatrix);
				// Right edge and bottom pinned.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight())
						- savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro
			else if (newImageFrame.right > getWidth())
			{
				matrixPage.set(savedMatrix);
				// Right edge pinned, vertical follows the finger.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}

		}
		else if (newImageFrame.right - newImageFrame.left >= getWidth() && newImageFrame.bottom - newImageFrame.top < getHeight())
		{
			// Stampa il margine sinistro dentro la galley
			if (newImageFrame.left >= 0 && newImageFrame.bottom <= getHeight() && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// x pinned at 0, vertical follows the finger.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}
			// Stampa la sinistra sotto il bordo inferiore
			else if (newImageFrame.left >= 0 && newImageFrame.bottom > getHeight())
			{
				matrixPage.set(savedMatrix);
				// x pinned at 0, bottom pinned.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa al centro sopra il bordo superiore
			else if (newImageFrame.left >= 0 && newImageFrame.top < 0)
			{
				matrixPage.set(savedMatrix);
				// Both translations pinned at 0.
				matrixPage.postTranslate(-savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro dentro la galley
			else if (newImageFrame.right < getWidth() && newImageFrame.bottom <= getHeight() && newImageFrame.top >= 0)
			{
				matrixPage.set(savedMatrix);
				// Right edge pinned, vertical follows the finger.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], event.getY() - start.y);
			}
			// Stampa il margine destro sopra il bordo superiore
			else if (newImageFrame.right < getWidth() && newImageFrame.top < 0)
			{
				matrixPage.set(savedMatrix);
				// Right edge and top pinned.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine destro sotto il bordo inferiore
			else if (newImageFrame.right < getWidth() && newImageFrame.bottom > getHeight())
			{
				matrixPage.set(savedMatrix);
				// Right edge and bottom pinned.
				matrixPage.postTranslate(-(newImageFrame.right - newImageFrame.left - getWidth()) - savedMatrixValue[Matrix.MTRANS_X], -(newImageFrame.bottom - newImageFrame.top - getHeight())
						- savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine superiore
			else if (newImageFrame.top < 0)
			{
				matrixPage.set(savedMatrix);
				// Horizontal follows the finger, top pinned at 0.
				matrixPage.postTranslate(event.getX() - start.x, -savedMatrixValue[Matrix.MTRANS_Y]);
			}
			// Stampa il margine inferiore
			else if (newImageFrame.bottom > getHeight())
			{
				matrixPage.set(savedMatrix);
				// Horizontal follows the finger, bottom pinned.
				matrixPage.postTranslate(event.getX() - start.x, -(newImageFrame.bottom - newImageFrame.top - getHeight()) - savedMatrixValue[Matrix.MTRANS_Y]);
			}
		}

		return matrixPage;
	}

	private void updatePagesCheckPoint()
	{
		// Asks every page view of the cached item to record its checkpoint before the matrices
		// change.
		if (selectedObject != null && selectedObject.getChildCount() > 0)
		{
			for (int i = 0; i < selectedObject.getChildCount(); i++)
			{
				if (selectedObject.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedObject.getChildAt(i));
					imageView.updatePageCheckPoint();
				}
			}
		}
	}

	private boolean isPDFPagesReady()
	{
		// True only when an item is cached and every DocumentImageView child reports its first PDF
		// created; an item whose children include no such view counts as ready.
		if (selectedObject != null && selectedObject.getChildCount() > 0)
		{
			boolean allReady = true;

			for (int i = 0; i < selectedObject.getChildCount(); i++)
			{
				if (selectedObject.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedObject.getChildAt(i));

					if (!(allReady && imageView.isCreateFirstPDF()))
						allReady = false;
				}
			}

			return allReady;
		}

		return false;
	}

	private void updateImages(boolean updatePDF)
	{
		// Each page view gets the matrix for its page type; updatePDF is true only on release and
		// after a double-tap step.
		if (selectedObject != null && selectedObject.getChildCount() > 0)
		{
			for (int i = 0; i < selectedObject.getChildCount(); i++)
			{
				if (selectedObject.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedObject.getChildAt(i));

					// Setting the transformation, invalidating and any PDF update happen while
					// holding the view's monitor, so other code synchronizing on the same view
					// sees them together.
					synchronized (imageView)
					{
						// Tipi di pagina: 0 singola, 1 doppia sinistra, 2 doppia destra
						if (imageView.getPageType() == 0)
						{
							imageView.setTransformation(matrixSinglePage);
							imageView.invalidate();

							if (updatePDF)
								imageView.updatePDF();
						}
						else if (imageView.getPageType() == 1)
						{
							imageView.setTransformation(matrixLeftPage);
							imageView.invalidate();

							if (updatePDF)
								imageView.updatePDF();
						}
						else if (imageView.getPageType() == 2)
						{
							imageView.setTransformation(matrixRightPage);
							imageView.invalidate();

							if (updatePDF)
								imageView.updatePDF();
						}
					}
				}
			}
		}
	}

	private boolean getMatrixImagesInfo()
	{
		// Once an item is cached this returns at once, so the matrices come from the page views
		// only once per selection.
		if (selectedObject != null)
			return true;

		selectedObject = (ViewGroup) getSelectedView();
		if (selectedObject != null && selectedObject.getChildCount() > 0)
		{
			for (int i = 0; i < selectedObject.getChildCount(); i++)
			{
				if (selectedObject.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedObject.getChildAt(i));

					// A page with an empty frame or no PDF-to-bitmap matrix is not ready; the
					// cache is dropped and false sends the touch to the gallery.
					if (imageView.getImageFrame().isEmpty() || imageView.getPdfToBitmapMatrix() == null)
					{
						selectedObject = null;
						return false;
					}
					else
					{
						// A single page fills the item, so loading stops here.
						if (imageView.getPageType() == 0 && !imageView.getImageFrame().isEmpty())
						{
							isDouble = false;

							// Start zoom and frame come from the left page of a pair; the right
							// page only supplies its own matrix.
							currentMinZOOM = imageView.getStartZoomValue();

							if (matrixSinglePage == null)
								matrixSinglePage = new Matrix(imageView.getStarMatrixTransformation());
							else
								matrixSinglePage.set(imageView.getStarMatrixTransformation());

							savedMatrixSinglePage.set(matrixSinglePage);
							imageFrame.set(imageView.getImageFrame());

							// Every reload also clears the zoom flag, because the matrices are
							// back at their start values.
							setZoom(false);

							return true;
						}
						else if (imageView.getPageType() == 1)
						{
							isDouble = true;

							currentMinZOOM = imageView.getStartZoomValue();

							if (matrixLeftPage == null)
								matrixLeftPage = new Matrix(imageView.getStarMatrixTransformation());
							else
								matrixLeftPage.set(imageView.getStarMatrixTransformation());

							savedMatrixLeftPage.set(matrixLeftPage);
							imageFrame.set(imageView.getImageFrame());

							setZoom(false);
						}
						else if (imageView.getPageType() == 2)
						{
							isDouble = true;

							if (matrixRightPage == null)
								matrixRightPage = new Matrix(imageView.getStarMatrixTransformation());
							else
								matrixRightPage.set(imageView.getStarMatrixTransformation());

							savedMatrixRightPage.set(matrixRightPage);

							setZoom(false);
						}
					}
				}
			}

			// Reached for pairs (the loop loads both pages) and for items with no ready image
			// view.
			return true;
		}

		// No selected view, or one with no children.
		return false;
	}

	private float spacing(MotionEvent event)
	{
		float x = 0f;
		float y = 0f;

		// Distance between the first two pointers; with a single pointer it is 0, which the > 10
		// checks reject. Pointers at (100,100) and (400,500) give 500.
		if (event.getPointerCount() > 1)
		{
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}

		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event)
	{
		// Average of the first two pointers; a single pointer (as from a double tap) gives its own
		// position and a null event gives (0,0).
		if (event == null)
		{
			point.set(0, 0);
		}
		else if (event.getPointerCount() > 1)
		{
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
		else
		{
			point.set(event.getX(0), event.getY(0));
		}
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2)
	{
		// True when the finger moved right, which pulls the previous item into view.
		return (e2.getX() > e1.getX());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Disabled: the fling is consumed and the delegate told.
		if (!isGalleryEnable())
		{
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (documentGalleryGesture != null)
				documentGalleryGesture.galleryDisable();

			return true;
		}

		// Zoomed pages swallow flings.
		if (isZoomMode())
			return true;

		// A fling moves exactly one item through onKeyDown with a null event, instead of the
		// Gallery's own fling.
		if (isScrollingLeft(e1, e2))
		{
			rightFling = false;
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		else
		{
			rightFling = true;
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		try
		{
			// Fetched up front because both branches use it.
			IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

			if (!isGalleryEnable())
			{
				if (documentGalleryGesture != null)
					documentGalleryGesture.galleryDisable();

				return true;
			}
			else
			{
				// With no delegate a double tap only resets zoom.
				if (documentGalleryGesture == null)
				{
					defaultDoubleTapBehaviour();

					return true;
				}

				int result = documentGalleryGesture.galleryOnDoubleTap(e);

				// Delegate result 1 toggles: zoomed resets, unzoomed zooms one step at the tap;
				// any other result does nothing here.
				if (result == 1)
				{
					if (zoom)
						resetZoom(true);
					else
						increaseZommByStep(e);
				}

				return true;
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.onDoubleTap", 4, tr);
		}

		// Reached only when an exception was logged.
		return false;
	}

	private void defaultDoubleTapBehaviour()
	{
		// Resets the zoom and invalidates the views, whether or not the page was zoomed.
		resetZoom(true);
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		try
		{
			if (!isGalleryEnable())
			{
				IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

				if (documentGalleryGesture != null)
					documentGalleryGesture.galleryDisable();
			}
			else
			{
				IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

				// With no delegate, or when the delegate returns 1, the article lookup runs.
				if (documentGalleryGesture == null)
				{
					defaultLogPressBehaviour(e);

					return;
				}

				int result = documentGalleryGesture.galleryOnLongPress(e);

				if (result == 1)
				{
					defaultLogPressBehaviour(e);
				}
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.onLongPress", 4, tr);
		}
	}

	private void defaultLogPressBehaviour(MotionEvent e)
	{
		// 0: annotazioni di tipo articolo
		Annotation articleAnnotation = checkAnnotation(e, 0, true);

		if (articleAnnotation != null)
			CustomAlerts.showAlert("Article", articleAnnotation.title(), getContext());
	}

	public void resetZoom(boolean invalidateView)
	{
		// Works on the currently selected view, not on the cached selectedObject.
		ViewGroup selectedView = (ViewGroup) getSelectedView();

		if (selectedView != null)
		{
			for (int i = 0; i < selectedView.getChildCount(); i++)
			{
				if (selectedView.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedView.getChildAt(i));

					imageView.resetZoom(invalidateView);
				}
			}
		}

		// Clearing the cache makes the next touch reload the start matrices, and clearing the flag
		// re-enables scroll, fling and keys.
		selectedObject = null;

		setZoom(false);
	}

	private void resetZoomBeforeMove()
	{
		// Same cache and flag reset as resetZoom, but clears each page view's transformation by
		// setting it to null instead of calling its resetZoom.
		ViewGroup selectedView = (ViewGroup) getSelectedView();

		if (selectedView != null)
		{
			for (int i = 0; i < selectedView.getChildCount(); i++)
			{
				if (selectedView.getChildAt(i) instanceof DocumentImageView)
				{
					DocumentImageView imageView = ((DocumentImageView) selectedView.getChildAt(i));

					imageView.setTransformation(null);
				}
			}
		}

		selectedObject = null;

		setZoom(false);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		// Consumes every event inside a double tap.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		try
		{
			// Returns true when disabled or after the delegate path, and false when the default
			// ran without a delegate or an exception was logged.
			if (!isGalleryEnable())
			{
				IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();
	
				if (documentGalleryGesture != null)
					documentGalleryGesture.galleryDisable();
			}
			else
			{
				IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();
	
				if (documentGalleryGesture == null)
				{
					defaultSingleTapBehaviour(e);
	
					return false;
				}
	
				// Delegate result 1 also runs the default tap handling after the delegate's own.
				int result = documentGalleryGesture.galleryOnSingleTap(e);
	
				if (result == 1)
				{
					defaultSingleTapBehaviour(e);
				}
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.onSingleTapConfirmed", 4, tr);
			return false;
		}

		return true;
	}

	private void defaultSingleTapBehaviour(MotionEvent e)
	{
		// 1: annotazioni di tipo video/fotogallery
		Annotation annotation = checkAnnotation(e, 1, false);
		IDocumentGalleryGesture documentGalleryGesture = DocumentControllerMain.getGalleryGestureDelegate();

		// Type compared ignoring case; the delegate hears of the click before the activity starts.
		if (annotation != null && annotation.type().compareToIgnoreCase("video") == 0)
		{
			if (documentGalleryGesture != null)
				documentGalleryGesture.onClickEnlive(annotation);
			
			// Needs index set, since the launching activity comes from it.
			VideoActivity.startVideoActivity(annotation.getUrl(), index.getClientActivity(), annotation.title());
		}
		else if (annotation != null && annotation.type().compareToIgnoreCase("imagegallery") == 0)
		{
			if (documentGalleryGesture != null)
				documentGalleryGesture.onClickEnlive(annotation);
			
			FotoGalleryActivity.startFotoGalleryActivity(annotation.getUrl(), index.getClientActivity());
		}
	}

	private void increaseZommByStep(MotionEvent e)
	{
		// Loads the matrices if nothing is cached; a page not ready stops the step.
		if (selectedObject == null && !getMatrixImagesInfo())
			return;

		if (!isPDFPagesReady())
			return;

		//Calcolo il punto medio per lo scaling
		PointF midPoint = new PointF();
		midPoint(midPoint, e);
		// Copied into mid because the max-zoom clamp in increaseZommSinglePage pivots on mid.
		mid.set(midPoint);

		float[] matrixValue = new float[9];
		float newScaleFoctor = 0;

		if (isDouble)
		{
			if (matrixLeftPage == null)
				return;

			matrixLeftPage.getValues(matrixValue);

			// Factor relative to the current scale so the scale rises by ZOOM_STEP: scale 2 gives
			// (1 + 2) / 2 = 1.5, ending at 3.
			newScaleFoctor = (ZOOM_STEP + matrixValue[Matrix.MSCALE_X]) / matrixValue[Matrix.MSCALE_X];

			increaseZommDoublePage(midPoint, newScaleFoctor);
		}
		else
		{
			if (matrixSinglePage == null)
				return;

			matrixSinglePage.getValues(matrixValue);

			newScaleFoctor = (ZOOM_STEP + matrixValue[Matrix.MSCALE_X]) / matrixValue[Matrix.MSCALE_X];

			increaseZommSinglePage(midPoint, newScaleFoctor);
		}

		// Updates and re-renders immediately, since no finger-up follows to do it.
		updateImages(true);
	}

	private float increaseZommSinglePage(PointF midPoint, float newScaleFoctor)
	{
		float resultScale = 0f;

		try
		{
			// Starts from the snapshot, not the live matrix, so a pinch applies its ratio once and
			// not on every move.
			matrixSinglePage.set(savedMatrixSinglePage);
			matrixSinglePage.postScale(newScaleFoctor, newScaleFoctor, midPoint.x, midPoint.y);

			float[] matrixValue = new float[9];
			matrixSinglePage.getValues(matrixValue);

			// Se lo Scaling e' troppo alto riporto alla situazione precedente la matrice di trasformazione
			if (matrixValue[Matrix.MSCALE_X] * imageFrame.width() > MAX_ZOOM * DocumentConfiguration.PDF_WIDTH)
			{
				float savedMatrixValue[] = new float[9];
				savedMatrixSinglePage.getValues(savedMatrixValue);

				matrixSinglePage.set(savedMatrixSinglePage);

				float factor = (MAX_ZOOM * DocumentConfiguration.PDF_WIDTH) / (savedMatrixValue[Matrix.MSCALE_X] * imageFrame.width());

				// Pivots on mid, which both callers make equal to midPoint.
				matrixSinglePage.postScale(factor, factor, mid.x, mid.y);
			}

			// Marks zoomed even when the result is below start zoom; onTouchEvent checks the
			// returned scale.
			setZoom(true);

			matrixSinglePage.getValues(matrixValue);

			resultScale = matrixValue[Matrix.MSCALE_X];
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.increaseZommSinglePage", 4, tr);
		}

		// Resulting x scale, or 0 after a logged exception.
		return resultScale;

	}

	private float increaseZommDoublePage(PointF midPoint, float newScaleFoctor)
	{
		float resultScale = 0f;

		try
		{
			// Both pages use the same factor and pivot, so they stay side by side.
			matrixLeftPage.set(savedMatrixLeftPage);
			matrixLeftPage.postScale(newScaleFoctor, newScaleFoctor, midPoint.x, midPoint.y);

			matrixRightPage.set(savedMatrixRightPage);
			matrixRightPage.postScale(newScaleFoctor, newScaleFoctor, midPoint.x, midPoint.y);

			float[] matrixLeftValue = new float[9];
			matrixLeftPage.getValues(matrixLeftValue);

			// Se lo Scaling e' troppo alto riporto alla situazione precedente la matrice di trasformazione
			if (matrixLeftValue[Matrix.MSCALE_X] * imageFrame.width() > MAX_ZOOM * DocumentConfiguration.PDF_WIDTH)
			{
				float savedMatrixLeftValue[] = new float[9];
				savedMatrixLeftPage.getValues(savedMatrixLeftValue);

				float factor = (MAX_ZOOM * DocumentConfiguration.PDF_WIDTH) / (savedMatrixLeftValue[Matrix.MSCALE_X] * imageFrame.width());

				matrixLeftPage.set(savedMatrixLeftPage);
				matrixLeftPage.postScale(factor, factor, midPoint.x, midPoint.y);

				matrixRightPage.set(savedMatrixRightPage);
				matrixRightPage.postScale(factor, factor, midPoint.x, midPoint.y);
			}

			setZoom(true);

			matrixLeftPage.getValues(matrixLeftValue);

			resultScale = matrixLeftValue[Matrix.MSCALE_X];
		}
		catch (Throwable tr)
		{
			LogHandler.log("DocumentGallery.increaseZommDoublePage", 4, tr);
		}

		return resultScale;
	}

	/**
	 * Cerca se una delle annotazioni della pagina contiene il punto indicato.
	 * 
	 * @param point
	 *            Punto da verificare.
	 * @param pageIndex
	 *            Indice della pagina.
	 * @param annotationType
	 *            Tipo di annotazione da ricercare.
	 * @param onlyTitle
	 *            Se true, considera solo i rettangoli del titolo.
	 * @return L'annotazione nel caso la troviamo, null altrimenti.
	 */
	public Annotation checkAnnotation(PointF point, int pageIndex, int annotationType, boolean onlyTitle)
	{
		Annotation annotation = null;
		
		try
		{
			// Any failure, such as no page at this index, is logged and gives null.
			AnnotationPage annotationPage = index.getPageOnCurrentIssue(pageIndex).getAnnotationPage();
			
			if (annotationPage != null && annotationPage.getAnnotations() != null)
			{
				annotation = checkAnnotationByPoint(point, annotationType, onlyTitle, annotationPage);
			}
			else if (annotationPage != null && annotationPage.getAnnotations() == null)
			{
				// Annotations not loaded yet are loaded synchronously on the calling thread, then
				// searched.
				annotationPage.loadSynchAnnotationPage();
				
				if (annotationPage.getAnnotations() != null)
					annotation = checkAnnotationByPoint(point, annotationType, onlyTitle, annotationPage);
			}
		}
		catch (Throwable t)
		{	
			LogHandler.log("DocumentGallery.checkAnnotation", 4, t);
		}
		
		return annotation;
	}
	
	public Annotation checkAnnotation(RectF region, int pageIndex, int annotationType, boolean onlyTitle)
	{
		Annotation annotation = null;
		
		try
		{
			AnnotationPage annotationPage = index.getPageOnCurrentIssue(pageIndex).getAnnotationPage();
			
			// Region variant: an annotation matches only when it contains the whole region, not
			// just an overlap.
			if (annotationPage != null && annotationPage.getAnnotations() != null)
			{
				annotation = checkAnnotationByRegion(region, annotationType, onlyTitle, annotationPage);
			}
			else if (annotationPage != null && annotationPage.getAnnotations() == null)
			{
				annotationPage.loadSynchAnnotationPage();
				
				if (annotationPage.getAnnotations() != null)
					annotation = checkAnnotationByRegion(region, annotationType, onlyTitle, annotationPage);
			}
		}
		catch (Throwable t)
		{	
			LogHandler.log("DocumentGallery.checkAnnotation", 4, t);
		}
		
		return annotation;
	}
	
	private Annotation checkAnnotationByRegion(RectF annotationFrame, int annotationType, boolean onlyTitle, AnnotationPage annotationPage)
	{
		Vector<Annotation> annotationsTmp = annotationPage.getAnnotations();

		for (int n = 0; n < annotationsTmp.size(); n++)
		{		
			Annotation annotation = (Annotation) annotationsTmp.elementAt(n);

			// Type 0 scans the rects of every annotation whatever its type; any other type checks
			// only video and imagegallery annotations by their overall rect.
			if (annotationType == 0)
			{
				Vector<AnnotationRect> annotationRects = annotation.getRects();

				for (int j = 0; j < annotationRects.size(); j++)
				{
					AnnotationRect currentRect = annotationRects.get(j);

					if (onlyTitle)
					{
						// With onlyTitle, only rects whose title code is "1" (ignoring case)
						// count.
						if (currentRect.getTitleCode() != null &&
							currentRect.getTitleCode().equalsIgnoreCase("1") &&
							currentRect.getRealAnnotationRect().contains(annotationFrame))
							{
								// First match in the vector's order wins.
								return annotation;
							}
					}
					else
					{
						if (currentRect.getRealAnnotationRect().contains(annotationFrame))
						{
							return annotation;
						}
					}
				}
			}
			else if (annotation.type().equalsIgnoreCase("video") || annotation.type().equalsIgnoreCase("imagegallery"))
			{
				if (annotation.getRealAnnotationRect().contains(annotationFrame))
				{
					return annotation;
				}
			}
		}


		return null;
	}
	
	private Annotation checkAnnotationByPoint(PointF point, int annotationType, boolean onlyTitle, AnnotationPage annotationPage)
	{
		Vector<Annotation> annotationsTmp = annotationPage.getAnnotations();

		for (int n = 0; n < annotationsTmp.size(); n++)
		{		
			Annotation annotation = (Annotation) annotationsTmp.elementAt(n);

			// Same rules as checkAnnotationByRegion, but tests a single point against the rects.
			if (annotationType == 0)
			{
				Vector<AnnotationRect> annotationRects = annotation.getRects();

				for (int j = 0; j < annotationRects.size(); j++)
				{
					AnnotationRect currentRect = annotationRects.get(j);

					if (onlyTitle)
					{
						if (currentRect.getTitleCode() != null &&
							currentRect.getTitleCode().equalsIgnoreCase("1") &&
							currentRect.getRealAnnotationRect().contains(point.x, point.y))
							{
								return annotation;
							}
					}
					else
					{
						if (currentRect.getRealAnnotationRect().contains(point.x, point.y))
						{
							return annotation;
						}
					}
				}
			}
			else if (annotation.type().equalsIgnoreCase("video") || annotation.type().equalsIgnoreCase("imagegallery"))
			{
				if (annotation.getRealAnnotationRect().contains(point.x, point.y))
				{
					return annotation;
				}
			}
		}


		return null;
	}
	
	public Annotation checkTextAnnotation(HashMap<String, String> searchCriteria, int pageIndex)
	{
		Annotation annotation = null;
		
		try
		{
			// Same lazy, synchronous annotation loading as checkAnnotation; a malformed
			// searchFromPage value throws in the parse and is logged here as null.
			AnnotationPage annotationPage = index.getPageOnCurrentIssue(pageIndex).getAnnotationPage();
			
			if (annotationPage != null && annotationPage.getAnnotations() != null)
			{
				annotation = checkAnnotationByTexts(searchCriteria, annotationPage);
			}
			else if (annotationPage != null && annotationPage.getAnnotations() == null)
			{
				annotationPage.loadSynchAnnotationPage();
				
				if (annotationPage.getAnnotations() != null)
					annotation = checkAnnotationByTexts(searchCriteria, annotationPage);
			}

		}
		catch (Throwable t)
		{	
			LogHandler.log("DocumentGallery.checkTextAnnotation", 4, t);
		}
		
		return annotation;
	}
	
	private Annotation checkAnnotationByTexts(HashMap<String, String> searchCriteria, AnnotationPage annotationPage)
	{
		Vector<Annotation> annotationsTmp = annotationPage.getAnnotations();

		Vector<Integer> resultIndexes = new Vector<Integer>();
		
		String searchInText = null;
		
		// searchFromPage is a 0-based page number: 0 becomes "SEGUE DALLA PRIMA", 4 becomes "SEGUE
		// DA PAG. 5".
		if (searchCriteria.get("searchFromPage") != null)
		{
			int fromPage = Integer.parseInt(searchCriteria.get("searchFromPage"));
			
			if (fromPage == 0)
				searchInText = "SEGUE DALLA PRIMA";
			else
				searchInText = "SEGUE DA PAG. " + (fromPage+1);
		}
		
		for (int n = 0; n < annotationsTmp.size(); n++)
		{		
			Annotation annotation = (Annotation) annotationsTmp.elementAt(n);

			// PRIMA CONTROLLO SEGUE DA PAG. N E SEGUE DALLA PRIMA
			if (annotation.type().equalsIgnoreCase("articolo") && searchInText != null)
			{
				String text = annotation.text().toLowerCase();
				
				if (text.indexOf(searchInText.toLowerCase()) != -1)
				{
					resultIndexes.add(n);
				}
			}
		}
		
		// Exactly one continuation match is returned without checking title or summary.
		if (resultIndexes.size() == 1)
		{
			return (Annotation) annotationsTmp.elementAt(resultIndexes.elementAt(0));
		}
		else 
		{
			// SE NON LI HO TROVATI CONTROLLO SU TUTTE LE ANNOTAZIONI ARTICOLO
			if (resultIndexes.size() == 0)
			{
				for (int n = 0; n < annotationsTmp.size(); n++)
				{		
					Annotation annotation = (Annotation) annotationsTmp.elementAt(n);

					if (annotation.type().equalsIgnoreCase("articolo"))
					{
						resultIndexes.add(n);
					}
				}
			}
			
			// Title criteria are tried first, then summary criteria over the same candidates.
			Annotation tmpAnnotation = checkBySearchCriteria(searchCriteria.get("searchTitle"), annotationPage, resultIndexes);
			
			if (tmpAnnotation != null)
			{
				return tmpAnnotation;
			}
		     tmpAnnotation = checkBySearchCriteria(searchCriteria.get("searchSummary"), annotationPage, resultIndexes);
			 
			 return tmpAnnotation; 
		}
	}
	
	private Annotation checkBySearchCriteria(String searchCriteria, AnnotationPage annotationPage, Vector<Integer> resultIndexes)
	{
		Vector<Annotation> annotationsTmp = annotationPage.getAnnotations();
		
		if (searchCriteria != null)
		{
			// Splits on runs of whitespace, lower-cased; words of 3 characters or fewer are
			// dropped.
			String[] textWords = searchCriteria.toLowerCase().split("\\s+");
			
			Vector<String> finalTextWords = new Vector<String>();
			
			if (textWords != null && textWords.length > 0)
			{
				for (int i = 0; i < textWords.length; i++)
				{
					// IGNORO PAROLE TROPPO CORTE
					if (textWords[i].length() > 3)
						finalTextWords.add(textWords[i]);
				}
			}
			else
				return null;
					
			if (resultIndexes.size() > 0)
			{
				// First pass compares the criteria with each candidate's title, or its subhead
				// when the title is empty.
				for (int i = 0; i < resultIndexes.size(); i++)
				{
					Annotation annotation = (Annotation) annotationsTmp.elementAt((Integer) resultIndexes.elementAt(i));
				
					String text = annotation.title().toLowerCase();
					
					if (text == null || text.length() == 0)
						text = annotation.subhead().toLowerCase();
						
					if (checkByWordWithinAnnotation(finalTextWords, text))
						return annotation;
			 	}
			}
			
			if (resultIndexes.size() > 0)
			{
				// Second pass compares with the summary, or the subtitle when the summary is
				// empty.
				for (int i = 0; i < resultIndexes.size(); i++)
				{			
					Annotation annotation = (Annotation) annotationsTmp.elementAt((Integer) resultIndexes.elementAt(i));
					
					String text = annotation.summary().toLowerCase();
					
					if (text == null || text.length() == 0)
						text = annotation.subTitle().toLowerCase();
			
					if (checkByWordWithinAnnotation(finalTextWords, text))
						return annotation;
				}
			}
		}
		
		return null;
	}
	
	private boolean checkByWordWithinAnnotation(Vector<String> finalTextWords, String text)
	{
		// Matching is by substring, so a word also matches inside longer words.
		if (text != null && text.length() !=0)
		{
			int foundLimit = 2;
			
			int foundCounter = 0;
			
			for (int i = 0; i < finalTextWords.size(); i++)
			{
				if (text.indexOf(finalTextWords.elementAt(i)) != -1)
				{
					// Una parola lunga basta da sola
					if (finalTextWords.elementAt(i).length() >= 8)
						return true;
					
					foundCounter++;
					
					if (foundCounter >= foundLimit)
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Cerca se uno degli annotazioni contiene il punto in cui e' stato fatto il click.
	 * 
	 * @param e
	 *            Click.
	 * @param annotationType
	 *            Tipo di annotazione da ricercare.
	 * @param onlyTitle
	 *            Se true, considera solo i rettangoli del titolo.
	 * @return L'annotazione nel caso la troviamo, null altrimenti.
	 */
	public Annotation checkAnnotation(MotionEvent e, int annotationType, boolean onlyTitle)
	{
		// Type 0 means article annotations; any other value means video and imagegallery
		// annotations.
		boolean isArticle = annotationType == 0;

		ViewGroup gallerySelectedView = (ViewGroup) getSelectedView();

		Annotation annotation;

		DocumentImageView doublePageSingleActivityView = null;

		int orientation = getContext().getResources().getConfiguration().orientation;

		// Portrait searches only the single-page view (type 0) and returns null when there is
		// none.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			doublePageSingleActivityView = getView(gallerySelectedView, 0);

			if (doublePageSingleActivityView == null)
				return null;

			annotation = detectAnnotations(e, doublePageSingleActivityView, isArticle, onlyTitle);
		}
		else
		{
			// Ordine di ricerca: pagina singola, pagina destra, pagina sinistra
			doublePageSingleActivityView = getView(gallerySelectedView, 0);

			if (doublePageSingleActivityView == null)
			{
				// Landscape without a single page: the right page is searched first, then the left
				// when the right misses.
				doublePageSingleActivityView = getView(gallerySelectedView, 2);

				if (doublePageSingleActivityView == null)
				{
					doublePageSingleActivityView = getView(gallerySelectedView, 1);

					// Only a left page present is searched on its own; no page views at all gives
					// null.
					if (doublePageSingleActivityView == null)
						return null;

					annotation = detectAnnotations(e, doublePageSingleActivityView, isArticle, onlyTitle);
				}
				else
				{
					annotation = detectAnnotations(e, doublePageSingleActivityView, isArticle, onlyTitle);

					if (annotation == null)
					{
						doublePageSingleActivityView = getView(gallerySelectedView, 1);

						if (doublePageSingleActivityView == null)
							return null;

						annotation = detectAnnotations(e, doublePageSingleActivityView, isArticle, onlyTitle);
					}
				}
			}
			else
			{
				annotation = detectAnnotations(e, doublePageSingleActivityView, isArticle, onlyTitle);
			}
		}

		return annotation;
	}

	private DocumentImageView getView(ViewGroup gallerySelectedView, int imageType)
	{
		DocumentImageView view = null;

		// First child view of the requested page type, or null.
		for (int i = 0; i < gallerySelectedView.getChildCount(); i++)
		{
			View v = gallerySelectedView.getChildAt(i);

			if (v instanceof DocumentImageView && ((DocumentImageView) v).getPageType() == imageType)
			{
				view = (DocumentImageView) v;
				break;
			}
		}

		return view;
	}

	private Annotation detectAnnotations(MotionEvent e, DocumentImageView doublePageSingleImageActivityView, boolean isArticle, boolean onlyTitle)
	{
		try
		{
			// Unlike checkAnnotation by point or region, annotations not yet loaded are not loaded
			// here, so the result is null.
			AnnotationPage annotationPage = index.getPageOnCurrentIssue(doublePageSingleImageActivityView.getPagePosition()).getAnnotationPage();

			if (annotationPage != null && annotationPage.getAnnotations() != null)
			{
				Vector<Annotation> annotationsTmp = annotationPage.getAnnotations();

				for (int n = 0; n < annotationsTmp.size(); n++)
				{		
					Annotation annotation = (Annotation) annotationsTmp.elementAt(n);

					// Non-article searches match video and imagegallery annotations by their
					// overall rect; article searches match only "articolo" annotations by their
					// rects.
					if (!isArticle)
					{
						if (annotation.type().equalsIgnoreCase("video") || annotation.type().equalsIgnoreCase("imagegallery"))
						{
							if (checkBorders(annotation.getAnnotationRect(), doublePageSingleImageActivityView, e))
							{
								return annotation;
							}
						}
					}
					else if (annotation.type().equalsIgnoreCase("articolo"))
					{
						Vector<AnnotationRect> annotationRects = annotation.getRects();

						for (int j = 0; j < annotationRects.size(); j++)
						{
							AnnotationRect currentRect = annotationRects.get(j);

							if (onlyTitle)
							{
								if (currentRect.getTitleCode() != null && currentRect.getTitleCode().equalsIgnoreCase("1"))
								{
									if (checkBorders(currentRect.getAnnotationRect(), doublePageSingleImageActivityView, e))
									{
										return annotation;
									}
								}
							}
							else
							{
								if (checkBorders(currentRect.getAnnotationRect(), doublePageSingleImageActivityView, e))
								{
									return annotation;
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e1)
		{
			LogHandler.log("DocumentGallery.detectAnnotations", 4, e1);
		}

		return null;
	}

	private boolean checkBorders(RectF objectRect, DocumentImageView imageView, MotionEvent e)
	{
		boolean inside = false;

		try
		{
			// Maps PDF coordinates to bitmap and then through the current zoom transform to screen
			// coordinates, so the rect compares directly with the touch position; mapRect(RectF)
			// overwrites the rect it is given.
			imageView.getPdfToBitmapMatrix().mapRect(objectRect);
			imageView.getCurrentTransformationMatrix().mapRect(objectRect);
			
			if (objectRect.contains(e.getX(), e.getY()))
				inside = true;
		}
		catch (Throwable t)
		{	
			// A mapping failure is logged and counts as a miss.
			LogHandler.log("DocumentGallery.checkBorders", 4, t);
		}

		return inside;
	}
}
