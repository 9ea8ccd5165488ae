/*
 * Reacts to gestures and page changes in the document gallery. A single tap looks up an annotation
 * under the touch point and, if one is found, opens an article details screen through the
 * application handler. Long press and double tap only return fixed codes. galleryPosition hands
 * each page change to a low-priority thread. That thread runs page statistics, a delayed tracking
 * call through traceifnecessary and interstitial-ad handling. traceifnecessary keeps one pending
 * Runnable on the application handler and replaces it on every call, so a page is reported only if
 * no newer page arrives within 1100 ms.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.Annotation;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.IDocumentGalleryGesture;
import com.lanretro.rcs.viewer.R;

/**
 *Implamentation for the Gallery User Gesture manager {@link IDocumentGalleryGesture}
 *
 */
public class RCSGalleryGestureManage implements IDocumentGalleryGesture{

	/**
	 * Selects which tracking call the delayed Runnable makes: 1 for a single page, 2 for a
	 * two-page spread.
	 */
	private final int PAGINASINGOLA=1;
	private final int PAGINADOPPIA=2;
	
	/**
	 * Pending Runnable last posted by traceifnecessary; it is read and replaced only under this
	 * object's lock.
	 */
	private killOmnitour mykillOmnitour = null;
	
	public RCSGalleryGestureManage() {

	}

	/**
	 * Method for the long press gesture
	 * 
	 * @param event
	 *            : the motion event
	 */
	public int galleryOnLongPress(MotionEvent event) {

		// Returns 0 without handling the press.
		return 0;

	}

	/**
	 * Method for the double tap gallery gesture
	 * 
	 * @param event
	 *            : the motion event
	 */
	public int galleryOnDoubleTap(MotionEvent event) {

		// Returns 1 without handling the tap.
		return 1;

	}

	/**
	 * True only for a non-blank string whose trimmed form parses as an int. For example, " 12 "
	 * gives true, while "12a", null and a value past the int range give false because parseInt
	 * throws.
	 */
	private boolean isJumpPage(String aPag) {
		
		boolean jumpResult=false;

		try {

			if ((aPag != null) && (aPag.trim().length() > 0)) {

				Integer.parseInt(aPag.trim());

				jumpResult=true;

			}

		} catch (Throwable tr) {

		}

		return jumpResult;

	}
	
	/**
	 * Method for the single tap gallery gesture
	 * 
	 * @param event
	 *            : the motion event
	 */
	public int galleryOnSingleTap(MotionEvent event) {

		int toret=1;

		// annotation of the article under the tap, if any
		Annotation articleAnnotation = DocumentControllerMain.getDocumentGallery()
				.checkAnnotation(event, 0, true);

		// Returns 0 when an article was opened for the tapped annotation and 1 when nothing was
		// under the tap.
		if (articleAnnotation != null) {

			RCSApplication.getInstance().setCurrentAnnotation(articleAnnotation);

			displayArticle(articleAnnotation);

			toret=0;

		}

		return toret;

	}

	public void galleryDisable() {

		// Casts the static activity back to RCSMainActivity to open its billing popup.
		final RCSMainActivity mainActivity =(RCSMainActivity) RCSMainActivity.getActivity();

		mainActivity.displayBillingPopup();

	}


	/**
	 * Builds the details intent and stores the annotation as current. If either step throws, it
	 * logs and returns without starting anything; the start itself is posted to the application
	 * handler.
	 */
	public static void displayArticle(Annotation annotation){

		try{

			final Intent itemintent = new Intent();

			try{

				itemintent.setClass(RCSMainActivity.getActivity(), RCSArticleDetailsActivity.class);

				RCSApplication.getInstance().setCurrentAnnotation(annotation);

			}catch (Throwable tr){

				LogHandler.log("RCSGalleryGestureManage.displayArticle", 16, tr);

				return;
			}

			RCSApplication.getApplicationHandler().post(new Runnable() {

				public void run() {

					RCSMainActivity.getActivity().startActivity(itemintent);
					// Slides the new screen in with the translate_up animation and no exit
					// animation.
					RCSMainActivity.getActivity().overridePendingTransition(R.anim.translate_up, 0);

				}

			});

		}catch (Throwable tr){
			
			LogHandler.log("RCSGalleryGestureManage.displayArticle", 16, tr);
		}
	}

	/**
	 * Carries both positions into the background thread. It runs page statistics, delayed tracking
	 * and interstitial handling in that order.
	 */
	class PositionRunnable implements Runnable{
		
		private int newPosition;
		private int oldPosition;
		
		public void setNewPosition(int newPosition){
			
			this.newPosition=newPosition;
		}
		
		public void setOldPosition(int oldPosition){
			
			this.oldPosition=oldPosition;
		}

		public void run() {

			manageNielsen(newPosition);
			manageOmnitour(newPosition);
			manageInterstitial(newPosition, oldPosition);
		
		}
		
	}
	
