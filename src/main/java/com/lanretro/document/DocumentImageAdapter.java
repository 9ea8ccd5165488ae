/*
 * Gives a gallery one RelativeLayout container per position, cached in a SparseArray keyed by
 * position, and fills it with page images and optional page-number labels taken from the issue
 * index. In portrait each position shows one page; in landscape position 0 shows page 0 and later
 * positions show a pair of pages. Each getView rebuilds the container's children for the current
 * orientation. It then starts a background thread to preload the neighbouring page or spread in
 * the fling direction, and another to unload pages two positions away. setGallery and
 * setIssueIndex must be called before getView.
 */
package com.lanretro.document;

import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;

public class DocumentImageAdapter extends BaseAdapter {
	
	/**
	 * Supplies the size, context, fling direction and selected item used for layout, preloading
	 * and unloading.
	 */
	private DocumentGallery gallery;

	/**
	 * Containers by gallery position, created lazily in createPageView and reused across getView
	 * calls until clear().
	 */
	private SparseArray<ViewGroup> views;
	private DocumentIndex issueIndex;
	
	public void setGallery(DocumentGallery gallery) {
		this.gallery = gallery;
	}

	public void setIssueIndex (DocumentIndex issueIndex) {
		this.issueIndex = issueIndex;
	}
	
	/**
	 * Empties every cached container and then the cache itself, so the next getView builds fresh
	 * containers; the issue index is also told to clear its pages.
	 */
	public void clear() {
		if(issueIndex != null) {
			issueIndex.clearAllPagesOnCurrentIssue();
		}
		if(views != null) {
			for(int i=0; i<views.size(); i++){
				if(views.valueAt(i)!=null){
					views.valueAt(i).removeAllViews();
				}
			}
			views.clear();
		}
	}
	
	/**
	 * Returns null while the gallery is unset or has zero width, so no container is built before
	 * the gallery has been measured; the log line needs issueIndex to be set.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		// Nel caso in cui ho l'orientamento - landscape vanno creati e caricati nella Gallery
		// due DocumentImageView in un ViewGroup al posto di uno
		if(gallery!=null){
			if(gallery.getWidth()!=0){
				LogHandler.log("DocumentImageAdapter-getView on gallery position: " + position + "on orientation: " + issueIndex.getClientActivity().getResources().getConfiguration().orientation, 4);
				createPageView(position);
				// createPageView has just put a container under this key, so the lookup finds it.
				rowView = (View) views.get(Integer.valueOf(position).intValue());
			}
		}
		return rowView;
	}

	/**
	 * Cases 1 and 2 strip the old images and labels before adding the pair; with more than two
	 * image views the container is left unchanged.
	 */
	private void setDoublePage(int position, ViewGroup currentView) {
		switch(getNumberOfImageView(currentView)){
		case 0:
			// posizione nella gallery indica il set di 2 imageView da creare
			LogHandler.log("DocumentImageAdapter-setDoublePage NEW on gallery position: " + position, 4);
			addDoublePages(position, currentView);
			break;
		case 1:
			LogHandler.log("DocumentImageAdapter-setDoublePage REMOVE OLD ORIENTATION on gallery position: " + position, 4);
			removeImageViewsAndLabels(currentView);
			addDoublePages(position, currentView);
			break;
		case 2:
			LogHandler.log("DocumentImageAdapter-setDoublePage REMOVE OLD VIEWS on gallery position: " + position, 4);
			removeImageViewsAndLabels(currentView);
			addDoublePages(position, currentView);
			break;
		default:
			break;
		}
	}

