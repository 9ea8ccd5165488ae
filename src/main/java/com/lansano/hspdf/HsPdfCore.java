/*
 * Renders PDF pages to Android bitmaps through native methods, which are keyed by the handle in
 * globals. A constructor opens a file or an in-memory buffer, and drawPage renders a rectangular
 * patch of a page into a new ARGB_8888 bitmap. For background rendering, callers put requests on
 * queueDraw with addDrawPageQueue, and run(), on its own thread, takes them oldest first. For each
 * request it renders the patch and, if the page's checkpoint has not changed, hands the bitmap to
 * the page's image view. onDestroy releases the native side and queues a stop request that ends
 * run().
 */
package com.lansano.hspdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.Page;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingDeque;

public class HsPdfCore implements Runnable{
    /**
     * Native handle returned by openFile or openBuffer; 0 means not open, and drawPage returns
     * null while it is 0.
     */
    private long globals;
    
    private int width, height;
    /**
     * Set to true just before a native render and back to false once it returns.
     */
    public boolean isBusy;
    
    /**
     * Holds the bytes for the buffer-based constructors; it is assigned before openBuffer runs,
     * and openBuffer receives only the password and color.
     */
    private byte[] fileBuffer;

    /**
     * Page whose checkpoint and image view run() reads and updates; only the constructors that
     * take a Page set it.
     */
    private Page thispage;
    
    /**
     * Default color passed to the native open calls by constructors that take no color argument,
     * so InizializeHsPdf has to run before them or 0 is used.
     */
    private static int backgroundColor;
    
    // QUEUE TO DRAW PDF ============
    
    private class DrawParams {
    	// default initialization to 0
    	int pageW;
    	int pageH;
    	RectF viewRect;
    	/**
    	 * Snapshot of the page checkpoint when the request was made; run() draws only while the
    	 * page still reports the same value.
    	 */
    	long checkpoint;
    	/**
    	 * When true, run() also calls defineStartMatrix on the image view with the new bitmap.
    	 */
    	boolean isFirst;
    }
    
    /**
     * Created on the first addDrawPageQueue call; until then run() loops without taking anything.
     */
    private LinkedBlockingDeque<DrawParams> queueDraw;
    
    public native static boolean init(String temppath);
    public native static boolean term();
    
    /**
     * Calls the native init with the temp path and stores the default background color used by
     * later constructors.
     */
    public static void InizializeHsPdf(String temppath, int bgcolor)
    {
    	HsPdfCore.init(temppath);
    	backgroundColor = bgcolor;
    }
    