	/**
	 * Performing actions on Gallery position changed
	 * 
	 * @param position
	 */
	public void galleryPosition(int position, int oldPosition) {

		// Each position change starts a new minimum-priority thread, so tracking and ad work stay
		// off the caller's thread.
		final PositionRunnable interstitialRunnable= new PositionRunnable();
		interstitialRunnable.setNewPosition(position);
		interstitialRunnable.setOldPosition(oldPosition);
		final Thread interstitialThread = new Thread(interstitialRunnable);
		interstitialThread.setPriority(Thread.MIN_PRIORITY);
		interstitialThread.start();

	}

	
	private void manageInterstitial(int position, int oldPosition){
		
		// When ads are enabled, it shows an ad for this transition if none is visible. If one is
		// visible, it closes it by direction: 3 to 4 or 4 to 4 counts as forward, 4 to 3 as
		// backward.
		if(isADVEnalble()){
			
			final RCSInterstitialController interstitialController = RCSMainActivity.getActivity().getInterstitialController();
			
			if(interstitialController!=null){
				
				if(!interstitialController.isAdvVisible()){
					
					interstitialController.showAdv(DocumentControllerMain.getDocumentGallery(), oldPosition, position);
					
				}else{
					
					final boolean	nextPageAdv= position>=oldPosition;
					interstitialController.closeADVByDirection(nextPageAdv);
					
				}
				
			}
			
		}
		
	}

	/**
	 * Checking advertisement enablement
	 * 
	 * @return the enablenent status
	 */
	private boolean isADVEnalble(){

		boolean advEnable=false;

		// Enabled only if the adv string resource equals "true" or "yes", ignoring case; any other
		// value or a lookup failure yields false.
		try{

			final String advEnableStr = RCSMainActivity.getActivity().getString(R.string.adv);
			
			if(advEnableStr.equalsIgnoreCase("true") || advEnableStr.equalsIgnoreCase("yes")){
					
				advEnable=true;
					
			}

		}catch (Throwable tr){

			LogHandler.log("RCSGalleryGestureManage.isADVEnalble", 16, tr);

		}

		return advEnable;

	}

