/*
 * Represents one page of an issue: its local file paths and remote URLs, loading of its image from
 * local storage or over the network, and display of that image in its own DocumentImageView once
 * its annotations are also ready. A nanoTime token, pageCheckPoint, is shared by every
 * asynchronous step. Each step captures it on entry and drops its result if clearPage or
 * displayPageOnDemand has renewed it meanwhile. An on-demand display flows through
 * displayPageOnDemand, a fast download or a local load thread, createPageImage and
 * displayPageWithAnnotation, then a UI-thread post. PDF rendering goes through HsPdfCore:
 * one-third-size PNG previews are saved to disk, and full-quality draws are queued on a lazily
 * created core.
 */
package com.lanretro.document;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lansano.hspdf.HsPdfCore;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Acts as the RemoteCallListener for its own requests, because createPageConnectionPropertyObject
 * stores the listener it is given under "listener", and this class passes itself.
 */
public class Page implements RemoteCallListener 
{
	/**
	 * Server-side file name as received. Image, preview and thumbnail names are all derived from
	 * it through changePageName or changePageThumbnailName.
	 */
	private String path;
	private String name;
	/**
	 * Relative name of the preview image, "PR_" plus the converted image name. getPreviewpath
	 * prefixes it with the local folder.
	 */
	private String previewpath;
	private String section;
	private String date;
	/**
	 * Zero-based position in the issue. getPageNumber and the no-page alert show it plus one.
	 */
	private int pagePosition;
	private Issue issue;
	/**
	 * Parsed by setTimeStamp and sent with every request. It is 0 when the server gave none or
	 * gave text that is not a number.
	 */
	private long timeStamp;
	private DocumentIndex index;
	/**
	 * INITIAL at construction or when no local image exists, LOADING once a request is pushed,
	 * LOADED or FAILED after a response or a local check.
	 */
	public static final int INITIAL = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int FAILED = 3;
	/**
	 * Scale applied to whole-page draws in updatePDFImage. For example, 600 x 800 becomes a 780 x
	 * 1040 draw.
	 */
	public static final double MX_QUALITY = 1.3 ;
	
	
	/**
	 * Read by callers through getPageStatus. onRemoteCallComplete uses it to count a page toward
	 * the issue's loading rate only once.
	 */
	private int pageStatus;
	/**
	 * Set by displayPageOnDemand to ignore repeat requests. Only repaintImageView and
	 * clearPage(true) clear it again.
	 */
	private boolean onDemandRequest;
	/**
	 * Makes displayPageWithAnnotation post the bitmap to the view at most once per on-demand
	 * request. It is reset when a new request starts.
	 */
	private boolean displayWithAnnotationDone;
	private DocumentImageView pageImageView;
	private AnnotationPage annotationPage;
	/**
	 * Decoded PNG that the view shows. replaceImage can swap it for pagePDFImageBitmap. It is
	 * recycled whenever the page is cleared or re-requested.
	 */
	private Bitmap pageImageBitmap;
	public Bitmap pagePDFImageBitmap;
	/**
	 * Bitmap displaced by the last updatePDFImage call. It is recycled at the start of the next
	 * call.
	 */
	private Bitmap pageOldPDFImageBitmap;
	/**
	 * The page half and the annotation half of readiness. Both must be true under the same
	 * checkpoint before the image reaches the view.
	 */
	private boolean pageReadyToBeDisplayed;
	private boolean annotationReadyToBeDisplayed;
	private ProgressBar progressWheel;
	
	/**
	 * Token renewed by updateCheckPoint. A background task or a UI post that captured an older
	 * value abandons its work.
	 */
	private long pageCheckPoint;
	/**
	 * Renewed each time updatePDFImage queues a draw, separately from pageCheckPoint.
	 */
	private long pdfCheckPoint;
	public static final String PRE_PREFIX = "PR_";
	/**
	 * Created lazily by createPDFObject from the local PDF, and destroyed and nulled by clearPage.
	 */
	public HsPdfCore core;
	/**
	 * @return the issue
	 */
	public synchronized Issue getIssue() 
	{
		return issue;
	}

	/**
	 * @return the pageCheckPoint
	 */
	public synchronized long getPageCheckPoint() 
	{
		return pageCheckPoint;
	}
	
	public synchronized long getPDFCheckPoint()
	{
		return pdfCheckPoint;
	}

	public AnnotationPage getAnnotationPage() 
	{
		return annotationPage;
	}

	public Long getPageTimestamp()
	{
		return timeStamp;
	}
	public String getPageName()
	{
		return name;
	}
	
	public String getPageFileName()
	{
		return path;
	}

	public String getPageSection()
	{
		return section;
	}
	
	public String getPageDate()
	{
		return date;
	}
	
	public int getPagePosition()
	{
		return pagePosition;
	}
	
	/**
	 * One-based number. For example, position 0 gives page 1.
	 */
	public int getPageNumber()
	{
		return pagePosition + 1;
	}
	
	public DocumentImageView getPageImageView()
	{
		return pageImageView;
	}

	public int getPageStatus()
	{
		return pageStatus;
	}

	/**
	 * Pages without an issue fall back to the global store folder, so every path built from this
	 * folder still resolves.
	 */
	public String getPageLocalFolder()
	{
		if (issue != null)
		{
			return issue.getIssueLocalFolder();
		}
		else
		{
			return DocumentConfiguration.STORE_FOLDER;
		}
	}
	
	/**
	 * Local folder, a slash and previewpath. For example, folder "F" and previewpath "PR_x" give
	 * "F/PR_x".
	 */
	public String getPreviewpath() {
		return new StringBuilder().append(getPreImagePagePath()).append(previewpath).toString();
	}

	/**
	 * Builds the view and the AnnotationPage at once, so index must be non-null and its client
	 * activity available when the constructor runs. The checkpoint is set before anything can
	 * capture it.
	 */
	public Page(String name, String path, int pageNum, String date, String section, String timeStamp, Issue currentIssue, DocumentIndex index)
	{
		this.name = name;
		this.path = path;
		this.previewpath = PRE_PREFIX+changePageName(path);
		this.section = section;
		this.date = date;
		this.pagePosition = pageNum;
		this.issue = currentIssue;
		this.index = index;
		updateCheckPoint();
		setTimeStamp( timeStamp );
		this.pageStatus = INITIAL;
		this.onDemandRequest = false;
		this.displayWithAnnotationDone = false;
		this.pageImageView = new DocumentImageView(index.getClientActivity(), this, index); 
		this.pageImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.pageImageView.setBackgroundColor( Color.TRANSPARENT);
		this.annotationPage = new AnnotationPage( this, index.getClientActivity(), this.issue);
		this.pageImageBitmap = null;
		this.pageReadyToBeDisplayed = false;
		this.annotationReadyToBeDisplayed = false;
	}
	