    public static void TerminateHsPdf()
    {
    	HsPdfCore.term();
    }
    private native long openFile(String filename, String password, int bgcolor);
    private native long openBuffer(String password, int bgcolor);
    private native void destroying();
    private native void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);
    
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    
    /**
     * Each constructor opens the document natively and throws if the returned handle is 0, so a
     * constructed instance always starts with a nonzero handle.
     */
    public HsPdfCore(byte[] buf) throws Exception {
        fileBuffer = buf;
        globals = openBuffer(null, backgroundColor);
        if (globals == 0)
            throw new Exception("Failed to open buffer");
    }

    public HsPdfCore(byte[] buf, String password) throws Exception {
        fileBuffer = buf;
        globals = openBuffer(password, backgroundColor);
        if (globals == 0)
            throw new Exception("Failed to open buffer");
    }
    
    public HsPdfCore(String filename, Page page) throws Exception {
    	thispage = page;
        globals = openFile(filename, null, backgroundColor);
        if (globals == 0)
            throw new Exception("Failed to open " + filename);
    }

    public HsPdfCore(String filename, Page page, String password) throws Exception {
    	thispage = page;
        globals = openFile(filename, password, backgroundColor);
        if (globals == 0)
            throw new Exception("Failed to open " + filename);
    }
    
    public HsPdfCore(String filename, String password) throws Exception {
        globals = openFile(filename, password, backgroundColor);
        if (globals == 0)
            throw new Exception("Failed to open " + filename);
    }
    public HsPdfCore(String fullFilePath, Page page, String sId,int _color) throws Exception
    {
    	thispage = page;
    	
        globals = openFile(fullFilePath, sId, _color);
        if (globals == 0)
            throw new Exception("Failed to open " + fullFilePath);
    }
    public HsPdfCore(String filename, String password, int _color) throws Exception {
        globals = openFile(filename, password, _color);
        if (globals == 0)
            throw new Exception("Failed to open " + filename);
    }
    
    public HsPdfCore(byte[] buf, String password, int _color) throws Exception {
        fileBuffer = buf;
        globals = openBuffer(password, _color);
        if (globals == 0)
            throw new Exception("Failed to open buffer");
    }
    

    /**
     * destroying() runs first, and then a request with zero width and height is queued as the stop
     * signal for run(); globals is cleared last, so later drawPage calls return null.
     */
    public synchronized void onDestroy() {
    	destroying();    	
    	addDrawPageQueue(0, 0, null, 0, true); // stop drawing thread
        globals = 0;
    }
    /**
     * Allocates a bitmap the size of the patch, and the native drawPage fills it from the page
     * scaled to pageW x pageH, starting at patchX, patchY. Any Throwable, including a failed
     * allocation, is logged and yields null.
     */
    public synchronized Bitmap drawPage(int pageW, int pageH,
    		int patchX, int patchY, int patchW, int patchH) {
        if (globals == 0)
            return null;
        try {
        	this.isBusy = true;
        	LogHandler.log("HsPdfCore-DrawPage", 4);
            // At 4 bytes per pixel, a 512x512 patch needs 512*512*4 = 1,048,576 bytes.
            Bitmap bitmap = Bitmap.createBitmap(patchW, patchH,
                    Bitmap.Config.ARGB_8888);

            drawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
            this.isBusy = false;
            return bitmap;
        } catch (Throwable e) {
        	LogHandler.log("HsPdfCore-DrawPage", 1, e);
            return null;
        }
    }
    
    
    /**
     * Requests go in at the head, and run() takes from the tail, so they are handled in the order
     * they were added; a request with both dimensions 0 acts as the stop command.
     */
    public void addDrawPageQueue(int pageW, int pageH,
    		RectF pageViewSize, long checkpoint, boolean isFirst) {
    	
    	DrawParams dp = new DrawParams();
    	dp.pageW = pageW;
    	dp.pageH = pageH;
    	dp.viewRect = pageViewSize;
    	dp.checkpoint = checkpoint;
    	dp.isFirst = isFirst;
    	if (queueDraw == null)
    		queueDraw = new LinkedBlockingDeque<HsPdfCore.DrawParams>();
    	queueDraw.addFirst(dp);
    }
        
    // thread for drawing pdf pages; keeps running after an exception
    @Override
	public void run() {
    	// Outer loop restarts the inner one after an exception, so one failed request does not end
    	// the thread.
    	while (true)
    	{
    		try
    		{
    			while (true)
		    	{
    				if (queueDraw == null)
    					continue;

		    		LogHandler.log("HsPdfCore-thread count:" + queueDraw.size(), 4);
		    		// takeLast blocks until a request is available, so the thread waits rather
		    		// than spins once the queue exists.
		    		DrawParams pars = queueDraw.takeLast();
		    		if (pars == null)
		    			continue;
		    		
		    		// Any request with pageW and pageH both 0, not only the one from onDestroy,
		    		// ends the thread.
		    		if (pars.pageW == 0 && pars.pageH == 0) // stop command
		    			return;
		    		// if checkpoint is different -> he went into another page
		    		if (pars.checkpoint == this.thispage.getPageCheckPoint()) {
		    			Bitmap bm = null;
		    			bm = drawPage(pars.pageW, pars.pageH, (int)pars.viewRect.left
		    					, (int)pars.viewRect.top, (int)pars.viewRect.width(), (int)pars.viewRect.height());
		    			
		    			// Checked again after rendering, because the user may have moved to
		    			// another page during the native draw; a stale or null bitmap is dropped.
		    			if (pars.checkpoint == this.thispage.getPageCheckPoint() && bm != null) {
		    				this.thispage.pagePDFImageBitmap = bm;
		    				// Locking the image view keeps its bitmap, patch area, view size and
		    				// checkpoint updated together against other code holding the same
		    				// lock.
		    				synchronized (this.thispage.getPageImageView()) {
		    					if (pars.isFirst) {
		    						this.thispage.getPageImageView().defineStartMatrix(bm,
		    		    					this.thispage.getPageImageView().gallery.get());
		    					}
		    					this.thispage.getPageImageView().precTransformationMatrix = null;
		    					this.thispage.getPageImageView().precPatchArea = pars.viewRect;
		    					this.thispage.getPageImageView().precPatchViewSize = new PointF(pars.pageW, pars.pageH);
		    					this.thispage.destroyOldPDFImageBitmap();
		    					this.thispage.getPageImageView().setPDFCheckPoint(this.thispage.getPDFCheckPoint());
		    					this.thispage.getPageImageView().pdfImageBitmap = new WeakReference<Bitmap>(bm);
		    					// postInvalidate is used because this runs on a worker thread; it
		    					// schedules the redraw on the UI thread.
		    					this.thispage.getPageImageView().postInvalidate();
		    				}
		    			}
		    		}
		    	}
    		}
    		catch(Exception e) {
    			// The exception is printed and the outer loop re-enters the inner loop to take the
    			// next request.
    			e.printStackTrace();
    		}
    	}
	}

    
}