	/**
	 * manage Nielsen tracking page.
	 * 
	 * @param position
	 *            : the actual document page position
	 */
	private void manageNielsen(int position) {

		// Maps a gallery position to printed pages. In portrait, position p is page p+1. In
		// landscape, position 0 is page 1 and spread p holds pages 2p and 2p+1. With 10 pages,
		// position 3 reports pages 6 and 7, position 5 reports page 10 alone, and position 6
		// reports nothing.
		if (RCSMainActivity.getActivity().getRCSController().getCurrentIssue() != null) {

			String issueName = RCSMainActivity.getActivity().getRCSController()
					.getCurrentIssue().getIssueName();

			if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct() != null) {

				String productName = RCSMainActivity.getActivity().getRCSController()
						.getCurrentProduct().getName();

				if (RCSMainActivity.getActivity().getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					RCSNielsen.pageStats(position + 1, issueName, productName);

				} else {

					if (position == 0) {

						RCSNielsen.pageStats(position + 1, issueName,
								productName);

					} else {

						int numberOgPages = RCSMainActivity.getActivity()
								.getRCSController().getCurrentIssue()
								.getNumberOfPage();

						if ((position * 2 > 0)
								&& ((position * 2) < numberOgPages)) {

							RCSNielsen.pageStats(position * 2, issueName,
									productName);

							RCSNielsen.pageStats((position * 2) + 1, issueName,
									productName);

						} else if ((position * 2) == numberOgPages) {

							RCSNielsen.pageStats(position * 2, issueName,
									productName);

						}

					}

				}

			}

		}

	}

	/**
	 * Public entry for the first display. Unlike the page-change path, it does not require the
	 * document gallery to be enabled.
	 */
	public void manageOmnitourFirstInstall(int position){

		manageOmnitourFirst(position);

	}



	private void manageOmnitourFirst(int position) {

		// Uses the same mapping as the statistics routine, but reports a middle spread once as a
		// double page starting at 2p and the last lone page as a single page.
		if (RCSMainActivity.getActivity().getRCSController()!= null && RCSMainActivity.getActivity().getRCSController().getCurrentIssue() != null) {

			String issueName = RCSMainActivity.getActivity().getRCSController()
					.getCurrentIssue().getIssueName();

			if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct() != null) {

				String titleName = RCSMainActivity.getActivity().getRCSController()
						.getCurrentProduct().getTitle();

				int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {

					traceifnecessary(position + 1, issueName, titleName,PAGINASINGOLA);

				} else {

					if (position == 0) {

						traceifnecessary(position + 1, issueName, titleName,PAGINASINGOLA);

					} else {

						int numberOgPages = RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getNumberOfPage();

						if ((position * 2 > 0) && ((position * 2) < numberOgPages)) {

							traceifnecessary((position * 2), issueName, titleName,PAGINADOPPIA);

						} else if ((position * 2) == numberOgPages) {

							traceifnecessary((position * 2), issueName, titleName,PAGINASINGOLA);

						}

					}

				}

			}

		}

	}

	/**
	 * manage Omnitour tracking page.
	 * 
	 * @param position
	 *            : the actual document page position
	 */
	private void manageOmnitour(int position) {

		if (RCSMainActivity.getActivity().getRCSController()!= null){

			// The page-change path reports only while the document gallery is enabled.
			if(RCSMainActivity.getActivity().getRCSController().isDocumentGalleryEnabled()){

				if (RCSMainActivity.getActivity().getRCSController().getCurrentIssue() != null) {

					String issueName = RCSMainActivity.getActivity().getRCSController()
							.getCurrentIssue().getIssueName();

					if (RCSMainActivity.getActivity().getRCSController().getCurrentProduct() != null) {

						String titleName = RCSMainActivity.getActivity().getRCSController()
								.getCurrentProduct().getTitle();

						int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;

						if (orientation == Configuration.ORIENTATION_PORTRAIT) {

							traceifnecessary(position + 1, issueName, titleName,PAGINASINGOLA);

						} else {

							if (position == 0) {

								traceifnecessary(position + 1, issueName, titleName,PAGINASINGOLA);

							} else {

								int numberOgPages = RCSMainActivity.getActivity().getRCSController().getCurrentIssue().getNumberOfPage();

								if ((position * 2 > 0) && ((position * 2) < numberOgPages)) {

									traceifnecessary((position * 2), issueName, titleName,PAGINADOPPIA);

								} else if ((position * 2) == numberOgPages) {

									traceifnecessary((position * 2), issueName, titleName,PAGINASINGOLA);

								}

							}

						}

					}

				}

			}
		}

	}

	
	/**
	 * Cancels any pending report and posts a new one 1100 ms later, so rapid flips report only the
	 * final page. For example, flipping to pages 4, 5 and 6 within a second reports only page 6,
	 * 1.1 s after the last flip.
	 */
	private synchronized void traceifnecessary(int position,String issueName,String titleName,int iType) {

		if(this.mykillOmnitour==null)
		{
			this.mykillOmnitour= new killOmnitour();
			this.mykillOmnitour.setPosition(position);
			this.mykillOmnitour.setIssue(issueName);
			this.mykillOmnitour.setTitle(titleName);
			this.mykillOmnitour.setType(iType);
		}
		else
		{
			// Removing the old Runnable before replacing the reference is what drops the stale
			// report.
			RCSApplication.getApplicationHandler().removeCallbacks(
				this.mykillOmnitour);
		
		
			this.mykillOmnitour= new killOmnitour();
			this.mykillOmnitour.setPosition(position);
			this.mykillOmnitour.setIssue(issueName);
			this.mykillOmnitour.setTitle(titleName);
			this.mykillOmnitour.setType(iType);
			
		}

		RCSApplication.getApplicationHandler().postDelayed(
				this.mykillOmnitour, 1100);

	}
	
	/*
	 * Classe killOmnitour
	 * 
	 * Utilizzo: chiamo 1.setPosition - 2.setIssue - 3.setTitle - 4.setType e dopo posso chiamare PaginaSingola o PaginaDoppia
	 * 
	 */
	
	class killOmnitour implements Runnable{

		/**
		 * Values are filled by traceifnecessary through the setters before the Runnable is posted.
		 */
		private int position=0;
		private String issue;
		private String title;
		private int type;
		
		public void setPosition(int newPosition){
			
			this.position=newPosition;
		}
		
		public void setIssue(String newIssue){
			
			this.issue=newIssue;
		}
		
		public void setTitle(String newTitle){
			
			this.title=newTitle;
		}

		public void setType(int newType){
			
			this.type=newType;
		}
		
		
		/**
		 * Makes the single-page call for type 1 and the double-page call for type 2; any other
		 * type reports nothing.
		 */
		public void run() {

			if(type==PAGINASINGOLA)
				RCSOmnitour.PaginaSingola(this.position, this.issue, this.title);
			else if(type==PAGINADOPPIA)
				RCSOmnitour.PaginaDoppia(this.position, this.issue, this.title);
				
		}
		
	}

	
	/**
	 * Si occupa di attivare il tracking di un evento scaturito da un click su un annotazione
	 * 
	 */
	public void onClickEnlive(Annotation annotation)
	{

		//se e' una annotazione di tipo video metto un tag per la contabilizzazione da Enlive
		if(annotation!=null)
		{
			
			// Only video and imagegallery annotations, compared ignoring case, switch the
			// application status to RCS_ENLIVE.
			if(annotation.type().compareToIgnoreCase("video")==0 ||
					annotation.type().compareToIgnoreCase("imagegallery")==0)
			{
				RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_ENLIVE);
			}
			
		}

	}
	
}