	/**
	 * A fresh System.nanoTime value invalidates every task that captured the previous token. Tasks
	 * compare with == on the exact value.
	 */
	public synchronized void updateCheckPoint() 
	{
		this.pageCheckPoint = System.nanoTime();
		LogHandler.log("(1)pageCheckPoint: " + this.pageCheckPoint, 4);
	}
	
	public synchronized void updatePDFCheckPoint() 
	{
		this.pdfCheckPoint = System.nanoTime();
	}

	/**
	 * Any parse failure is swallowed. For example, "abc" throws NumberFormatException, which is
	 * caught, and the timestamp becomes 0, the same as null.
	 */
	private void setTimeStamp( final String timeStamp )
	{
		try
		{
			if( timeStamp == null )
			{
				this.timeStamp = 0;
			}
			else
			{
				this.timeStamp = Long.parseLong( timeStamp ); 
			}
		}
		catch( Throwable e )
		{
			this.timeStamp = 0;
		}
	}
	
	/**
	 * Issue base URL, then the issue prefix when one exists, then the raw path. For example, base
	 * B, prefix P and "1.pdf" give "BP1.pdf". Without an issue the result is just the path.
	 */
	public String getPageURL()
	{
		String pageName = this.path;
		StringBuffer ret = new StringBuffer();
		if (this.issue != null)
			ret.append(this.issue.getIssueBaseURL());
		if (this.issue != null && this.issue.getPrefix() != null)
		{
			String prefix = this.issue.getPrefix(); 
			ret.append(prefix);
		}
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Unlike getPageURL, this uses the converted image name and never adds the issue prefix.
	 */
	public String getPreviewPageURL()
	{
		String pageName = changePageName(this.path);
		StringBuffer ret = new StringBuffer();
		if (this.issue != null)
		{
			ret.append(this.issue.getIssueBaseURL());
		}
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * These paths are relative to the app's files directory. Callers prepend getFilesDir()
	 * themselves.
	 */
	public String getPagePath()
	{
		String pageName = changePageName(this.path);
		StringBuffer ret = new StringBuffer();
		ret.append(getPageLocalFolder());
		ret.append("/");
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Keeps the raw file name, so it points at the PDF, while getPagePath and getImagePagePath
	 * point at the converted image.
	 */
	public String getPDFPagePath()
	{
		String pageName = this.path;
		StringBuffer ret = new StringBuffer();
		ret.append(getPageLocalFolder());
		ret.append("/");
		ret.append(pageName);
		return ret.toString();
	}

	public String getImagePagePath()
	{
		String pageName = changePageName(this.path);
		StringBuffer ret = new StringBuffer();
		ret.append(getPageLocalFolder());
		ret.append("/");
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Folder plus a trailing slash. getPreviewpath appends the preview name to it.
	 */
	public String getPreImagePagePath()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(getPageLocalFolder());
		ret.append("/");
		return ret.toString();
	}
	
	
	
	/**
	 * Replaces everything from the first ".pdf" onward with ".jpg" and adds no prefix. For
	 * example, "3.pdf" gives "3.jpg". Names without ".pdf" are returned unchanged.
	 */
	public String getPageThumbnailPath()
	{
		String pageName = changePageThumbnailName(this.path);
		StringBuffer ret = new StringBuffer();
		ret.append(getPageLocalFolder());
		ret.append("/");
		ret.append(pageName);
		return ret.toString();
	}

	public String getPageThumbnailURL()
	{
		String pageName = changePageThumbnailName(this.path);
		StringBuffer ret = new StringBuffer();
		ret.append(this.issue.getIssueBaseURL());
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Posts to the UI thread. Clearing the three flags there is what lets a later
	 * displayPageOnDemand call start a fresh request, so every finishing path of a display attempt
	 * ends here.
	 */
	private void repaintImageView()
	{
		if (this.pageImageView != null)
		{
			Activity activity = this.index.getClientActivity(); 
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Page.this.onDemandRequest = false;
					Page.this.pageReadyToBeDisplayed = false;
					Page.this.annotationReadyToBeDisplayed = false;
					if (Page.this.pageImageView != null)
					{
						Page.this.pageImageView.invalidate();
						Page.this.pageImageView.setVisibility(View.VISIBLE);
						Page.this.pageImageView.refreshDrawableState();
					}
					System.gc();
					Thread.yield();
					try
					{
						Thread.sleep(100);
					}
					catch (Throwable e)
					{
						LogHandler.log("DocumentImageView.repaintImageView end on poage position: " + Page.this.pagePosition, 4, true);
					}
					LogHandler.log("DocumentImageView.repaintImageView end on poage position: " + Page.this.pagePosition, 4);
				}
			});
		}
	}

	/**
	 * Runs on the UI thread. It removes the wheel and shows the no-page alert with PAGE_NUMBER
	 * replaced by the one-based number; for example, position 4 shows "5".
	 */
	private void pageNotAvailable()
	{
		if (this.pageImageView != null)
		{
			Activity activity = this.index.getClientActivity(); 
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissPageWaitWheel();
					LogHandler.log("DocumentImageView.repaintImageView end on poage position: " + Page.this.pagePosition, 4, true);
					String message = DocumentControllerMain.getAppMessage().getNoPageMessage(Page.this.index.getClientActivity());
					message = message.replace("PAGE_NUMBER", String.valueOf(Page.this.pagePosition +1));
					CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoPageTitle(Page.this.index.getClientActivity())
											, message 
											, Page.this.index.getClientActivity());
				}
			});
		}
	}

	/**
	 * Called once for each half, with fromPage true for the page image and false for the
	 * annotation. Each call sets its flag only while checkPoint is still current. Only when both
	 * flags hold and the bitmap is live is the bitmap handed to the view, once per request. A
	 * stale checkPoint means the page was cleared or re-requested, so its images are dropped.
	 */
	public synchronized void displayPageWithAnnotation(final long checkPoint, final boolean fromPage)
	{
		if (checkPoint == getPageCheckPoint())
		{
			if (fromPage)
				this.pageReadyToBeDisplayed = true;
			else
				this.annotationReadyToBeDisplayed = true;
				
			if (this.pageReadyToBeDisplayed && this.annotationReadyToBeDisplayed)
			{
				if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
				{
					if (this.pageImageView != null)
					{
						if ( ! this.displayWithAnnotationDone)
						{
							this.displayWithAnnotationDone = true;
							Activity activity = this.index.getClientActivity(); 
							// The checkpoint is compared again on the UI thread, because clearPage
							// or a new request may run between posting and execution.
							activity.runOnUiThread(new DocumentRunnable(checkPoint)
							{
								public void run()
								{
									if (getThreadCheckPoint() == getPageCheckPoint())
									{
										LogHandler.log("Page.displayPageWithAnnotation on position: " + Page.this.pagePosition, 4);
										Page.this.hideIndexWaitView();
										Page.this.pageImageView.setupFromPage(Page.this.pageImageBitmap);
									}
									else
									{
										LogHandler.log("Page.displayPageWithAnnotation SOMETHING CHANGE page on position: " + Page.this.pagePosition + " BEFORE DISPLAY", 4);
										destroyImages();
									}
									// Runs on both branches, so the on-demand flags are reset
									// whether or not the image was shown.
									repaintImageView();
								}
							});
						}
						else
						{
							LogHandler.log("Page.displayPageWithAnnotation page on position: " + this.pagePosition + " ALREADY DISPLAYED", 4);
							repaintImageView();
						}
					}
					else
					{
						repaintImageView();
						LogHandler.log("Page.displayPageWithAnnotation page on position: " + this.pagePosition + " VIEW NOT AVAILABLE", 4);
					}
				}
				else
				{
					LogHandler.log("Page.displayPageWithAnnotation page on position: " + Page.this.pagePosition + " IMAGE DELETED BEFORE DISPLAY", 4);
					repaintImageView();
				}
			}
			else if (! this.pageReadyToBeDisplayed && this.annotationReadyToBeDisplayed)
			{
				LogHandler.log("Page.displayPageWithAnnotation IMAGE NOT AVAILABLE-ANNOTATION AVAILABLE on position: " + this.pagePosition, 4);
			}
			else if (this.pageReadyToBeDisplayed && ! this.annotationReadyToBeDisplayed)
			{
				LogHandler.log("Page.displayPageWithAnnotation IMAGE AVAILABLE-ANNOTATION NOT AVAILABLE on position: " + this.pagePosition, 4);
			}
			else if (! this.pageReadyToBeDisplayed && ! this.annotationReadyToBeDisplayed)
			{
				LogHandler.log("Page.displayPageWithAnnotation IMAGE NOT AVAILABLE-ANNOTATION NOT AVAILABLE on position: " + this.pagePosition, 4);
			}
		}
		else
		{
			LogHandler.log("Page.displayPageWithAnnotation SOMETHING CHANGE on position: " + this.pagePosition, 4);
			destroyImages();
			repaintImageView();
		}
	}

	/**
	 * Captures the checkpoint when called. The thread checks it again before any file work, so a
	 * page cleared in between only repaints.
	 */
	private void loadAndDisplayLocalPageOnThread()
	{
		Thread pageThread = new Thread(new DocumentRunnable(getPageCheckPoint())
		{
			public void run()
			{
				if (getThreadCheckPoint() == getPageCheckPoint())
				{
					loadAndDisplayLocalPage(getThreadCheckPoint());
				}
				else
				{
					repaintImageView();
					LogHandler.log("Page-loadAndDisplayLocalPage SOMETHING change file: " + changePageName(Page.this.path), 4);
				}
				
			}
			
		});
		// One step below the maximum, so the visible page's decode is favoured over the
		// NORM_PRIORITY clearing and rendering threads.
		pageThread.setPriority(Thread.MAX_PRIORITY - 1);
		pageThread.start();
	}

	/**
	 * Receives the downloaded PDF bytes, sized by available(). It renders them into a
	 * one-third-size PNG at the converted image path. Failures are logged and not passed on, so
	 * onRemoteCallComplete still decides the status.
	 */
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport)
	{
		try
		{
			int len = inputStream.available();
			byte[] buffer = new byte[len];
			inputStream.read(buffer, 0, len);
			String fullPath = getImageFullPath(property);
			
			createAndSaveImage(fullPath, buffer, property);
		}
		catch (Throwable tr)
		{
			LogHandler.log("Page.parse", 1, tr);
		}
		
	}
	
	/**
	 * Only queues a draw on the core. The value returned is null on every path. The core is
	 * created from the local PDF the first time, if that file exists, and the bitmap references
	 * are rotated before each draw is queued.
	 */
	public Bitmap updatePDFImage(float imageWidth, float imageHeight, RectF pageViewSize, long checkPoint, boolean isFirst )
	{
		try{	
			Bitmap retBmp = null;
			// A stale checkpoint does nothing and falls through to return null.
			if (checkPoint != getPageCheckPoint())
			{
				
			}
			else
			{
				if (this.core == null)
				{

					File rootDir = this.index.getClientActivity().getFilesDir();
					String fullFilePath = rootDir.getAbsolutePath() + "/" +getPDFPagePath() ;
					
					File file = new File(fullFilePath);
					if (file.exists()) 
					{
						createPDFObject(fullFilePath);
						
					}
					
				}
	   			
				// Checked again after possible core creation. A missing PDF leaves the core null,
				// and nothing is queued.
				if ( this.core != null && checkPoint == getPageCheckPoint() ) 
		  		{ 
					// The previous old bitmap is recycled, the current one becomes the old one,
					// and the current one is cleared after queuing.
					destroyOldPDFImageBitmap();
					pageOldPDFImageBitmap = pagePDFImageBitmap;
					
					// Without a view rectangle the whole page is queued, scaled up for quality
					if ( pageViewSize == null ) 
					{
						double iw = imageWidth	* Page.MX_QUALITY ; 
						double ih = imageHeight	* Page.MX_QUALITY ;
						RectF rect = new RectF( 0 , 0 , (int) iw , (int) ih );
						this.core.addDrawPageQueue((int) iw, (int)ih, rect, checkPoint, isFirst ); 
					}
					else
					{
						// With a view rectangle, the caller's size and rectangle go to the core
						// unscaled.
						this.core.addDrawPageQueue((int) imageWidth, (int)imageHeight, pageViewSize, checkPoint, isFirst ); 
					}
					
		  			updatePDFCheckPoint();
		  			pagePDFImageBitmap = null;
		  		}
			
			}
			return retBmp; 

		}
		catch (Throwable tr)
		{
			LogHandler.log("Page.parse", 1, tr);
		}
		return null; 
		
	}
	
	
	/**
	 * Portrait always passes. In landscape, gallery item s shows positions 2s-1 and 2s. For
	 * example, s = 3 accepts positions 5 and 6, and s = 0 clamps the lower bound to 0 and accepts
	 * only position 0.
	 */
	private boolean checkPageValid()
	{
		Configuration conf = this.index.getClientActivity().getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
			int pos = gallery.getSelectedItemPosition();
			pos = pos * 2;
			int limitMin = pos - 1;
			if (limitMin < 0)
			{
				limitMin = 0;
			}
			if (this.getPagePosition() < limitMin || this.getPagePosition() > pos)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Finds the arrangement product whose name matches the current issue's product name, ignoring
	 * case, and returns its colour. Any exception, such as a missing map or product, is logged,
	 * and the default is kept.
	 */
	private int getArrangmentColor() 
	{
		int _color = 0xFFFFFF;
		try
		{
			HashMap<String, RCSArrangementProduct> arrangementProducts = RCSMainActivity.getActivity().getRCSController().getArrangementProduct();
			
			Set<String> keysSet=arrangementProducts.keySet();	
			Object[]keys=keysSet.toArray();
			
			String sCurrentProdName = null;
			sCurrentProdName = (String) this.index.getCurrentIssue().getProduct().getName();
			
			for(int j=0;j<keys.length;j++)
			{
				RCSArrangementProduct arrangementProduct = arrangementProducts.get(keys[j]);
				if (sCurrentProdName.compareToIgnoreCase(arrangementProduct.getName()) == 0)
				{
					 _color = arrangementProduct.getColor();
					 return _color;
				}
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("Page.getArrangmentColor", 1, tr);			
		}
		return _color;
	}

	/**
	 * Does nothing when the main activity is missing or finishing, when the layout is absent, or
	 * when the colour is unchanged. Otherwise it paints the layout and saves the colour.
	 */
	private void setMainAppColorifNecessary(int _color) 
	{
		try
		{
			if ( RCSMainActivity.getActivity() == null)
				return;
			if (RCSMainActivity.getActivity().isFinishing())
				return;
	
			View MainView = RCSMainActivity.getActivity().findViewById(R.id.mainLayout);
			if ( MainView == null )
				return;
			if (RCSMainActivity.getActivity().getCurrentBkgColor() == _color)
				return;
			
			MainView.setBackgroundColor(_color);
			RCSMainActivity.getActivity().saveBkgColor( _color);
		}
		catch (Throwable tr)
		{
			LogHandler.log("Page.setMainAppColorifNecessary", 1, tr);			
		}
	}

	/**
	 * The colour is read outside the lock. The null check inside synchronized(this) lets
	 * concurrent callers create at most one core. The page size it reports is stored globally in
	 * DocumentConfiguration. The core is then run as a Runnable on its own thread.
	 */
	private void createPDFObject( String fullFilePath ) throws Exception 
	{
		int _color = RCSMainActivity.getActivity().getCurrentBkgColor();

		
		synchronized (this) 
		{ 
			if (this.core == null) 
			{ 
				String sId = "";

				if (this.index.getCurrentIssue() != null)
				{
					sId = this.index.getCurrentIssue().getId();
				}
					
				
					
				this.core = new HsPdfCore( fullFilePath, this , sId, _color ) ;
				int nPageWidth = this.core.getWidth(); 
  				int nPageHeight = this.core.getHeight(); 
  				DocumentConfiguration.setWidth(nPageWidth); 
  				DocumentConfiguration.setHeight(nPageHeight); 
  				
  	  			Thread recreateBitmap = new Thread(this.core); 
  	   			recreateBitmap.setPriority(Thread.NORM_PRIORITY); 
  	   			recreateBitmap.start(); 
	   		} 
		} 
	}

	/**
	 * Renders the PDF saved locally at getImagePDFFullPath at one third of its size. For example,
	 * 1200 x 1800 gives a 400 x 600 PNG written to fullPathPNG. Returns true only if every step
	 * completed. closeRendering then releases whatever an exception left open.
	 */
	private boolean createAndSaveImage( String fullPathPNG, ConnectionProperties property)
	{
		boolean bRet;
		FileOutputStream fos = null;
		HsPdfCore core = null;
		try
		{
			int _color = RCSMainActivity.getActivity().getCurrentBkgColor();
			String sId = "";
			if (this.index.getCurrentIssue() != null)
			{
				sId = this.index.getCurrentIssue().getId();
			}
				
			
			fos = new FileOutputStream(fullPathPNG);
			String fullpathPDF = getImagePDFFullPath(property);
			
			core = new HsPdfCore( fullpathPDF , sId, _color ) ;
			int nPageWidth = core.getWidth(); 
			int nPageHeight = core.getHeight(); 
			DocumentConfiguration.setWidth(nPageWidth); 
			DocumentConfiguration.setHeight(nPageHeight); 
			
			
			// Width and height both come from the core's page size, divided by 3 with integer
			// division.
			Bitmap bmp = core.drawPage(nPageWidth / 3, nPageHeight / 3, 0, 0, nPageWidth / 3, nPageHeight / 3);

			if (bmp != null) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bmp.recycle();
			}
			fos.flush();
			fos.close();
			core.onDestroy();
			// Nulling core after onDestroy keeps closeRendering in the finally block from
			// destroying it again.
			core = null;
			bRet = true;
		}
		catch(Throwable t)
		{
			LogHandler.log("Page.createAndSaveImage", 1, t);
			bRet = false;
		}
		finally
		{
			closeRendering(fos, core);
		}
		return bRet;
	}	

	
	/**
	 * Builds filesDir/localFolder/fileName and creates the directories on the way. For example,
	 * folder "L" and "a/b.pdf" create files/L and files/L/a and return files/L/a/b.pdf. A null
	 * fileName throws at lastIndexOf.
	 */
	private String getImagePDFFullPath(ConnectionProperties property)
	{
		Context context = (Context)property.getProperty("context");
		File pathFilesDir = context.getFilesDir();
		String fullPath = pathFilesDir.getAbsolutePath();
		if ((String)property.getProperty("localFolder") != null)
		{
			fullPath += "/" + (String)property.getProperty("localFolder");
			File fileToPersist = new File(fullPath);
			if ( ! fileToPersist.exists())
				fileToPersist.mkdirs();
		}
		String fileName = (String)property.getProperty("fileName");
		int index = fileName.lastIndexOf("/");
		if (index != -1)
		{
			String folders = fileName.substring(0, index);
			String fullPath2 = fullPath + "/" + folders;
			File fileToPersist = new File(fullPath2);
			if ( ! fileToPersist.exists())
				fileToPersist.mkdirs();
		}
		return fullPath + "/" + fileName; 
	}
	
	/**
	 * Closes what a failed rendering left open; each argument may be null.
	 */
	private void closeRendering(FileOutputStream fos, HsPdfCore core)
	{
		try
		{
			if (fos != null)
				fos.close();
			if (core != null)
				core.onDestroy();
		}
		catch (Throwable e)
		{
			LogHandler.log("Page.createAndSaveImage", 1, e);
		}
	}
	
	/**
	 * Same rendering as the file-based variant, but from the in-memory bytes. A zero width or
	 * height from the core falls back to the configured PDF size. On any failure the PNG is
	 * deleted, so a partial file is never found later as a loaded page.
	 */
	private void createAndSaveImage( String fullPathPNG, byte[] buffer, ConnectionProperties property)
	{
		FileOutputStream fos = null;
		HsPdfCore core = null;
		try
		{
			int _color = RCSMainActivity.getActivity().getCurrentBkgColor();
			String sId = "";
			if (this.index.getCurrentIssue() != null)
			{
				sId = this.index.getCurrentIssue().getId();
			}
				
			
			fos = new FileOutputStream(fullPathPNG);
			// creates the local folders for the PDF file
			getImagePDFFullPath(property);
			
			core = new HsPdfCore( buffer , sId, _color ) ;
			
			int nPageWidth = core.getWidth(); 
			if (nPageWidth == 0)
			{
				nPageWidth = DocumentConfiguration.PDF_WIDTH;
			}
			int nPageHeight = core.getHeight(); 
			if (nPageHeight == 0)
			{
				nPageHeight = DocumentConfiguration.PDF_HEIGHT;
			}
			DocumentConfiguration.setWidth(nPageWidth); 
			DocumentConfiguration.setHeight(nPageHeight); 
			
			
			Bitmap bmp = core.drawPage(nPageWidth / 3, nPageHeight / 3, 0, 0, nPageWidth / 3, nPageHeight / 3);

			if (bmp != null) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bmp.recycle();
			}
			fos.flush();
			fos.close();
			core.onDestroy();
			core = null;
		}
		catch(Throwable t)
		{
			LogHandler.log("Page.createAndSaveImage", 1, t);
			new File(fullPathPNG).delete();
		}
		finally
		{
			closeRendering(fos, core);
		}
	}	

	/**
	 * Same layout as getImagePDFFullPath, but the file name is converted with changePageName
	 * first. For example, "a/b.pdf" creates files/L/a and yields the converted image name under
	 * it.
	 */
	private String getImageFullPath(ConnectionProperties property)
	{
		Context context = (Context)property.getProperty("context");
		File pathFilesDir = context.getFilesDir();
		String fullPath = pathFilesDir.getAbsolutePath();
		if ((String)property.getProperty("localFolder") != null)
		{
			fullPath += "/" + (String)property.getProperty("localFolder");
			File fileToPersist = new File(fullPath);
			if ( ! fileToPersist.exists())
				fileToPersist.mkdirs();
		}
		String fileName = (String)property.getProperty("fileName");
		fileName = changePageName(fileName);
		int index = fileName.lastIndexOf("/");
		if (index != -1)
		{
			String folders = fileName.substring(0, index);
			String fullPath2 = fullPath + "/" + folders;
			File fileToPersist = new File(fullPath2);
			if ( ! fileToPersist.exists())
				fileToPersist.mkdirs();
		}
		return fullPath + "/" + fileName; 
	}
	
	/**
	 * Decodes only while checkPoint is current and no live bitmap exists. Callers close the
	 * stream. On any Throwable, including OutOfMemoryError, the bitmap is dropped, and the index
	 * clears the pages around the gallery selection to free memory.
	 */
	private synchronized void createPageImage(InputStream inputStream, double checkPoint)
	{
		if (checkPoint != getPageCheckPoint())
			return;
		if (this.pageImageBitmap == null || this.pageImageBitmap.isRecycled())
		{
			if (inputStream != null)
			{
				DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				// 16 KB scratch buffer for the decoder. It is released right after decoding.
				options.inTempStorage = new byte[16 * 1024]; 
				options.inDither = true;
				
				try{
					if (this.index.getCurrentIssue() != null)
					{
						this.index.getCurrentIssue().getId();
					}
					
					// Checked again before the costly decode, although the method holds the page
					// lock.
					if( checkPoint == getPageCheckPoint() )
					{
						pageImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					}
					else
					{
						pageImageBitmap = null;
					}
					if (pageImageBitmap != null) 
					{
						LogHandler.log("Create Image on position: " + this.pagePosition, 4);
					}
					options.inTempStorage = null;
					options = null;
					System.gc();
					Thread.yield();
				}
				catch(Throwable t)
				{
					if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
						this.pageImageBitmap.recycle();
					this.pageImageBitmap = null;
					options.inTempStorage = null;
					int position = gallery.getSelectedItemPosition();
					LogHandler.log("Page-createPageImage on position: " + this.pagePosition, 4, t);
					index.clearPagesOnCurrentIssueAroundPage(position, gallery.isRightFling());
					System.gc();
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * The loading-rate counter advances only on the first completion of a page of the current
	 * issue with a response. Status 200 gives LOADED. Anything else, including a null httpSupport,
	 * gives FAILED. Only requests tagged with connection manager type 2 go on to display, and only
	 * if their checkPoint is still current.
	 */
	public void onRemoteCallComplete( ConnectionProperties property, HTTPUtility httpSupport ) 
	{
		try
		{
			synchronized (this)
			{
				if (this.pageStatus != LOADED && this.pageStatus != FAILED)
				{
					if (this.index.getCurrentIssue() == this.issue && httpSupport != null)
						this.issue.getLoadingRate().increaseCounterAndDisplay();
				}
				if (httpSupport != null && httpSupport.statusCode == 200)
					this.pageStatus = LOADED;
				else
					this.pageStatus = FAILED;
			}
			if (property != null && property.getProperty("connectionManager") != null)
			{
				int connectionManagerType = ((Integer)property.getProperty("connectionManager")).intValue();
				if (connectionManagerType == 2)
				{
					LogHandler.log("DocumentImageView.onRemoteCallComplete on poage position: " + Page.this.pagePosition, 4, true);
					// The checkPoint stored by createPageConnectionPropertyObject lets a response
					// for an older request be told apart from the current one.
					long checkPoint = ((Long)property.getProperty("checkPoint")).longValue();
					if (checkPoint == getPageCheckPoint() && httpSupport != null)
						loadAndDisplayLocalPageOnThread();
					else
						repaintImageView();
				}
			}
		}
		catch (Throwable e)
		{
			LogHandler.log("Page-onRemoteCallComplete", 4, e);
		}
		
	}
	
	/**
	 * Starts the annotation load under the current checkpoint. When online, a page that needs
	 * fetching drops its bitmap and is queued on the background manager, while one that needs no
	 * fetch counts as LOADED at once. When offline, only local files decide the status.
	 */
	public void loadPageInBackground()
	{
		this.annotationPage.loadAnnotationPageInBackground(getPageCheckPoint());
		ConnectionProperties obj = createPageConnectionPropertyObject(this);
		if (NetworkUtilities.isOnline(this.index.getClientActivity()))
		{
			if (NetworkUtilities.needToLoad(obj))
			{
				this.pageStatus = LOADING;
				if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
				{
					this.pageImageBitmap.recycle();
					this.pageImageBitmap = null;
				}
				LogHandler.log("Page-loadPage remote file: " + changePageName(this.path), 4);
				
				RemoteCallTask.backgroundManager.push(obj, ConnectionManager.BACKGROUND_MANAGER);
			}
			else
			{
				this.pageStatus = LOADED;
				if (this.index.getCurrentIssue() == this.issue)
					this.issue.getLoadingRate().increaseCounterAndDisplay();
			}
		}
		else
		{
			checkLocalPage();
			hideIndexWaitView();
		}
	}
	
	/**
	 * An existing image file gives LOADED, and the page is counted. A missing file gives INITIAL,
	 * so a later load can still try. An exception gives FAILED.
	 */
	private void checkLocalPage()
	{
		try
		{
			File rootDir = this.index.getClientActivity().getFilesDir();
			String fullFilePath = rootDir.getAbsolutePath() + "/" + getImagePagePath();
			File file = new File(fullFilePath);
			if (file.exists())
			{
				this.pageStatus = LOADED;
				if (this.index.getCurrentIssue() == this.issue)
					this.issue.getLoadingRate().increaseCounterAndDisplay();
			}
			else
				this.pageStatus = INITIAL;
		}
		catch (Throwable e)
		{
			LogHandler.log("Page-checkLocalPage file: " + changePageName(this.path), 4, e);
			this.pageStatus = FAILED;
		}
	}
	
	/**
	 * Looks the gallery up on the UI thread and skips it when none exists.
	 */
	private void hideIndexWaitView()
	{
		Activity activity = this.index.getClientActivity(); 
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
				if (gallery != null)
					gallery.hideWaitView();
			}
		});
	}
	
	/**
	 * Portrait only. The immediate neighbours are cleared only while the gallery still selects
	 * currentPosistion. For example, position 5 of 10 clears 4 and 6, and position 0 clears only
	 * 1.
	 */
	public void clearPagesAroundCurrentPage(final int currentPosistion)
	{
		final Issue currentIssue = this.index.getCurrentIssue();
		if (currentIssue == null)
			return;
		final Configuration conf = this.index.getClientActivity().getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int next = Page.this.pagePosition + 1;
		    int prec = Page.this.pagePosition - 1;
		    
		    final DocumentGallery gallery = DocumentControllerMain.getDocumentGallery();
			if (gallery.getSelectedItemPosition() == currentPosistion)
			{
				if (next < currentIssue.getNumberOfPage())
				{
					LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + next, 4);
					currentIssue.getPage(next).clearPage(false);
				}
				if (prec >= 0)
				{
					LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + prec, 4);
					currentIssue.getPage(prec).clearPage(false);
				}
			}
		}
	}
	
	/**
	 * Runs on its own thread. In portrait, a right fling clears positions 2 away on both sides,
	 * and otherwise +3 and -1. For example, position 5 clears 3 and 7 going right, and 4 and 8
	 * going left. In landscape both parities clear ±4. Out-of-range positions are skipped.
	 */
	public void clearPagesAroundCurrentPage2(final boolean rightDirection)
	{
		Thread clearPage = new Thread(new Runnable()
		{
			public void run()
			{
				final Issue currentIssue = Page.this.index.getCurrentIssue();
				if (currentIssue != null)
				{
					final Configuration conf = Page.this.index.getClientActivity().getResources().getConfiguration();
					if (conf.orientation == Configuration.ORIENTATION_PORTRAIT)
					{
					    int next;
					    int prec;
					    if (rightDirection)
					    {
						    next = Page.this.pagePosition + 2;
						    prec = Page.this.pagePosition - 2;
					    }
					    else
					    {
					    	next = Page.this.pagePosition + 3;
						    prec = Page.this.pagePosition - 1;
					    }
					    LogHandler.log("Page.clearPagesAroundCurrentPage Right: " + rightDirection + " next: " + next + " prec:" + prec, 4);
					    if (next < currentIssue.getNumberOfPage())
						{
							LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + next, 4);
							currentIssue.getPage(next).clearPage(false);
						}
						if (prec >= 0)
						{
							LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + prec, 4);
							currentIssue.getPage(prec).clearPage(false);
						}
					}
					else
					{
						int next;
						int prec;
						if (Page.this.pagePosition % 2 == 0)
						{
						    next = Page.this.pagePosition + 4;
						    prec = Page.this.pagePosition - 4;
						}
						else
						{
							next = Page.this.pagePosition + 4;
						    prec = Page.this.pagePosition - 4;
						}
						LogHandler.log("Page.clearPagesAroundCurrentPage Right: " + rightDirection + " next: " + next + " prec:" + prec, 4);
						if (next < currentIssue.getNumberOfPage())
						{
							LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + next, 4);
							currentIssue.getPage(next).clearPage(false);
						}
						if (prec >= 0)
						{
							LogHandler.log("Page.clearPagesAroundCurrentPage clear page: " + prec, 4);
							currentIssue.getPage(prec).clearPage(false);
						}
					}
				}
			}
		});
		clearPage.setPriority(Thread.NORM_PRIORITY);
		clearPage.start();
	}
	
	/**
	 * Touches views, so it belongs on the UI thread. Any existing wheel is removed first, so at
	 * most one is attached. The wheel is 40 x 40: centred for page type 0, otherwise vertically
	 * centred at a quarter or three quarters of the view width minus 20. For example, width 800
	 * and type 1 give a left margin of 180.
	 */
	public void displayPageWaitWheel()
	{
		if (this.progressWheel != null)
		{
			dismissPageWaitWheel();
		}
		this.pageImageView.setVisibility(View.INVISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)// ICE_CREAM_SANDWICH = API 14
			this.progressWheel = new android.widget.ProgressBar(this.index.getClientActivity(), null, android.R.attr.progressBarStyle);
		else
			this.progressWheel = new android.widget.ProgressBar(this.index.getClientActivity(), null, android.R.attr.progressBarStyleInverse);
		RelativeLayout.LayoutParams progressWheelParam = new RelativeLayout.LayoutParams(40, 40);
		if (Page.this.pageImageView.getPageType() == 0)
			progressWheelParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		else
		{
			progressWheelParam.addRule(RelativeLayout.CENTER_VERTICAL);
			if (Page.this.pageImageView.getPageType() == 1)
			{
				progressWheelParam.setMargins(Page.this.pageImageView.getWidth() / 4 - 20, 0, 0, 0);
			}
			else
			{
				progressWheelParam.setMargins(Page.this.pageImageView.getWidth() * 3 / 4 - 20, 0, 0, 0);
			}
		}
		this.progressWheel.setLayoutParams(progressWheelParam);
		this.progressWheel.setIndeterminate(true);
		this.progressWheel.setVisibility(View.VISIBLE);
		// The wheel is attached only when the view has a parent. Otherwise it exists but never
		// appears.
		ViewGroup parent = (ViewGroup)this.pageImageView.getParent();
		if (parent != null)
		{
			hideIndexWaitView();
			parent.addView(this.progressWheel);
		}
		LogHandler.log("DocumentImageView.displayPageWaitWheel on poage position: " + Page.this.pagePosition, 4);
	}
	
	/**
	 * Removes and drops the wheel when there is one. Either way the page view, if any, is made
	 * visible again.
	 */
	public void dismissPageWaitWheel()
	{
		if (this.progressWheel != null)
		{
			ViewGroup parent = (ViewGroup)this.pageImageView.getParent();
			if (parent != null)
			{
				parent.removeView(this.progressWheel);
			}
			this.progressWheel.setVisibility(View.GONE);
			this.progressWheel.clearAnimation();
			this.progressWheel = null;
			LogHandler.log("DocumentImageView.dismissPageWaitWheel on poage position: " + Page.this.pagePosition, 4, true);
		}
		if ( this.pageImageView != null )
		{
			this.pageImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * While a request is pending, repeat calls only hide the view. A new request resets readiness,
	 * recycles the bitmap and renews the checkpoint, so tasks from earlier requests discard their
	 * results. Then it fetches over the fast manager with a wheel, or loads locally when online
	 * fetching is not possible or not needed.
	 */
	public void displayPageOnDemand(boolean rightFling)
	{
		synchronized (this)
		{
			if (!this.onDemandRequest)
			{
				this.onDemandRequest = true;
				this.pageImageView.setVisibility(View.INVISIBLE);
				this.onDemandRequest = true;
				this.displayWithAnnotationDone = false;
				this.pageReadyToBeDisplayed = false;
				this.annotationReadyToBeDisplayed = false;
				if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
				{
					this.pageImageBitmap.recycle();
					this.pageImageBitmap = null;
				}
				updateCheckPoint();
				LogHandler.log("Page.displayPageOnDemand page on position: " + Page.this.pagePosition, 4);
				this.annotationPage.loadAnnotationPageOnDemand(getPageCheckPoint());
				ConnectionProperties obj = createPageConnectionPropertyObject(this);
					
				if (NetworkUtilities.needToLoad(obj))
				{
					if (NetworkUtilities.isOnline(this.index.getClientActivity()))
					{
						displayPageWaitWheel();
						this.pageStatus = LOADING;
						LogHandler.log("Fast Page-loadPage remote file: " + changePageName(this.path), 4, true);
						RemoteCallTask.fastManager.push(obj, ConnectionManager.FAST_MANAGER);
					}
					else
					{
						// Offline, the local path may still render the image from a PDF already on
						// disk.
						loadAndDisplayLocalPageOnThread();
					}
				}
				else
				{
					loadAndDisplayLocalPageOnThread();
				}
			}
			else
			{
				this.pageImageView.setVisibility(View.INVISIBLE);
				LogHandler.log("Page.displayPageOnDemand view visible:: " + this.pageImageView.getVisibility(), 4, true);
				LogHandler.log("Page.displayPageOnDemand ALREADY REQUESTED page on position: " + Page.this.pagePosition, 4, true);
			}
		}
	}
	
	/**
	 * getImageFullPath and getImagePDFFullPath read back context, localFolder and fileName, and
	 * onRemoteCallComplete reads checkPoint. Cookie version and secure flag are parsed from
	 * configuration strings and stay null when unset. The timestamp is a boxed long, so it is
	 * always sent, as 0 when unknown.
	 */
	public ConnectionProperties createPageConnectionPropertyObject(RemoteCallListener remoteCallListener)
	{
		ConnectionProperties obj = new ConnectionProperties();
		obj.addProperty("mainURL", getPageURL());
		obj.addProperty("fileName", this.path);
		obj.addProperty("localFolder", getPageLocalFolder());
		obj.addProperty("timeout", 15000);
		obj.addProperty("context", this.index.getClientActivity());
		obj.addProperty("listener", remoteCallListener);
		obj.addProperty("checkPoint", getPageCheckPoint());
		obj.addProperty("callParse", true);
		if (DocumentConfiguration.COOKIE_AVAILABILITY)
		{
			obj.resetCookies();
			obj.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, 
									DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, 
									(DocumentConfiguration.COOKIE_VERSION == null) ? null : 
										Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)), 
									(DocumentConfiguration.COOKIE_SECURE == null) ? null : 
										Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}
		if ( getPageTimestamp() != null )
			obj.addProperty("timeStamp", getPageTimestamp() );
		if ( DocumentConfiguration.TIME_TO_LIVE != null )
			obj.addProperty("timeToLive", Integer.valueOf( DocumentConfiguration.TIME_TO_LIVE ) );
		return obj; 
	}
	
	/**
	 * Same properties as the page request, but the URL has no issue prefix and fileName is "PR_"
	 * plus the converted name, so the response is stored under the preview name.
	 */
	public ConnectionProperties createPreviewPageConnectionPropertyObject(RemoteCallListener remoteCallListener)
	{
		ConnectionProperties obj = new ConnectionProperties();
		String sPreviewUrl = getPreviewPageURL();
		obj.addProperty("mainURL", sPreviewUrl);
		String sPageName = "PR_" + changePageName(this.path);
		obj.addProperty("fileName", sPageName);
		obj.addProperty("localFolder", getPageLocalFolder());
		obj.addProperty("timeout", 15000);
		obj.addProperty("context", this.index.getClientActivity());
		obj.addProperty("listener", remoteCallListener);
		obj.addProperty("checkPoint", getPageCheckPoint());
		obj.addProperty("callParse", true);
		if (DocumentConfiguration.COOKIE_AVAILABILITY)
		{
			obj.resetCookies();
			obj.setCoockiesValue(DocumentConfiguration.COOKIE_NAME, DocumentConfiguration.COOKIE_VALUE, 
									DocumentConfiguration.COOKIE_DOMAIN, DocumentConfiguration.COOKIE_PATH, 
									(DocumentConfiguration.COOKIE_VERSION == null) ? null : 
										Integer.valueOf(Integer.parseInt(DocumentConfiguration.COOKIE_VERSION)), 
									(DocumentConfiguration.COOKIE_SECURE == null) ? null : 
										Boolean.valueOf(Boolean.parseBoolean(DocumentConfiguration.COOKIE_SECURE)));
		}
		if ( getPageTimestamp() != null )
			obj.addProperty("timeStamp", getPageTimestamp() );
		if ( DocumentConfiguration.TIME_TO_LIVE != null )
			obj.addProperty("timeToLive", Integer.valueOf( DocumentConfiguration.TIME_TO_LIVE ) );
		return obj; 
	}
	
	/**
	 * The checkpoint is renewed first, so in-flight loads and UI posts drop their results. Passing
	 * true also reopens the page for displayPageOnDemand. The PDF bitmap is recycled only when a
	 * live page bitmap was present, and the core is always destroyed if it exists.
	 */
	public void clearPage(boolean resetOnDemand)
	{
		synchronized (this)
		{
			updateCheckPoint();
			if (resetOnDemand)
			{
				this.onDemandRequest = false;
				this.pageReadyToBeDisplayed = false;
				this.annotationReadyToBeDisplayed = false;
			}
			this.annotationPage.clearAnnotation();
			if (this.pageImageBitmap != null)
			{
				if ( ! this.pageImageBitmap.isRecycled())
				{
					this.pageImageBitmap.recycle();
					this.pageImageView.setReadyToDrawEnlive(false);
					this.pageImageView.setCreateFirstPDF( false );
					if (this.pagePDFImageBitmap != null)
					{
						if ( ! this.pagePDFImageBitmap.isRecycled())
							this.pagePDFImageBitmap.recycle();
						this.pagePDFImageBitmap = null;
					}
					
					System.gc();
					Thread.yield();
				}
				this.pageImageBitmap = null;
				LogHandler.log("Page-clearPage page on position: " + this.pagePosition, 4);
			}
			
			if(core!=null)
			{
				core.onDestroy();
				core = null;
			}
		}
	}
	
	/**
	 * Final teardown. issue and index become null, and many methods here dereference index, so the
	 * page cannot be loaded or shown again.
	 */
	public synchronized void reset()
	{
		clearPage(true);
		dismissPageWaitWheel();
		if ( this.pageImageView != null )
		{
			this.pageImageView.resetView();
			if ( this.pageImageView.getDrawable() != null )
				this.pageImageView.getDrawable().setCallback( null );
			this.pageImageView.setImageDrawable( null );
			this.pageImageView.getResources().flushLayoutCache();
			this.pageImageView.destroyDrawingCache();
			this.pageImageView = null;
		}
		this.issue = null;
		this.index = null;
	}
	
	/**
	 * Hands the current bitmap, which may be null or recycled, to the view for its gallery slot.
	 * Returns null once reset has dropped the view.
	 */
	public DocumentImageView setupPage(DocumentGallery gallery, int pageType)
	{
		if (this.pageImageView != null)
		{
			LogHandler.log("Page.setupPage page on position: " + this.pagePosition, 4);
			this.pageImageView.setupFromGallery(this.pageImageBitmap, gallery, pageType);
			this.pageImageView.setVisibility(View.VISIBLE);
			return this.pageImageView;
		}
		else
			return null;
	}

	/**
	 * Cuts at the first ".pdf", ignoring case, and adds the configured prefix and extension. For
	 * example, "12.PDF" becomes PAGE_PREFIX + "12" + PAGE_FILE_EXTENSION.
	 */
	private String changePageName(String pageName)
	{
		int index = pageName.toLowerCase().indexOf(".pdf");
		if (index != -1)
		{
			return DocumentConfiguration.PAGE_PREFIX + pageName.substring(0, index) + DocumentConfiguration.PAGE_FILE_EXTENSION;
		}
		return pageName;
	}
	
	private String changePageThumbnailName(String pageName)
	{
		int index = pageName.toLowerCase().indexOf(".pdf");
		if (index != -1)
		{
			return pageName.substring(0, index) + ".jpg";
		}
		return pageName;
	}

	/**
	 * Loads the local annotations first, then decodes the image if no live bitmap exists. true
	 * means a live bitmap was already present or the image file was found. It does not mean the
	 * decode succeeded, since a stale checkPoint skips it. Errors return false.
	 */
	public boolean loadLocalPage(final double checkPoint)
	{
		try
		{
			synchronized (this)
			{
				if (this.pageImageBitmap == null || this.pageImageBitmap.isRecycled())
				{
					this.annotationPage.loadAndParseLocalAnnotation();
					File rootDir = this.index.getClientActivity().getFilesDir();
					String fullFilePath = rootDir.getAbsolutePath() + "/" + getImagePagePath();
					File file = new File(fullFilePath);
					if (file.exists()) 
					{
						InputStream inputStream = new FileInputStream(file);
						createPageImage(inputStream, checkPoint);
						inputStream.close();
						LogHandler.log("Page-loadLocalPage page: " + getPagePosition(), 4);
						return true;
					}
					else
						return false;
				}
				else
					return true;
			}
		}
		catch (Throwable e)
		{
			LogHandler.log("Page-loadLocalPage", 4, e);
		}
		return false;
	}

	/**
	 * An existing image is decoded and sent to displayPageWithAnnotation as the page half. A
	 * missing image is first rendered from the local PDF. A rendering or lookup failure marks the
	 * page FAILED and shows the no-page alert. Any exception drops the images and repaints.
	 */
	public void loadAndDisplayLocalPage(long checkPoint)
	{
		
		
		try
		{
			File rootDir = this.index.getClientActivity().getFilesDir();
			String fullFilePath = rootDir.getAbsolutePath() + "/" + getImagePagePath();
			File file = new File(fullFilePath);
			if (file.exists())
			{
				this.pageStatus = LOADED;
				InputStream inputStream = new FileInputStream(file);
				LogHandler.log("Page-loadAndDisplayLocalPage load file: " + changePageName(this.path), 4);
				createPageImage(inputStream, checkPoint);
				inputStream.close();
				if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
					displayPageWithAnnotation(checkPoint, true);
				else
				{
					// An image file that decodes to nothing is deleted, so the next request
					// fetches or renders it again.
					file.delete();
					repaintImageView();
				}
			}
			else
			{
				// No image yet: render one from the local PDF
				ConnectionProperties prop = this.createPageConnectionPropertyObject(this);
				String fullPath = getImageFullPath(prop);
				if (this.createAndSaveImage( fullPath, prop))
				{
					if (file.exists())
					{
						this.pageStatus = LOADED;
						InputStream inputStream = new FileInputStream(file);
						LogHandler.log("Page-loadAndDisplayLocalPage load file: " + changePageName(this.path), 4);
						createPageImage(inputStream, checkPoint);
						inputStream.close();
						if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
							displayPageWithAnnotation(checkPoint, true);
						else
							repaintImageView();
						
						// After a fresh render, the neighbours of the view's position are cleared
						// to limit memory.
						int iPos = this.getPageImageView().getPagePosition();
						clearPagesAroundCurrentPage( iPos );
						
					} 
					else
					{
						LogHandler.log("Page-loadAndDisplayLocalPage NO LOCAL FILE file: " + changePageName(this.path), 4);
						this.pageStatus = FAILED;
						pageNotAvailable();
					}
				}
				else
				{
					this.pageStatus = FAILED;
					pageNotAvailable();
				}
			}
		}
		catch (Throwable e)
		{
			LogHandler.log("Page-loadAndDisplayLocalPage file: " + changePageName(this.path), 4, e);
			destroyImages();
			this.pageStatus = FAILED;
			repaintImageView();
		}
		
	}
	
	private void destroyImages()
	{
		destroyImageBitmap();
		destroyPDFImageBitmap();
	}
	
	private void destroyImageBitmap()
	{
		if (this.pageImageBitmap != null && ! this.pageImageBitmap.isRecycled())
		{
			this.pageImageBitmap.recycle();
			this.pageImageBitmap = null;
		}
	}

	public void destroyPDFImageBitmap()
	{
		if ( pagePDFImageBitmap != null && ! pagePDFImageBitmap.isRecycled() )
		{
			pagePDFImageBitmap.recycle();
			pagePDFImageBitmap = null;
		}		
	}

	/**
	 * The reference is left in place. updatePDFImage overwrites it right after calling this.
	 */
	public void destroyOldPDFImageBitmap()
	{
		if ( pageOldPDFImageBitmap != null && ! pageOldPDFImageBitmap.isRecycled() )
		{
			pageOldPDFImageBitmap.recycle();
		}		
		
	}

	/**
	 * Promotes a live PDF bitmap to be the displayed image and recycles the one it replaces.
	 * Nothing changes when no live PDF bitmap exists.
	 */
	public void replaceImage()
	{

		if ( pagePDFImageBitmap != null && ! pagePDFImageBitmap.isRecycled() )
		{
			Bitmap sost = pageImageBitmap;
			pageImageBitmap = pagePDFImageBitmap;
			pagePDFImageBitmap = null;
			if ( sost != null && ! sost.isRecycled() )
			{
				sost.recycle();
			}
		}
		
	}
}
