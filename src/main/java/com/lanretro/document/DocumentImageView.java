/*
 * Shows one document page as a bitmap fitted inside a DocumentGallery, and layers a sharper
 * rendered PDF image over it as the user zooms. setupFromGallery stores the base bitmap, builds
 * the fitted start matrix and asks the Page for a full-page render. updatePDF works out which
 * visible part of a zoomed page needs rendering again. A render result comes back through
 * PDFUdateRunnable.pdfGenerationSuccess, and onDraw then does one of two things: when not zoomed,
 * it makes that result the base image; when zoomed, it draws the result as a patch whose matrix
 * follows each change in the user transformation. drawImage and resetZoom lock on this view, and
 * pdfGenerationSuccess locks on whatever page.getPageImageView() returns.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;

public class DocumentImageView extends ImageView {
	/**
	 * Page-type values handed to setupFromGallery; when a page is fitted by height,
	 * defineStartMatrix uses them to centre it, end it at the gallery middle, or start it at the
	 * gallery middle.
	 */
	public static final int SINGLE_PAGE=0;
	public static final int LEFT_PAGE=1;
	public static final int RIGHT_PAGE=2;
	
	/**
	 * Set by setupFromGallery; checkPageValid, onDraw and updatePDF dereference it, so it must be
	 * assigned before the first draw.
	 */
	public WeakReference<DocumentGallery> gallery;	
	/**
	 * Maps the rendered patch bitmap onto the canvas; it is anchored on the first zoomed frame
	 * after a render, then moved by each frame's change in transformation.
	 */
	private Matrix pdfTransformationMatrix;
	/**
	 * Copy of transformationMatrix from the last zoomed frame; null means the patch must be
	 * anchored again on the next frame.
	 */
	public Matrix precTransformationMatrix;
	private Matrix startMatrix;
	/**
	 * Patch rectangle and scaled page size of the last accepted render; updatePDF compares against
	 * them to skip identical requests.
	 */
	public RectF precPatchArea;
	public PointF precPatchViewSize;
	/**
	 * Scales PDF coordinate space to base-bitmap pixels; drawEnlive uses it to place annotation
	 * markers.
	 */
	private Matrix pdfToBitmapMatrix;
	/**
	 * User zoom and pan; null means unzoomed, and startMatrix is drawn instead.
	 */
	private Matrix transformationMatrix;
	
	private WeakReference<Page> page;
	private WeakReference<DocumentIndex> index;
	
	private int pageType;
	/**
	 * Page PDF check point recorded when the current rendered bitmap was accepted; drawImage
	 * compares it with the page's live value.
	 */
	private double pdfCheckPoint;
	private float startScaleFactor=1;
	/**
	 * Volatile because these flags are set by the render path and read while drawing.
	 */
	private volatile boolean readyToDrawEnlive=false;
	private volatile WeakReference<Bitmap> customImageBitmap = null;
	public volatile WeakReference<Bitmap> pdfImageBitmap = null;
	private volatile boolean createFirstPDF=false;

	Paint imagePaint=new Paint();
	Paint enlivePaint=new Paint();
	

	public DocumentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DocumentImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DocumentImageView(Context context,Page page,DocumentIndex index) {
		super(context);
		// Page and index are held weakly, yet most methods call page.get() without a null check,
		// so the page must stay alive while the view is in use.
		this.page=new WeakReference<Page>(page);
		this.index=new WeakReference<DocumentIndex>(index);
		readyToDrawEnlive=false;
		createFirstPDF=false;
	}

	public synchronized void setPDFCheckPoint(double pdfCheckPoint) {
		this.pdfCheckPoint = pdfCheckPoint;
	}

	private synchronized double getPDFCheckPoint() {
		return pdfCheckPoint;
	}

	public void setReadyToDrawEnlive(boolean readyToDrawEnlive) {
		this.readyToDrawEnlive = readyToDrawEnlive;
	}

	public void setCreateFirstPDF(boolean createFirstPDF) {
		this.createFirstPDF = createFirstPDF;
	}

	public boolean isCreateFirstPDF() {
		return createFirstPDF;
	}
	
	public int getPageType(){
		return pageType;
	}
	
	public int getPagePosition(){
		return page.get().getPagePosition();
	}
	
	public Matrix getPdfToBitmapMatrix() {
		return pdfToBitmapMatrix;
	}
	

	/**
	 * Returns startMatrix when not zoomed; before defineStartMatrix has run, that can still be
	 * null.
	 */
	public Matrix getCurrentTransformationMatrix() {
		return transformationMatrix==null?startMatrix:transformationMatrix;
	}

	/**
	 * Repeats setup with the stored gallery and pageType; it does nothing if the gallery was never
	 * set, or if checkPageValid rejects the page (which also clears it).
	 */
	public void setupFromPage(Bitmap customImageBitmap){
		if(gallery!=null&&checkPageValid())
			if(customImageBitmap!=null&&!customImageBitmap.isRecycled()&&gallery!=null){
				LogHandler.log("DocumentImageView-setupFromPage page on position: "+page.get().getPagePosition(),Log.INFO);
				setupFromGallery(customImageBitmap,gallery.get(),pageType);
			}else LogHandler.log("DocumentImageView-setupFromPage not Valid page on position: "+page.get().getPagePosition(),Log.INFO);
	}

	/**
	 * Lock on this so drawImage never sees half-cleared zoom state. The check point is updated
	 * first: manageNewPDF accepts a result only while its check point equals the page's, so a
	 * changed value lets renders started before the reset be discarded.
	 */
	public void resetZoom(boolean invalidate){
		synchronized (this) {
			try {
				updatePageCheckPoint();
				setTransformation(null);
				precTransformationMatrix=null;
				pdfTransformationMatrix=null;
				precPatchArea=null;
				precPatchViewSize=null;
				
				if(pdfImageBitmap!=null){
					pdfImageBitmap.enqueue();
					pdfImageBitmap.clear();
					pdfImageBitmap=null;
				}
				if(page!=null&&page.get()!=null)
				{
					page.get().destroyPDFImageBitmap();
				}
				
				System.gc();
				Thread.yield();
				
				if(invalidate)
					invalidate();
			} catch (Throwable tr) {
				LogHandler.log("DocumentImageView-resetZoom", Log.INFO, tr);
			}
		}
	}
	
	/**
	 * Drops every weak reference and leaves page and index null; later page.get() calls then
	 * throw, which onDraw catches and logs.
	 */
	public void resetView() {
		if(customImageBitmap!=null){
			customImageBitmap.clear();
			customImageBitmap.enqueue();
			customImageBitmap=null;
		}
		
		if(pdfImageBitmap!=null){
			pdfImageBitmap.clear();
			pdfImageBitmap.enqueue();
			pdfImageBitmap=null;
		}
		
		if(page!=null){
			page.clear();
			page.enqueue();
			page=null;
		}
		
		if(index!=null){
			index.clear();
			index.enqueue();
			index=null;
		}
		
		page=null;
		index=null;
	}
	


	/**
	 * In landscape, gallery item s shows pages 2s-1 and 2s, with the lower bound clamped at 0. For
	 * example, s=3 keeps pages 5 and 6, and s=0 keeps only page 0. Any other page is cleared and
	 * false is returned; portrait always passes.
	 */
	private boolean checkPageValid() {
		boolean pageValid = true;

		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int max=gallery.get().getSelectedItemPosition()*2;
			int min=	max-1<0?0:max-1;
			//pages outside the currently selected double page are cleared to free memory
			if(page.get().getPagePosition()<min||page.get().getPagePosition()>max){
				LogHandler.log("DocumentImageView-checkPageValid clear page on position: "+page.get().getPagePosition(),Log.INFO);
				page.get().clearPage(false);
				pageValid=false;
			}
		}
		return pageValid;
	}

	/**
	 * Order matters: defineStartMatrix also sets pdfToBitmapMatrix and returns null when the
	 * aspect check cleared the page, in which case nothing is shown or requested.
	 */
	public void setupFromGallery(Bitmap customImageBitmap, DocumentGallery gallery,int pageType) {		
		this.pageType=pageType;
		this.gallery=new WeakReference<DocumentGallery>(gallery);
		
		if (customImageBitmap != null&&gallery!=null) {
			updateCustomImageBitmap(customImageBitmap);
			
			PointF size  = defineStartMatrix(customImageBitmap, gallery);
			if(size!=null){
				page.get().dismissPageWaitWheel();
				createPDF(size, null,false);
				setVisibility(View.VISIBLE);			
				invalidate();
					LogHandler.log("DocumentImageView-setupFromGallery page on position: "+page.get().getPagePosition(),Log.INFO);
			}
		}
	}

	private void updateCustomImageBitmap(Bitmap customImageBitmap) {
		if(this.customImageBitmap!=null){
			this.customImageBitmap.clear();
			this.customImageBitmap.enqueue();
			
			this.customImageBitmap=null;
		}
		this.customImageBitmap=new WeakReference<Bitmap>(customImageBitmap);
	}

	/**
	 * Fits the bitmap inside the gallery by comparing height/width ratios, records the scale, and
	 * returns the on-screen page size, or null when checkAspectRation rejects the gallery shape.
	 */
	public PointF defineStartMatrix(Bitmap customImageBitmap, DocumentGallery gallery) {
		PointF size = null;
		
		double deviceRatio=checkAspectRation(gallery);
			if(deviceRatio!=0){
				double imageRatio = (double) customImageBitmap.getHeight()
						/ customImageBitmap.getWidth();
				float scaleFactor,transX = 0,transY = 0,width = 0,height = 0;
				
				// Gallery relatively taller than the image: fit width and centre vertically. For
				// example, gallery 800x1200 and bitmap 600x800 give scale 1.333, height 1066.7 and
				// transY 66.7. Otherwise fit height: gallery 1600x900 gives scale 1.125 and width
				// 675, so LEFT_PAGE gets transX 125 and RIGHT_PAGE gets 800.
				if (deviceRatio > imageRatio) {
					scaleFactor = (float) gallery.getWidth()/ customImageBitmap.getWidth();
					width = gallery.getWidth();
					height = customImageBitmap.getHeight() * scaleFactor;
					transY = (gallery.getHeight() - height) / 2;
				} else {
					scaleFactor = (float) gallery.getHeight() / customImageBitmap.getHeight();
					width = customImageBitmap.getWidth() * scaleFactor;
					height = gallery.getHeight();
	
					if (pageType == SINGLE_PAGE) {
						// starts at the center of the gallery
						transX = (gallery.getWidth() - width) / 2;
					} else if (pageType == LEFT_PAGE) {
						// starts at the end of the left side of the gallery
						transX = (gallery.getWidth() / 2.0F) - width;
					} else if (pageType == RIGHT_PAGE) {
						// starts at the left side of the right hand of the gallery
						transX = gallery.getWidth() / 2.0F;
					}
				}
								
				definePDFToBitmapMatrix(customImageBitmap);
				this.startScaleFactor=scaleFactor;
				defineStartMatrix(scaleFactor, transX, transY);
				size = new PointF(width, height);
			}
			return size;
	}
	
	/**
	 * True for the same object, including two nulls; false when only one is null; otherwise the
	 * four edges are compared with exact float equality.
	 */
	public boolean equalsRect(RectF a,RectF b){
		boolean retVal=true;
		if (a != b) {
			if (b == null || a == null || a.getClass() != b.getClass()) 
				retVal = false;
            else{
			if (a.left != b.left || a.top != b.top 
		     || a.right!= b.right || a.bottom != b.bottom) 
				retVal = false;
            }
		}	
	
		return retVal;
	}
	
	/**
	 * Needs transformationMatrix to be set, otherwise the resulting exception is caught and
	 * logged. Example: a 600x800 bitmap scaled by 2 and moved by (-300,-400) shows at
	 * (-300,-400)-(900,1200); inside an 800x1200 gallery the visible part, made page-relative, is
	 * (300,400)-(1100,1600), with view size 1200x1600.
	 */
	public void updatePDF() {
		try {
			boolean area_unchanged = false;
			RectF imageArea = new RectF(0, 0, customImageBitmap.get().getWidth(), customImageBitmap.get().getHeight());
			RectF newImageArea = new RectF();
			transformationMatrix.mapRect(newImageArea, imageArea);
			PointF patchViewSize = new PointF(newImageArea.width(),newImageArea.height());
			
			RectF patchArea = new RectF(0, 0, gallery.get().getWidth(), gallery.get().getHeight());
			// If the page is entirely off screen, the patch area does not intersect and no render
			// is requested.
			if (patchArea.intersect(newImageArea)) {
				patchArea.offset(-newImageArea.left, -newImageArea.top);
				
				if(precPatchViewSize!=null&&precPatchArea!=null){
					boolean patchArea_unchanged = equalsRect(patchArea,precPatchArea);				
					boolean bitmap_unchanged =patchViewSize.x==precPatchViewSize.x&&patchViewSize.y==precPatchViewSize.y;
					area_unchanged = (patchArea_unchanged && bitmap_unchanged);				
				}
				if (!area_unchanged) {
					createPDF(patchViewSize, patchArea,true);
				}
			}
		} catch (Throwable t) {
			LogHandler.log("DocumentImageView-updatePDF", Log.INFO, t);
		}
	}

	public void updatePageCheckPoint() {
		if(page!=null&&page.get()!=null)
			page.get().updateCheckPoint();
	}
	
	public void updatepdfCheckPoint() {
		if(page!=null&&page.get()!=null)
			page.get().updatePDFCheckPoint();
	}

	/**
	 * Updates always ask the page to render (last argument false). A first render (true) is asked
	 * for only when no usable rendered bitmap is held. The bitmap returned here is ignored.
	 */
	private void createPDF(PointF imageSize,	RectF patchArea,boolean isUpdate) {
		updatePageCheckPoint();
		if(isUpdate)
			page.get().updatePDFImage(imageSize.x, imageSize.y, patchArea, 
					page.get().getPageCheckPoint(),false);
		else if (pdfImageBitmap==null||pdfImageBitmap.get()==null||pdfImageBitmap.get().isRecycled())	
			page.get().updatePDFImage(imageSize.x, imageSize.y, patchArea, 
					page.get().getPageCheckPoint(),true);	
	}	

	/**
	 * Scale then translate, so transX and transY are screen pixels and are not scaled again; the
	 * matrix is reused when it already exists.
	 */
	public void defineStartMatrix(float scaleFactor,float transX,float transY) {
		if(startMatrix==null)
			startMatrix=new Matrix();
		else startMatrix.reset();

		startMatrix.postScale(scaleFactor, scaleFactor);
		startMatrix.postTranslate(transX, transY);
	}

	/**
	 * Each axis is scaled by bitmap size over DocumentConfiguration's PDF size, so the two axes
	 * can differ.
	 */
	public void definePDFToBitmapMatrix(Bitmap customImageBitmap) {
		if(pdfToBitmapMatrix==null)
			pdfToBitmapMatrix=new Matrix();
		else pdfToBitmapMatrix.reset();
		
		float widthRatio = (float)customImageBitmap.getWidth() / DocumentConfiguration.PDF_WIDTH;
		float heightRatio= (float) customImageBitmap.getHeight() / DocumentConfiguration.PDF_HEIGHT;
		pdfToBitmapMatrix.postScale(widthRatio, heightRatio);
	}

	/**
	 * Returns gallery height/width, or 0 after clearing the page when the shape disagrees with
	 * orientation: a wider-than-tall gallery in portrait, or a taller-than-wide one in landscape.
	 * A ratio of exactly 1 passes in both.
	 */
	private double checkAspectRation(DocumentGallery gallery) {
		double deviceRatio=0;
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// in portrait mode the device ratio must not be less than 1
			deviceRatio = (double) gallery.getHeight() / gallery.getWidth();
			if (deviceRatio < 1) {
				page.get().clearPage(false);
				deviceRatio=0;
			}
		} else {
			// in landscape mode the device ratio must not be greater than 1
			deviceRatio = (double) gallery.getHeight() / gallery.getWidth();
			if (deviceRatio > 1) {
				page.get().clearPage(false);
				deviceRatio=0;
			}
		}
		return deviceRatio;
	}
	

	/**
	 * Every drawing failure is caught and logged, so a bad page state costs one frame rather than
	 * the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if(checkPageValid()){
				//verify if the bitmap is available and in case is not it trigger the redisplay action for the new bitmap
				 if( customImageBitmap==null || customImageBitmap.get()==null || customImageBitmap.get().isRecycled()){
					LogHandler.log("DocumentImageView-Image not available in gallery position: "+gallery.get().getSelectedItemPosition() 
							+" page position: "+page.get().getPagePosition(),Log.INFO);
					setVisibility(View.INVISIBLE);
					page.get().displayPageOnDemand(gallery.get().isRightFling());
				} else {
					drawImage(canvas);
					if(readyToDrawEnlive)
						drawEnlive(canvas);
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("DocumentImageView", Log.INFO, tr);
		}
	}

	private void drawImage(Canvas canvas) {
		imagePaint.setFilterBitmap(true);
		imagePaint.setDither(true);
		imagePaint.setAntiAlias(true);
		synchronized (this) {
			if(pdfImageBitmap!=null&&pdfImageBitmap.get()!=null&&!pdfImageBitmap.get().isRecycled()){ //draw pdf image if available
				// Not zoomed and a render is ready: the rendered bitmap becomes the base image and
				// the patch reference is dropped. The page is told to replace its image, and the
				// flags turn on annotation markers from then on.
				if(!gallery.get().isZoomMode()&&transformationMatrix==null){
					Bitmap customImageBitmap=pdfImageBitmap.get();
					
					this.customImageBitmap.enqueue();
					this.customImageBitmap.clear();
					this.customImageBitmap=new WeakReference<Bitmap>(customImageBitmap);
										
					pdfImageBitmap.enqueue();
					pdfImageBitmap.clear();
					pdfImageBitmap=null;
					
					page.get().replaceImage();
					setCreateFirstPDF(true);
					setReadyToDrawEnlive(true);
													
					canvas.drawBitmap(customImageBitmap, getCurrentTransformationMatrix()==null?startMatrix:getCurrentTransformationMatrix(), imagePaint);							
				}else 
					if(transformationMatrix!=null){
						float[] currentValues=new float[9];
						transformationMatrix.getValues(currentValues);
						
						canvas.drawBitmap(customImageBitmap.get(), getCurrentTransformationMatrix()==null?startMatrix:getCurrentTransformationMatrix(), imagePaint);
						
					 // First frame after an accepted render: the patch sits at the page's screen
					 // origin clamped to 0, because the visible area begins there. For example, a
					 // page at (-300,-400) puts the patch at (0,0), and one at (50,-20) puts it at
					 // (50,0).
					 if(precTransformationMatrix==null&&getPDFCheckPoint()==page.get().getPDFCheckPoint()){
							precTransformationMatrix=new Matrix();
							pdfTransformationMatrix=new Matrix();
					
							pdfTransformationMatrix.postTranslate(currentValues[2]>0?currentValues[2]:0,
							 				currentValues[5]>0?currentValues[5]:0);
						}else{
							float[] precValues=new float[9];
							precTransformationMatrix.getValues(precValues);
					
							float x = currentValues[Matrix.MSCALE_X]/ precValues[Matrix.MSCALE_X];
							float y = currentValues[Matrix.MSCALE_Y]/ precValues[Matrix.MSCALE_Y];
					
							if (x == 1 &&y==1)
								pdfTransformationMatrix.postTranslate(currentValues[2]-precValues[2],
														currentValues[5]-precValues[5]);
							else pdfTransformationMatrix.postScale(x,y,gallery.get().getMid().x,gallery.get().getMid().y);
						}	
						
						canvas.drawBitmap(pdfImageBitmap.get(),pdfTransformationMatrix, imagePaint);
						// Stores this frame's transformation as the base for the next frame's
						// change.
						precTransformationMatrix.set(transformationMatrix);
					}
			}else {
					if(customImageBitmap!=null&&customImageBitmap.get()!=null)//draw custom image if available
					canvas.drawBitmap(customImageBitmap.get(), getCurrentTransformationMatrix()==null?startMatrix:getCurrentTransformationMatrix(), imagePaint);				
					}
		}
	}
	
	/**
	 * Marker size follows page height against the pdf_height resource, adjusted for screen
	 * density. The division is integer, so round adds nothing. For example, ref 64, page 800,
	 * pdf_height 1600 and 320 dpi give 64*160*800/(1600*320)=16.
	 */
	private void drawEnlive(Canvas canvas) {
		AnnotationPage annotationPage=page.get().getAnnotationPage();
		if(annotationPage!=null&&annotationPage.getAnnotations()!=null&&annotationPage.containsMultimedia()){
			enlivePaint.setFilterBitmap(true);
			enlivePaint.setDither(true);
			enlivePaint.setAntiAlias(true);
			enlivePaint.setAlpha(255);
			
			int pageHeight = customImageBitmap.get().getHeight();
			int pageHeightRef=Integer.parseInt(RCSMainActivity.getActivity().getResources().getString(R.string.pdf_height));
			
			int enliveHeighRef = DocumentConfiguration.VIDEO_ENLIVE.getHeight();

		    DisplayMetrics metrics = new DisplayMetrics();
		    ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    int densityDpi = metrics.densityDpi;
		    int enliveHeigh = Math.round(enliveHeighRef*160 * pageHeight / (pageHeightRef * densityDpi));
			
			// Fresh square copies are made for each draw. At the end they are recycled only if
			// createScaledBitmap did not return the shared source, which it can do when the size
			// already matches.
			Bitmap scaledEnLiveVideo = Bitmap.createScaledBitmap (DocumentConfiguration.VIDEO_ENLIVE, enliveHeigh, enliveHeigh, true);	
			Bitmap scaledEnLiveGall = Bitmap.createScaledBitmap (DocumentConfiguration.GALLERY_ENLIVE, enliveHeigh, enliveHeigh, true);	
					
				for (int i = 0; i < annotationPage.getAnnotations().size(); i++) { // search enlives to be drawn
					Annotation annotation = (Annotation)annotationPage.getAnnotations().elementAt(i);
					if (annotation.type().equalsIgnoreCase("video") || 
						annotation.type().equalsIgnoreCase("imagegallery")){
						Point center=annotation.getAnnotationCenter();					
						if(center!=null){
							float[] point = new float[] {center.x,center.y} ;
							// Centres are in PDF space. They are mapped to bitmap pixels and the
							// marker is centred there in bitmap space; only then is the view
							// matrix appended, so markers move and scale with zoom.
							pdfToBitmapMatrix.mapPoints(point);
							
							Matrix enliveTansformMatrix=new Matrix();
							if (annotation.type().equalsIgnoreCase("video"))
								enliveTansformMatrix.postTranslate(point[0]-scaledEnLiveVideo.getWidth()/2,point[1]-scaledEnLiveVideo.getHeight()/2);
							else enliveTansformMatrix.postTranslate(point[0]-scaledEnLiveGall.getWidth()/2,point[1]-scaledEnLiveGall.getHeight()/2);
							enliveTansformMatrix.postConcat(getCurrentTransformationMatrix());	
							
							if(annotation.type().equalsIgnoreCase("video"))
								canvas.drawBitmap(scaledEnLiveVideo, enliveTansformMatrix, enlivePaint);
								else  canvas.drawBitmap(scaledEnLiveGall, enliveTansformMatrix, enlivePaint);
						}							
					}
				}

				if(scaledEnLiveVideo!=null&&!scaledEnLiveVideo.isRecycled()&&scaledEnLiveVideo!=DocumentConfiguration.VIDEO_ENLIVE){
					scaledEnLiveVideo.recycle();
				}
				if(scaledEnLiveGall!=null&&!scaledEnLiveGall.isRecycled()&&scaledEnLiveGall!=DocumentConfiguration.GALLERY_ENLIVE){
					scaledEnLiveGall.recycle();
				}
		}
	}
	
	
	/**
	 * Copies the argument, so later changes by the caller have no effect here; null returns the
	 * view to the start matrix.
	 */
	public void setTransformation(Matrix transformationMatrix) {
		if(transformationMatrix==null)
			this.transformationMatrix=null;
		else if(this.transformationMatrix==null)
			this.transformationMatrix=new Matrix(transformationMatrix);
			else this.transformationMatrix.set(transformationMatrix);		
	}
	
	
	/**
	 * Carries one render request; run renders through the page and keeps the result only if the
	 * page's check point has not moved since the request.
	 */
	class PDFUdateRunnable implements Runnable{
		private PointF imageSize;
		private RectF patchArea;
		private long checkPoint;
		private boolean update;
		private Page page;

		public void setImageSize(PointF imageSize) {
			this.imageSize = imageSize;
		}

		public void setPatchArea(RectF patchArea) {
			this.patchArea = patchArea;
		}

		public void setCheckPoint(long checkPoint) {
			this.checkPoint = checkPoint;
		}

		public void setUpdate(boolean update) {
			this.update = update;
		}
		
		public void setPage(Page page) {
			this.page = page;
		}

		@Override
		public void run() {
			try {
				// Update requests always render; first requests render only when no usable
				// rendered bitmap is already held.
				if (update) // check for update
					manageNewPDF(false);
				else if (pdfImageBitmap==null||pdfImageBitmap.get()==null||pdfImageBitmap.get().isRecycled())
					manageNewPDF(true);
			} catch (Throwable tr) {
				LogHandler.log("DocumentImageView.recreateBitmapFormPDF", Log.INFO, tr);
			}											
		}

		private void manageNewPDF(boolean isFirst) {
			Bitmap newBitmap;
			newBitmap = page.updatePDFImage(imageSize.x,imageSize.y,
					patchArea,checkPoint,isFirst);
			if(newBitmap!=null&&checkPoint==page.getPageCheckPoint()){
				pdfGenerationSuccess(newBitmap,isFirst);
			}
		}

		/**
		 * For a first render, the start and PDF-to-bitmap matrices are rebuilt from the new
		 * bitmap's size. Clearing precTransformationMatrix makes the next zoomed frame anchor the
		 * patch again. Recording the page's PDF check point lets drawImage's comparison pass.
		 * postInvalidate is used because this code can run off the UI thread.
		 */
		public void pdfGenerationSuccess(Bitmap newBitmap,boolean isFirst) {
					synchronized (page.getPageImageView()) {
								pdfImageBitmap =new WeakReference<Bitmap>(newBitmap);
								if(isFirst)
									defineStartMatrix(newBitmap,gallery.get());
							    precTransformationMatrix=null;
								precPatchArea=patchArea;
								precPatchViewSize=imageSize;
								page.destroyOldPDFImageBitmap();
								page.getPageImageView().setPDFCheckPoint(page.getPDFCheckPoint());
								page.getPageImageView().postInvalidate();
					}
		}

		/**
		 * A check point of 0 keeps drawImage from treating the current patch as newly accepted;
		 * the failed bitmap is recycled.
		 */
		private void pdfGenerationFail(Bitmap newBitmap) {
			page.getPageImageView().setPDFCheckPoint(0);
			LogHandler.log("Clear rendering page: "+page.getPagePosition(), 64);
			if (newBitmap != null)
			{
				newBitmap.recycle();
				System.gc();
				Thread.yield();
			}
		}		
	}

	/**
	 * Stays 1 until defineStartMatrix has fitted a bitmap.
	 */
	public float getStartZoomValue() {
		return startScaleFactor;
	}

	/**
	 * Bounds in base-bitmap pixels, or an empty rectangle when no bitmap is held.
	 */
	public RectF getImageFrame() {
		return customImageBitmap!=null&&customImageBitmap.get()!=null? new RectF(0, 0, customImageBitmap.get().getWidth(),
				customImageBitmap.get().getHeight()):new RectF(0, 0, 0, 0);
	}

	public Matrix getStarMatrixTransformation() {
		return startMatrix;
	}

	

}