	/**
	 * Gallery position p shows pages 2p-1 (left) and 2p (right), so position 2 shows pages 3 and
	 * 4; if either page is null, nothing is added.
	 */
	private void addDoublePages(int position, ViewGroup currentView) {
		Page pageRight = issueIndex.getPageOnCurrentIssue(position*2);
		Page pageLeft = issueIndex.getPageOnCurrentIssue((position*2)-1);
		// Page type 1 places the label on the left half and type 2 on the right; the fling
		// direction only changes the order in which the two pages are added.
		if(pageRight!=null && pageLeft!=null){
			LogHandler.log("DocumentImageAdapter-addDoublePages pages: "
					+ pageLeft.getPagePosition()
					+ "-"
					+ pageRight.getPagePosition(),
					4);
			// page type: 1 = left, 2 = right
			if(gallery.isRightFling()){
				addPage(currentView, pageLeft, 1);
				addPage(currentView, pageRight, 2);
			} else {
				addPage(currentView, pageRight, 2);
				addPage(currentView, pageLeft, 1);
			}
		}
	}
	
	/**
	 * The label is inserted at child index 0, so it comes before the page image in drawing order.
	 */
	private void addPage(ViewGroup currentView, Page page, int pageType) {
		DocumentImageView view = page.setupPage(gallery, pageType);
		View pageTextView = createPageNumberLabel(page, pageType);
		if(pageTextView!=null){
			currentView.addView(pageTextView, 0);
		}
		addToCurrentView(currentView, view);
	}
	
	private int getNumberOfImageView(ViewGroup currentView){
		int count = 0;
		for(int i=0; i< currentView.getChildCount(); i++){
			if(currentView.getChildAt(i) instanceof DocumentImageView){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Children are collected first and removed afterwards, because removing inside the loop would
	 * shift the indices being walked; at most two image views and two TextViews are removed per
	 * call.
	 */
	private void removeImageViewsAndLabels(ViewGroup currentView) {
		View oneView=null,textViewOne=null,twoView=null,textViewTwo=null;
		for(int i=0; i< currentView.getChildCount(); i++){
			if(currentView.getChildAt(i) instanceof DocumentImageView){
				if(oneView==null){
					oneView=currentView.getChildAt(i);
				} else {
					twoView=currentView.getChildAt(i);
				}
			}
			if(currentView.getChildAt(i) instanceof android.widget.TextView){
				if(textViewOne==null){
					textViewOne=currentView.getChildAt(i);;
				} else {
					textViewTwo=currentView.getChildAt(i);;
				}
			}
		}
		if(oneView!=null){
			currentView.removeView(oneView);
		}
		if(twoView!=null){
			currentView.removeView(twoView);
		}
		if(textViewOne!=null){
			currentView.removeView(textViewOne);
		}
		if(textViewTwo!=null){
			currentView.removeView(textViewTwo);
		}
	}

	/**
	 * Same rebuild rules as setDoublePage, but one page is added; position here is a page index,
	 * which in landscape can differ from the gallery position.
	 */
	private void setSinglePage(int position, ViewGroup currentView) {
		switch(getNumberOfImageView(currentView)){
		case 0:
			// configurazione di cambio orientamento
			// nella gallery il set di immagini corrisponde alla posizione
			LogHandler.log("DocumentImageAdapter-setSinglePage NEW on gallery position: " + position, 4);
			addSinglePage(position, currentView);
			break;
		case 1:
			LogHandler.log("DocumentImageAdapter-setSinglePage REMOVE OLD VIEW on gallery position: " + position, 4);
			removeImageViewsAndLabels(currentView);
			addSinglePage(position, currentView);
			break;
		case 2:
			LogHandler.log("DocumentImageAdapter-setSinglePage REMOVE OLD ORIENTATION on gallery position: " + position, 4);
			removeImageViewsAndLabels(currentView);
			addSinglePage(position, currentView);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null when page numbers are turned off, and addPage then adds no label.
	 */
	private View createPageNumberLabel(Page page, int pageType){
		TextView view = null;
		if(DocumentConfiguration.PAGE_NUMBER_AVAILABLE){
			int orientation = issueIndex.getClientActivity().getResources().getConfiguration().orientation;
			int galleryWidth = 0, galleryHeight = 0;
			view = new TextView(gallery.getContext());
			RelativeLayout.LayoutParams textViewParam;
			if(pageType == 0){
				// single page
				textViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			} else {
				// double page
				if(orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
					// The larger or smaller gallery side is chosen by orientation rather than read
					// directly, so the label width follows the orientation even if the gallery
					// size has not changed yet; in landscape a 1280x800 gallery gives a label 640
					// wide.
					if(gallery.getWidth()>gallery.getHeight()){
						galleryWidth = gallery.getHeight();
					} else {
						galleryWidth = gallery.getWidth();
					}
				} else {
					if(gallery.getWidth()>gallery.getHeight()){
						galleryWidth = gallery.getWidth();
					} else {
						galleryWidth = gallery.getHeight();
					}
				}
				textViewParam = new RelativeLayout.LayoutParams(galleryWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				if(pageType == 1){
					textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					// right page
					textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
			}
			// The height is chosen the same way: 800 in the landscape example, so the label's top
			// margin is 800*3/4 = 600.
			if(orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
				if(gallery.getWidth()>gallery.getHeight()){
					galleryHeight = gallery.getWidth();
				} else {
					galleryHeight = gallery.getHeight();
				}
			} else {
				if(gallery.getWidth()>gallery.getHeight()){
					galleryHeight = gallery.getHeight();
				} else {
					galleryHeight = gallery.getWidth();
				}
			}
			textViewParam.setMargins(0, (galleryHeight*3/4), 0, 0);
			view.setBackgroundColor(DocumentConfiguration.PAGE_NUMBER_BK_COLOR);
			view.setLayoutParams(textViewParam);
			if(DocumentConfiguration.PAGE_NUMBER_FONT!=null){
				view.setTypeface(DocumentConfiguration.PAGE_NUMBER_FONT);
			}
			view.setTextColor(DocumentConfiguration.PAGE_NUMBER_TEXT_COLOR);
			view.setTextSize(DocumentConfiguration.PAGE_NUMBER_SIZE);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			// The text is the configured prefix, a space and the page number, for example the
			// prefix followed by " 12".
			view.setText(new StringBuilder(String.valueOf(DocumentConfiguration.PAGE_NUMBER_STRING)).append(" ").append(String.valueOf(page.getPageNumber())).toString());
		}
		return view;
	}

	private void addSinglePage(int position, ViewGroup currentView) {
		Page page = issueIndex.getPageOnCurrentIssue(position);
		if(page!= null) {
			LogHandler.log("DocumentImageAdapter-addSinglePage page: " + page.getPagePosition(), 4);
			addPage(currentView, page, 0);
		}
	}
	
	/**
	 * A view can have only one parent, so a reused page image is detached first; removeAllViews
	 * also clears every other child of that old parent.
	 */
	private void addToCurrentView(ViewGroup currentView, DocumentImageView view) {
		if(view!=null){
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent!=null){
				parent.removeAllViews();
			}
			currentView.addView(view);
			LogHandler.log("DocumentImageAdapter-addToCurrentView", 4);
		}
	}
	
	/**
	 * Reuses the container cached for this position, or creates one that fills the gallery item
	 * and caches it.
	 */
	private void createPageView(int position) {
		if(views == null){
			views = new SparseArray<ViewGroup>();
		}
		
		ViewGroup currentView;
		if(views.size()>0 && views.get(Integer.valueOf(position).intValue())!=null){
			LogHandler.log("DocumentImageAdapter-createPageView View already present", 4);
			currentView = views.get(Integer.valueOf(position).intValue());
		} else {
			LogHandler.log("DocumentImageAdapter-createPageView NEW View", 4);
			currentView = new RelativeLayout(issueIndex.getClientActivity());
			
			Gallery.LayoutParams viewParam = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,Gallery.LayoutParams.MATCH_PARENT);
			currentView.setLayoutParams(viewParam);
			views.put(Integer.valueOf(position), currentView);
		}
		
		
		int orientation = issueIndex.getClientActivity().getResources().getConfiguration().orientation;
		
		if(orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
			setSinglePage(position, currentView);
			preloadNextSinglePage(position);
			unloadPages(position, 2, orientation);
		} else { 
			// getCount allows at most position = count/2, so one branch applies. With 8 pages,
			// position 3 shows pages 5 and 6 and position 4 shows page 7 alone; with 7 pages,
			// position 3 shows pages 5 and 6.
			if(position == 0){
				// First page single liner
				setSinglePage(position, currentView);
			} else if(position*2<issueIndex.getPageNumbersOfCurrentIssue()){
				// Number of pages pair or impair
				setDoublePage(position, currentView);
			} else if(position*2==issueIndex.getPageNumbersOfCurrentIssue()){
				// Number of pages impair e ultima pagina
				setSinglePage((position*2)-1, currentView);
			}
			preloadNextDoublePages(position);
			unloadPages(position, 2, orientation);
		}
	}

	/**
	 * Unloads pages on a worker thread, two positions away from where it was scheduled. It does
	 * nothing if the orientation has changed since then.
	 */
	class UnloadPagesRunnable implements Runnable {
		private int radius;
		private int galleryPosition;
		private int orientation;

		public void setRadius(int n) {
			radius = n;
		}

		public void setGalleryPosition(int position) {
			galleryPosition = position;
		}

		public void setOrientation(int value) {
			orientation = value;
		}

		@Override
		public void run() {
			int currentOrientation = issueIndex.getClientActivity().getResources().getConfiguration().orientation;
			// In portrait, with position 5 and radius 2, pages 7 and 3 are cleared unless one is
			// the selected item.
			if (orientation == currentOrientation && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				int next = galleryPosition + radius;
				int prec = galleryPosition - radius;
				clearNextBlock(next,gallery.getSelectedItemPosition());
				clearPrecBlock(prec,gallery.getSelectedItemPosition());
			} else if (orientation == currentOrientation && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape, a gallery position p with radius r clears both pages of the
				// spreads r positions away. With p = 3 and r = 2, pages 9 and 10 are cleared ahead
				// and pages 1 and 2 behind.
				int nextL = galleryPosition*2+(radius*2)-1;
				int nextR = galleryPosition*2+(radius*2);
				
				int precL = galleryPosition*2-((radius*2)+1);
				int precR = galleryPosition*2-(radius*2);
				
				clearNextBlock(nextL,(gallery.getSelectedItemPosition()*2)-1);
				clearNextBlock(nextR,gallery.getSelectedItemPosition()*2);
				clearPrecBlock(precL,(gallery.getSelectedItemPosition()*2)-1);
				clearPrecBlock(precR,gallery.getSelectedItemPosition()*2);
			}
		}

		/**
		 * Pages at or past the page count are ignored, and the page currently displayed is
		 * skipped.
		 */
		private void clearNextBlock(int position, int currentDisplayedPosition) {
			// cancella pagina successiva
			if (position < issueIndex.getPageNumbersOfCurrentIssue()) {
				if (position != currentDisplayedPosition) {
					clearPage(position);
				} else {
					LogHandler.log(
							"DocumentImageAdapter.UnloadPagesRunnable.clearNextBlock skip page: "
									+ position, 4, true);
				}
			}
		}

		/**
		 * clear page from cache
		 * @param position
		 */
		private void clearPage(int position) {
			Page page;
			page = issueIndex.getPageOnCurrentIssue(position);
			if(page!=null){
				page.clearPage(false);
			}
		}

		/**
		 * Negative page indices are ignored, and the page currently displayed is skipped.
		 */
		private void clearPrecBlock(int position, int currentDisplayedPosition) {
			// cancella pagina precedente
			if (position >= 0) {
				if (position != currentDisplayedPosition) {
					clearPage(position);
				} else {
					LogHandler.log(
							"DocumentImageAdapter.UnloadPagesRunnable.clearPrecBlock skip page: "
									+ position, 4, true);
				}
			}
		}
	}

	/**
	 * Unload pages outside the given radius on a separate thread
	 * @param pagePosition
	 * @param radius
	 * @param orientation
	 */
	private void unloadPages(int pagePosition, int radius, int orientation){
		// Unload threads run at normal priority, below the preload threads started in
		// preloadPageOnThread.
		UnloadPagesRunnable unloadPages = new UnloadPagesRunnable();
		unloadPages.setGalleryPosition(pagePosition);
		unloadPages.setRadius(radius);
		unloadPages.setOrientation(orientation);
		Thread loadPageThread = new Thread(unloadPages);
		loadPageThread.setPriority(Thread.NORM_PRIORITY);
		loadPageThread.start();
	}
	
	/**
	 * Loads a page on a worker thread, passing the checkpoint recorded when the load was
	 * scheduled.
	 */
	class LoadPageRunnable implements Runnable{

		private double checkPoint;
		private Page page;
		
		public void setCheckPoint(double n){
			checkPoint = n;
		}
		public void setPage(Page page){
			this.page= page;
		}
		
		@Override
		public void run() {
			page.loadLocalPage(checkPoint);		
		}
		
	}
	
	private void preloadNextDoublePages(int position) {
		// Next to the first item, the neighbouring item is the single first page, so single-page
		// preloading is used instead. At the last spread a missing page is null and skipped.
		if(position == 1 && !gallery.isRightFling()){
			preloadNextSinglePage(position);
		} else {
			Page pageRight, pageLeft;
			// When flinging right from position 3, pages 7 and 8 are preloaded; otherwise pages 3
			// and 4, the previous spread.
			if(gallery.isRightFling()){
				pageRight = issueIndex.getPageOnCurrentIssue((position*2)+2);
				pageLeft = issueIndex.getPageOnCurrentIssue((position*2)+1);
				
				preloadPageOnThread(pageLeft);
				preloadPageOnThread(pageRight);
			} else {
				pageRight = issueIndex.getPageOnCurrentIssue((position*2)-2);
				pageLeft = issueIndex.getPageOnCurrentIssue((position*2)-3);
				
				preloadPageOnThread(pageRight);
				preloadPageOnThread(pageLeft);
			}
		}
	}
	
	/**
	 * In portrait, position is a page index, so the page just after it or just before it is
	 * preloaded, depending on the fling direction.
	 */
	private void preloadNextSinglePage(int position) {
		Page page;
		if(gallery.isRightFling()){
			page = issueIndex.getPageOnCurrentIssue(position+1);
		} else {
			page = issueIndex.getPageOnCurrentIssue(position-1);
		}
		preloadPageOnThread(page);
	}
	
	/**
	 * Null pages are skipped, which covers neighbours past either end of the issue; the checkpoint
	 * is read now, on the calling thread.
	 */
	private void preloadPageOnThread(Page page){
		if(page!=null){
			LoadPageRunnable loadPage = new LoadPageRunnable();
			loadPage.setPage(page);
			loadPage.setCheckPoint(page.getPageCheckPoint());
			Thread loadPageThread = new Thread(loadPage);
			loadPageThread.setPriority(Thread.NORM_PRIORITY + 2);
			loadPageThread.start();
		}
	}

	/**
	 * The landscape count is pages/2 + 1: 7 or 8 pages give 4 or 5 positions, with position 0 as
	 * the single first page.
	 */
	@Override
	public int getCount() {
		if (issueIndex != null) {
			int orientation = issueIndex.getClientActivity().getResources().getConfiguration().orientation;
			if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				return issueIndex.getPageNumbersOfCurrentIssue();
			} else {
				return (issueIndex.getPageNumbersOfCurrentIssue() / 2) + 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns the container cached under the key position, or null when there is no cache or its
	 * size is not greater than position.
	 */
	@Override
	public Object getItem(int position) {
		if (views != null && views.size() > 0 && views.size() > position) {
			return views.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
