package com.lanretro.rcs.pdfviewer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.IIssueDelegate;
import com.lanretro.document.Issue;
import com.lanretro.document.Page;
import com.lanretro.document.RCSArrangementGroup;
import com.lanretro.document.RCSArrangementProduct;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Classe utilizzata per gestire il Sistema di Sfoglia 
 * 
 *
 */
public class RCSSfoglia implements IIssueDelegate, RemoteCallListener{
	
	
	private static RCSSfoglia instance;
	
	private RelativeLayout sfogliaView;
	
	private Vector<Edition> availableEdition;
	private Vector<Edition> availableLocalEdition;
	private Vector<Edition> availableMagazine;
	private HashMap<String, TreeMap<Integer, Edition>> localEditionsGroups;
	
	private Issue currentIssue;
	// Weak reference 
	private WeakReference<RCSProduct> currentProduct;
	
	private Bitmap imagePreview;
	
	private boolean isThumbGalleryOpen = true;
	
	
	private final static String BACK_BUTTON_TITLE = "<Indietro";
	private final static String BACK_BUTTON_NAME = "Indietro";
	private final static String BACK_BUTTON_TO_LOCAL_NAME = "Locale";
	private final static String EDIZIONI_LOCALI = "Edizioni Locali";
	
	
	/*
	 * Cotruttore della classe 
	 */
	public RCSSfoglia() {
		super();
		// The last instance constructed becomes the shared one. getInstance returns null before
		// any construction.
		instance = this;
	}// fine del costruttore 
	
	
	/**
	 * Metodo utilizzato per prendere l'istanza dell'oggetto RCSSfoglia 
	 * 
	 * @return l'istanza della classe RCSSfoglia
	 */
	public static RCSSfoglia getInstance() {
		return instance;
	}// fine del metodo getInstance	
	
	
	/**
	 * Metodo utilizzato per impostare l'uscita corrente
	 * 
	 * @param currentIssue l'uscita corrente
	 */
	public void setCurrentIssue(Issue currentIssue) {
		this.currentIssue = currentIssue;
	}// fine del metodo setCurrentIssue
	
	
	/**
	 * Metodo utilizzato per prendere l'uscita corrente
	 * 
	 * @return l'uscita corrente
	 */
	public Issue getCurrentIssue() {
		return this.currentIssue;
	}// fine del metodo getCurrentIssue
	
	
	/**
	 * Metodo utilizzato per aprire la view della sfoglia elettronica 
	 * 
	 */
	public void openSfogliaView() {
		
		sfogliaView = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryView);
		sfogliaView.bringToFront();
		sfogliaView.setVisibility(View.VISIBLE);
	
		// Chiudo il content
		closeContetForSmartPhone(0);
		
		// Loads the issue again as a separate Issue, without pages and with this class as
		// delegate. The result arrives in didFinishLoadIssue or didFailLoadIssue.
		DocumentControllerMain documentControllerMain = RCSMainActivity.getActivity().getRCSController();
		
		// Recupero l'uscita corrente
		Issue issue = new Issue(documentControllerMain.getCurrentIssue().getIssueName(), null, DocumentControllerMain.getDocumentGallery().getIndex());
		issue.setLoadPages(false);
		setCurrentIssue(issue);
		issue.loadIssue(documentControllerMain.getCurrentProduct(), getInstance());	
	
		// Set nel titolo e la data
		updateSflogliaViewContents(issue);
		
		// Current Product
		currentProduct = new WeakReference<RCSProduct>(documentControllerMain.getCurrentIssue().getProduct());
		
		// Set only once: a date issue chosen earlier is kept across openings.
		if (RCSApplication.getDateIssue() == null)
			RCSApplication.setDateIssue(documentControllerMain.getCurrentIssue());
		
		setStartContent();
		
		manageOmitour();
		
	}// fine del metodo openSfogliaView
	
	
	/**
	 * Metodo utilizzato per gestire il tracciamento omnitour 
	 */
	private void manageOmitour(){		
		// Tracks each opening of the sfoglia.
		RCSOmnitour.Sfoglia();		
	}// fine del metodo manageOmitour
	
	
	/**
	 * Metodo utilizzato per chiudere il content per la versione smartphone
	 * @param time la durata in millisecondi dell'animazione
	 */
	private void closeContetForSmartPhone(int time) {
		if (RCSMainActivity.isSmartPhone()) {
			
			// On smartphone this flag tracks whether the edition list is pushed down. It is not
			// the thumb gallery state.
			isThumbGalleryOpen = true;
			
			RelativeLayout sfogliaEditionListContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListContainer);
			
			// Moves the edition list container down, leaving the bottom 77 pixels of the usable
			// screen uncovered. For example, a display of 1920 with an action bar of 144 gives y =
			// 1920 - 77 - 144 = 1699. A time of 0 makes the move immediate.
			int offset = Utilities.getDisplayHeight(RCSMainActivity.getActivity()) - 77;
			
			ActionBar actionBar = RCSMainActivity.getActivity().getActionBar();
			if (actionBar != null) {
				offset = offset - actionBar.getHeight();
			}
			
			runSmartphoneAnimation(sfogliaEditionListContainer, offset, time);
		}
	}// fine del metodo closeContetForSmartPhone
	
	
	/**
	 * Metodo utilizzato per impostare il valore iniziale del contenuto 
	 */
	private void setStartContent() {
		// Editions are worked out off the UI thread. setEditionList is then posted back to it and
		// checks that the view is still open.
		Thread editionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				displayCurrentEdition();
			}
		});
		editionThread.setPriority(Thread.MAX_PRIORITY);
		editionThread.start();
	}// fine del metodo setStartContent

	
	/**
	 * Metodo utilizzato per aggiornare i contets delle viste della sfoglia elettronica 
	 * 
	 * @param currentIssue la corrente uscita
	 */
	public void updateSflogliaViewContents (Issue currentIssue) {
		
		// Set nel titolo del prodotto
		setSfogliaIssueTitle(currentIssue);
		
		// Set nel testo della data del prodotto
		setSfogliaIssueDate(currentIssue);
		
	}// fine del metodo updateSflogliaViewContents
	

	/**
	 * Metodo utilizzato per settare il titolo.
	 * Il titolo viene inserito solo nella versione smartphone
	 */
	private void setSfogliaContentBarTitle() {
		
		TextView sfogliaEditionContentBarTitle = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionContentBarTitle);
		sfogliaEditionContentBarTitle.setText("Contenuti");
		sfogliaEditionContentBarTitle.setTypeface(RCSApplicationFont.getBreraTextBold());
		sfogliaEditionContentBarTitle.setVisibility(View.VISIBLE);	
		
	}// fine del metodo setSfogliaContentBarTitle
	
	
	/**
	 * Metodo utilizzato per gestire il cambiamente della condigurazione 
	 * per la sfoglia elettronica.
	 * 
	 * @param newConfig la nuova configurazione
	 */
	public void manageSfogliaConfigurationChange(Configuration newConfig) {
		
		// Se la vista è aperta va agiornata la posizione di tutti gli oggetti
		if (sfogliaView != null) {
			
			// Gallery
			RelativeLayout tumbsGalleryView = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryView);
			
			if (tumbsGalleryView.getVisibility() == View.VISIBLE) {
			
				final int orientation = newConfig.orientation;
				
				if (!RCSMainActivity.isSmartPhone()) {
					
					// Tablet only. The layout is reset 200 ms later, and the orientation is read
					// again from the resources at that time instead of from newConfig.
					RCSApplication.getApplicationHandler().postDelayed(
							new Runnable() {	
								@Override
								public void run() {
									resetObjctPosition(RCSMainActivity.getActivity().getResources().getConfiguration().orientation);
								}
							}, 200);
					
					setSfogliaHideButton(orientation);
				}
			}			
		}// Fine del ciclo di controllo dell'esito della vista della Sfoglia
		
	}// fine del metodo manageSfogliaConfigurationChange
	
	
	/**
	 * Metodo utilizzato per resettare la posizione degli oggetti
	 * 
	 * @param orientation l'orientamento
	 */
	private void resetObjctPosition(int orientation) {
		RelativeLayout.LayoutParams sfogliaEditionListContainerParams;
		
		// A collapsed thumb gallery is reopened at once with a 0 ms animation before the layout is
		// rebuilt.
		if (!isThumbGalleryOpen)
			runOpenThumbAnimation(0);
		
		// Only portrait rebuilds the container layout. In landscape the current params are left as
		// they are.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			// Lista edizioni
			RelativeLayout sfogliaEditionListContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListContainer);
			
			if (RCSMainActivity.isSmartPhone()) {
				sfogliaEditionListContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				// On tablet the edition list has a fixed width of 250 pixels and sits above the
				// thumb container.
				sfogliaEditionListContainerParams = new RelativeLayout.LayoutParams(250, RelativeLayout.LayoutParams.MATCH_PARENT);
				sfogliaEditionListContainerParams.addRule(RelativeLayout.ABOVE, R.id.sfogliaTumbsGalleryContainerAll);
				sfogliaEditionListContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			
			sfogliaEditionListContainer.setLayoutParams(sfogliaEditionListContainerParams);
			
			// Preview
			RelativeLayout sfogliaPreviewContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewContainer);
			// Solo se la vista è presente
			if (sfogliaPreviewContainer != null) {
			
				RelativeLayout.LayoutParams sfogliaPreviewContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				sfogliaPreviewContainerParams.addRule(RelativeLayout.ABOVE, R.id.sfogliaTumbsGalleryContainerAll);
				sfogliaPreviewContainerParams.addRule(RelativeLayout.RIGHT_OF, R.id.sfogliaEditionListContainer);
				sfogliaPreviewContainer.setLayoutParams(sfogliaPreviewContainerParams);
			
			}// fine del contllo sulla vista 
		}// Fine del controllo sull'orientamento
	}// fine del metodo resetObjctPosition

	
	/**
	 * Metodo utilizzato per cliccare sulla thumb di una pagina nella sfoglia elettronica 
	 * 
	 * @param view la vista
	 */
	public void clickOnThumb(View view) {
		
		// The thumb view's tag must be an Integer page position.
		Integer pagePosition = (Integer)view.getTag();
		closeSfogliaInPosition(pagePosition);
		
	}// fine del metodo clickOnThumb
	
	
	/**
	 * Metodo utilizzato per settare la edizione corrente 
	 * 
	 * @param product il prodotto
	 * @param editions l'elenco delle edizioni
	 */
	private void setCurrentEdition(RCSProduct product, Vector<Edition> editions) {
		if (product.getType().compareTo(RCSProduct.LOCAL) == 0) {
			// Per l'edizioni locali la edizioni da selezionare è quela di edizioni locali 
			// oppure quella compresa nelle edizioni locali
			for (int i = 0; i < editions.size(); i++) {
				// For a local product, the Edizioni Locali entry and any entry named like the
				// current issue's product are both flagged current.
				if (editions.elementAt(i).getProduct().getName().compareToIgnoreCase(EDIZIONI_LOCALI) == 0 || editions.elementAt(i).getProduct().getName().compareToIgnoreCase(getCurrentIssue().getProduct().getName()) == 0) {
					editions.elementAt(i).setCurrentEdition(true);
				}
			}
		} else {
			for (int i = 0; i < editions.size(); i++) {
				if (product.getName().compareToIgnoreCase(editions.elementAt(i).getProduct().getName()) == 0) {
					editions.elementAt(i).setCurrentEdition(true);
				}
			}
		}

	}// Fine del metodo setCurrentEdition
	
	
	/**
	 * Metodo utilizzato per settare il contenuto della lista con le edizioni
	 * 
	 */
	private void setEditionList() {

		// The user may have closed the sfoglia while the editions were being worked out. In that
		// case nothing is shown.
		if (sfogliaView != null && sfogliaView.getVisibility() == View.VISIBLE) {
			
			// Recupero l'issue che deve essere caricata
			Issue issue = RCSApplication.getDateIssue();
			setEditionListView(issue);
			
			if (RCSMainActivity.isSmartPhone()) {
				setSmartphoneContentHideButton();
			} else {
				int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;
				setSfogliaHideButton(orientation);
			}
		}// Fine del controllo sulla view della sfoglia
	}// Fine del metodo setEditionList
	
	
	/**
	 * Metodo utilizzato per impostare oli comportamenti del container delle liste
	 * 
	 * @param listViewID la thumb list view id 
	 * @return la lista
	 */
	private ListView setListContainerProperties(int listViewID) {
		
		ListView listView = (ListView)RCSMainActivity.getActivity().findViewById(listViewID);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return listView;
		
	}// fine del metodo setListContainerProperties
	
	
	/**
	 * Metodo utilizzato per impostare il listener per la lista delle edizioni
	 * 
	 * @param issue il prodotto
	 */
	private void setEditionListView(Issue issue) {
		// ListView
		ListView listView = setListContainerProperties(R.id.sfogliaEditionList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Edition edition = (Edition)view.getTag();
				setOnListItemClickBehaviour(parent, position, edition);
			}// Fine del metodo onItemClick
		});// Fine del listener OnItemClickListener()
		
		setListAdapter(availableEdition);
		
		// Ko bisogno di gestire il progress dell'edizione
		ProgressBar progressBar = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListProgress);
		// The list is ready, so the edition loading progress bar is hidden.
		progressBar.setVisibility(View.GONE);
		
	}// Fine del metodo setEditionListView
	
	
	/**
	 * Metodo utilizzato per settare l'adapter della liste 
	 * 
	 * @param editionList l'elenvo delle edizioni
	 */
	private void setListAdapter(Vector<Edition> editionList) {
		
		ListView listView = (ListView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionList);
		
		EditionListAdapter editionListAdapter = null;
		// A null or empty list sets a null adapter, leaving the list visible but empty.
		if (editionList != null && editionList.size() > 0) {
			editionListAdapter = new EditionListAdapter(RCSMainActivity.getActivity(), R.layout.list_item, editionList,1, false, R.id.sfogliaEditionList,0);
		}
		
		listView.setAdapter(editionListAdapter);
		listView.setVisibility(ListView.VISIBLE);
		
	}// fine del metodo setListAdapter
	
	
	/**
	 * Metodo utilizzato per chiudere il sistema di sfoglia elettronica 
	 * in una posizione
	 * 
	 * @param pagePosition la posizione della pagina
	 */
	private void closeSfogliaInPosition(int pagePosition) {
		
		// The view is closed first, so sfogliaView is null before the issue switch. Late loader
		// callbacks then see the sfogliaView null check (1783) and skip their UI updates.
		closeSfoglia();
		
		if ((pagePosition != 0) && !DocumentControllerMain.getDocumentGallery().isGalleryEnable() && getCurrentIssue().getProduct().getNoPubbl() != 2) {
			RCSMainActivity.getActivity().displayBillingPopup();	
		} else {
			// Se il prodotto corrente (RCSController) è uguale al prodotto
			// della sfoglia allora avviso la gallerya di tornare alla posizone in cui il documento 
			// è stato chiuso
			if ((currentProduct.get() == getCurrentIssue().getProduct()) && getCurrentIssue().getProduct().getNoPubbl() != 2) {
				// Se la pagina è la prima cliccata devo rimanere alla pagina 0
				if (pagePosition == 0)
					DocumentControllerMain.getDocumentGallery().jumpToPage(pagePosition, true);
				else
					DocumentControllerMain.getDocumentGallery().jumpToPage(pagePosition, false);
			} else {
				int newLocation = pagePosition;
				
				// Se non è una nuova uscita allora devo andare alla pagina 0
				if (!(DocumentControllerMain.getDocumentGallery().isStrictGalleryEnable()) && getCurrentIssue().getProduct().getNoPubbl() != 2) {
					// Se l'utente clicca su una thumb diversa dalla prima deve andare alla pagina 0 en non rimanere sulla thumb 
					newLocation = 0;
				}
					
				DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();				
				documentController.loadIssue(getCurrentIssue().getIssueName(), getCurrentIssue().getProduct(), null);
				
				// Riporto il sistema al valore originale
				RCSDocumentLoadingRate documentLoadingRate = (RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate();
				documentLoadingRate.restartLoadingRate();
				
				// Passo nella nuova derezione quella della pagina da cui è partito
				// il click sulla thumb dl olata elettronica
				DocumentControllerMain.getDocumentGallery().setGalleryStartPoint(newLocation);
			}	
		}
		
		// Runs on every exit path, whether billing, jump or new issue.
		RCSMainActivity.getActivity().createActionBar(false);
		
	}// fine del metodo closeSfogliaInPosition
	
		
	/**
	 * Metodo utilizzato per visualizzare l'anteprima dell'edizione della sfoglia elettronica 
	 * 
	 * @param parent l'oggetto padre
	 * @param position la posizone
	 * @param edition l'edizione
	 */
	private void displayEditionSfogliaPreview(AdapterView<?> parent, int position, Edition edition) {
		
		cleanFirstPagePreview();
		cleanTextViewDescriptions();
		cleanThumbs();
		
		EditionListAdapter adapter = (EditionListAdapter)parent.getAdapter();
		adapter.setItemAndResetView(position);
		
		if (!RCSMainActivity.isSmartPhone()) {
			// On tablet the portrait layout is applied whatever the orientation.
			resetObjctPosition(Configuration.ORIENTATION_PORTRAIT);
		}
		
		DocumentGallery documentGallery = DocumentControllerMain.getDocumentGallery();
		Issue issue = new Issue(edition.getIssueName(), null, documentGallery.getIndex());
		issue.setLoadPages(false);
		
		// Reset Issue
		if (getInstance().getCurrentIssue() != null) {
			getInstance().getCurrentIssue().resetIssue();
		}
		// Nuova edizione corrente
		getInstance().setCurrentIssue(issue);
		issue.loadIssue(edition.getProduct(), getInstance());
		
		updateSflogliaViewContents(issue);		
	}// Fine del metodo displayEditionSfogliaPreview
	
	
	/**
	 * Metodo utilizzato per resettare l'oggetto thumb gallery 
	 */
	private void cleanThumbs() {
		
		if (RCSMainActivity.isSmartPhone()) {
			
			ThumbList thumbList = (ThumbList)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsListGallery);
			thumbList.setVisibility(ThumbList.INVISIBLE);
					
			ThumbListAdapter thumbAdapter = (ThumbListAdapter)thumbList.getAdapter();
			if (thumbAdapter != null) {
				thumbAdapter.resetAdapter();
			}
			
			thumbList.setAdapter(null);
			
		} else {
			
			ThumbGallery thumbGallery = (ThumbGallery)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGallery);
			thumbGallery.setVisibility(ThumbGallery.INVISIBLE);
			ThumbGalleryAdapter thumbGalleryAdapter = (ThumbGalleryAdapter)thumbGallery.getAdapter();
			if (thumbGalleryAdapter != null) {
				thumbGalleryAdapter.resetAdapter();
			}
			
		}
		
		ProgressBar sfogliaTumbsGalleryProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryProgress);
		if (sfogliaTumbsGalleryProgress != null) {
			sfogliaTumbsGalleryProgress.setVisibility(ProgressBar.VISIBLE);
		}
		
	}// fine del metodo cleanThumbs
	
	
	/**
	 * Metodo utilizzato per resettare l'anteprima della prima pagina
	 */
	private void cleanFirstPagePreview() {
		resetImagePreview();
		
		ProgressBar sfogliaPreviewProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewProgress);
		if (sfogliaPreviewProgress != null)
			sfogliaPreviewProgress.setVisibility(ProgressBar.VISIBLE);
		
	}// fine del metodo cleanFirstPagePreview
	
	
	/**
	 * Metodo utilizzato per resettare i valori delle text view presenti 
	 * nella sfoglia elettronica
	 */
	private void cleanTextViewDescriptions() {
		
		// Title
		TextView editionTitle = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarEditionTitle);
		if (editionTitle != null)
			editionTitle.setText("");
		
		// Date
		TextView editionDate = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarDate);
		if (editionDate != null)
			editionDate.setText("");
		
		// Date In Days
		TextView editionDay = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarDay);
		if (editionDay != null)
			editionDay.setText("");
		
	}// fine del metodo cleanTextViewDescriptions
	
	
	/**
	 * Metodo utilizzato per chiudere la sfoglia elettronica
	 */
	public boolean closeSfoglia() {
		
		// Returns true only when an open view was actually closed. Setting sfogliaView to null is
		// what marks the sfoglia closed for every other method.
		boolean closed = false;
		
		if (sfogliaView != null && sfogliaView.getVisibility() == View.VISIBLE) {
			
			// Rendo la vista invisibile
			sfogliaView.setVisibility(View.GONE);
			sfogliaView = null;
			
			resetLinstInfo();
			
			ProgressBar sfogliaEditionListProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListProgress);
			if (sfogliaEditionListProgress != null) {
				sfogliaEditionListProgress.setVisibility(ProgressBar.VISIBLE);
			}
			
			ImageButton sfogliaPreviewButton = (ImageButton)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewButton);
			if (sfogliaPreviewButton != null)
				sfogliaPreviewButton.setVisibility(ImageButton.INVISIBLE);
			
			cleanThumbs();
			
			if (getCurrentIssue() != null) {
				getCurrentIssue().resetIssue();
			}
			
			cleanFirstPagePreview();
			cleanTextViewDescriptions();
			
			// Hints a collection after the bitmaps, adapters and issue pages have been released.
			System.gc();
			Thread.yield();
			
			closed = true;
		}
		
		return closed;
		
	}// Fine del metodo closeSfoglia
	
	
	/**
	 * Metodo utilizzato per resettare le informazioni delle liste
	 */
	private synchronized void resetLinstInfo() {
		
		resetListAdapter(R.id.sfogliaEditionList);
		
		if (availableMagazine != null) {
			availableMagazine.clear();
			availableMagazine = null;
		}
		
		if (availableLocalEdition != null) {
			// Each list is cleared and then dropped, so the next opening rebuilds them from
			// scratch.
			availableLocalEdition.clear();
			availableLocalEdition = null;
		}
		
		if (availableEdition != null) {
			availableEdition.clear();
			availableEdition = null;
		}
		
	}// fine del metodo resetLinstInfo
	
	
	/**
	 * Metodo utilizzato per resettare la lista delle edizioni
	 */
	private void resetListAdapter(int listID) {
		
		ListView sfogliaEditionList = (ListView)RCSMainActivity.getActivity().findViewById(listID);
		sfogliaEditionList.setVisibility(ListView.INVISIBLE);
		sfogliaEditionList.setAdapter(null);
		
	}// fine del metodo resetListAdapter
	
	
	/**
	 * Metodo utilizzato per resettare l'immagine
	 */
	private void resetImagePreview() {
		
		if (imagePreview != null) {
			
			// The bitmap is recycled first, then the button's drawable is detached and cleared.
			// The button is touched only when a preview bitmap existed.
			imagePreview.recycle();
			imagePreview = null;
			
			ImageButton sfogliaPreviewButton = (ImageButton)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewButton);
			if (sfogliaPreviewButton != null) {
				
				if (sfogliaPreviewButton.getDrawable() != null) {
					sfogliaPreviewButton.getDrawable().setCallback(null);
				}
				
				sfogliaPreviewButton.setImageDrawable(null);
				sfogliaPreviewButton.getResources().flushLayoutCache();
				sfogliaPreviewButton.destroyDrawingCache();
				sfogliaPreviewButton.setImageBitmap(null);
				
			}
			
		}		
		
	}// Fine del metodo resetImagePreview

	
	/**
	 * Metodo utilizzato per settare l'immagine di preview 
	 * Prende la prima pagina dell'uscita
	 */
	private void setSfogliaPreviewImage() {
		
		RelativeLayout sfogliaPreviewContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewContainer);
		// Solo se la vista è presente
		if (sfogliaPreviewContainer != null) {
			
			RelativeLayout.LayoutParams sfogliaPreviewContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			sfogliaPreviewContainerParams.addRule(RelativeLayout.ABOVE, R.id.sfogliaTumbsGalleryContainerAll);
			sfogliaPreviewContainerParams.addRule(RelativeLayout.RIGHT_OF, R.id.sfogliaEditionListContainer);
			sfogliaPreviewContainer.setLayoutParams(sfogliaPreviewContainerParams);
		
		}// fine del contllo sulla vista 
		
		// Mi connetto utilizzando le informazioni relative alla prima pagina del documento
		Page firstPage = getCurrentIssue().getPage(0);
		
		if (firstPage != null) {
			
			ConnectionProperties properties = firstPage.createPreviewPageConnectionPropertyObject(this);
			
			// A preview that needs downloading is fetched only when online, and the download ends
			// in onRemoteCallComplete. When offline, the local file is tried anyway.
			if (NetworkUtilities.needToLoad(properties)) {
				if (NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {	
					ProgressBar sfogliaPreviewProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewProgress);
					if (sfogliaPreviewProgress != null) {
						sfogliaPreviewProgress.setVisibility(ProgressBar.VISIBLE);
					}
					
					RemoteCallTask.fastManager.push(properties, ConnectionManager.FAST_MANAGER);
				} else {
					loadAndDisplayLocalPageOnThread();
				}
			} else {
				loadAndDisplayLocalPageOnThread();
			}
			
		}
	}// Fine del metodo setSfogliaPreviewImage
	
	
	/**
	 * Metodo utilizzato per caricare la pagina e visualizzarla
	 * nel layout dedicato.
	 * Il layout dedicato è quello della preview
	 */
	private void loadAndDisplayLocalPageOnThread() {
		
		// Decoding runs on its own thread. Any failure, including a missing file, is swallowed,
		// and the progress bar stays visible.
		Thread pageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					final Issue loadedIssue = getCurrentIssue();
					Page firstPage = loadedIssue.getPage(0);

					// Reset iamge
					File rootDir = RCSMainActivity.getActivity().getFilesDir();
					String fullFilePath = rootDir.getAbsolutePath() + "/" + firstPage.getPreviewpath();
					File file = new File(fullFilePath);
					
					if (file.exists()) {
						InputStream inputStream = new FileInputStream(file);
						final Bitmap bitmap = createPageImage(inputStream);
						inputStream.close();
												
						System.gc();
						Thread.yield();
						
						// Display
						RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The preview is applied only if the sfoglia is still open by the
								// time the decode finishes.
								boolean current = sfogliaView != null && sfogliaView.getVisibility() == View.VISIBLE && loadedIssue == getCurrentIssue();
								if (!current && bitmap != null)
									bitmap.recycle();
								if (current) {
									resetImagePreview();
									imagePreview = bitmap;
									
									ImageButton sfogliaPreviewButton = (ImageButton)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewButton);
									if (sfogliaPreviewButton != null) {
										sfogliaPreviewButton.setVisibility(ImageButton.VISIBLE);
										sfogliaPreviewButton.setImageBitmap(imagePreview);
										sfogliaPreviewButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												closeSfogliaInPosition(0);
											}
										});
									}
									
									ProgressBar sfogliaPreviewProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewProgress);
									if (sfogliaPreviewProgress != null) {
										sfogliaPreviewProgress.setVisibility(ProgressBar.GONE);
									}
								}
							}
						});// Fien del metodo runOnUiThread
						
						// Display
						RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (sfogliaView != null && sfogliaView.getVisibility() == View.VISIBLE) {
									ProgressBar sfogliaPreviewProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewProgress);
									if (sfogliaPreviewProgress != null) {
										sfogliaPreviewProgress.setVisibility(ProgressBar.GONE);
									}
								}
							}
						});// Fien del metodo runOnUiThread
					}	
				} catch (Throwable ex) {
				}
			}
		});
		pageThread.setPriority(Thread.MAX_PRIORITY);
		pageThread.start();
		
	}// Fine del metodo loadAndDisplayLocalPageOnThread
		
	
	/**
	 * Metodo utilizzato per creare l'immagine delle pagine
	 * 
	 * @param inputStream la risorsa stream
	 * @return l'immagina
	 */
	private Bitmap createPageImage(InputStream inputStream) {
		
		Bitmap bitmap = null;

			try {
						
				// Cerco di risparmiare memoria
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[16 * 1024];
				options.inDither = true;
				// Halves each side, which quarters the memory. For example, a 1200x1600 page
				// decodes to 600x800.
				options.inSampleSize = 2;	
								
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				
			} catch (Throwable tr) {				
				LogHandler.log("RCSMainActivity.createPageImage", 16, tr);
			}
		
		// Returns null when decoding fails.
		return bitmap;
		
	}// Fine del metodo createPageImage
	
	
	/**
	 * Metodo utilizzato per settare l'oggetto che visualizza le thumb della
	 * galleria
	 * 
	 * @param currentIssue l'uscita corrente
	 */
	private void setSfogliaThumbs(Issue currentIssue) {
		
		DocumentControllerMain documentControllerMain = RCSMainActivity.getActivity().getRCSController();
		
		int currentPosition = 0;
		
		if (currentIssue.getProduct().getName().compareToIgnoreCase(documentControllerMain.getCurrentProduct().getName()) == 0) {
			// Aggiorno l'index in memoria della gallery per la pagina corretnte
			currentPosition = DocumentControllerMain.getDocumentGallery().getSelectedItemPosition();
			// The gallery position is carried over only when the sfoglia shows the same product as
			// the controller. Pages in memory around that position are cleared first.
			DocumentControllerMain.getDocumentGallery().getIndex().clearPagesOnCurrentIssueAroundPage(currentPosition, false);
			
			int orientation = RCSMainActivity.getActivity().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape each gallery item is taken as a page pair, so the position is
				// turned into a thumb index. For example, gallery item 3 becomes thumb 5. Item 0
				// gives -1, which is clamped back to 0 below.
				currentPosition = (currentPosition * 2) - 1;
				// Non deve essere minore di zero
				if (currentPosition < 0)
					currentPosition = 0;
			}
		}
		
		if (RCSMainActivity.isSmartPhone()) {
			ThumbListAdapter thumbAdapter = new ThumbListAdapter(currentIssue.getThumbs());
			ThumbList thumbList = (ThumbList)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsListGallery);
			
			thumbList.setAdapter(thumbAdapter);
			thumbList.setVerticalFadingEdgeEnabled(true);
			thumbList.setItemsCanFocus(true);
			thumbList.setOverScrollMode(View.OVER_SCROLL_NEVER);
			
			thumbList.setVisibility(ThumbList.VISIBLE);
			// The list row is the thumb index halved with integer division. For example, thumb 5
			// gives row 2, and thumb 0 gives row 0.
			thumbList.setSelection(currentPosition / 2);
			
			// Thumbs can be clicked when getNoPubbl() is 2, and otherwise only when the strict
			// gallery is enabled.
			if (currentIssue.getProduct() != null) {
				if (currentIssue.getProduct().getNoPubbl() == 2)
					thumbList.setEnabled(true);
				else
					thumbList.setEnabled(DocumentControllerMain.getDocumentGallery().isStrictGalleryEnable());
			} else {
				thumbList.setEnabled(DocumentControllerMain.getDocumentGallery().isStrictGalleryEnable());
			}
			
		} else {
			ThumbGalleryAdapter thumbAdapter = new ThumbGalleryAdapter(currentIssue.getThumbs());
			ThumbGallery thumbGallery = (ThumbGallery)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGallery);
			
			thumbGallery.setSpacing(5);
			thumbGallery.setAdapter(thumbAdapter);
			thumbGallery.setSelection(currentPosition, false);
			thumbGallery.setVisibility(View.VISIBLE);
			
			if (currentIssue.getProduct() != null) {
				if (currentIssue.getProduct().getNoPubbl() == 2)
					thumbGallery.setGalleryEnable(true);
				else
					thumbGallery.setGalleryEnable(DocumentControllerMain.getDocumentGallery().isStrictGalleryEnable());
			} else {
				thumbGallery.setGalleryEnable(DocumentControllerMain.getDocumentGallery().isStrictGalleryEnable());
			}
			
			thumbGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					closeSfogliaInPosition(position);
				}
			});
			
			if (!isThumbGalleryOpen)
				runOpenThumbAnimation(0);
		}
				
		ProgressBar sfogliaTumbsGalleryProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryProgress);
		sfogliaTumbsGalleryProgress.setVisibility(ProgressBar.INVISIBLE);
		
	}// Fine del metodo setSfogliaThumbs
	
	
	/**
	 * Metodo utilizzato per settare il bottone per nasconde i content nella sfoglia elettronica
	 * per la versione smartphone.
	 */
	private void setSmartphoneContentHideButton() {
		
		ImageButton hideContent = (ImageButton)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionContentBar);
		hideContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The button stays disabled until runSmartphoneAnimation's onAnimationEnd enables
				// it again. This blocks a second toggle while the list is moving.
				v.setEnabled(false);
				
				RelativeLayout sfogliaEditionListContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListContainer);
				// Cerco la altezza in modo da spostare su quello il container
				
				int offset = Utilities.getDisplayHeight(RCSMainActivity.getActivity()) - (v.getHeight() + v.getTop());
				ActionBar actionBar = RCSMainActivity.getActivity().getActionBar();
				if (actionBar != null) {
					offset = offset - actionBar.getHeight();
				}
				
				// This toggles the state: a list at the top moves down to offset, and a list that
				// is down moves back to y 0.
				if (!isThumbGalleryOpen) {
					isThumbGalleryOpen = true;
					runSmartphoneAnimation(sfogliaEditionListContainer, offset, 500);

				} else {
					isThumbGalleryOpen = false;
					runSmartphoneAnimation(sfogliaEditionListContainer, 0, 500);
					
				}
			}// Fine del metodo onClick
			
		});// Fine del listener OnClickListener
		
	}// Fine del metodo setSmartphoneContentHideButton
	
	
	/**
	 * Metodo utilizzato per settare il visibility ed il listener
	 * per il tasto per chiudere ed aprir la parte delle thumb nella
	 * versione tablet
	 * 
	 * @param orientation il tipo di orientamento
	 */
	private void setSfogliaHideButton(int orientation) {
					
		Button hideThumbs = (Button)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarHide);
		ImageView hideThumbsImage = (ImageView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarHideImage);
		
		// SE L'orientamento è landscape deve essere presente il tasto hide thumb
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			hideThumbs.setVisibility(Button.VISIBLE);
			hideThumbsImage.setVisibility(ImageView.VISIBLE);
			
		} else {
			
			hideThumbs.setVisibility(Button.INVISIBLE);
			hideThumbsImage.setVisibility(ImageView.INVISIBLE);
			
		}// Fine del controllo sull'orientamento
		
		hideThumbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (isThumbGalleryOpen) {
					runCloseThumbAnimation();	
				} else {
					runOpenThumbAnimation(300);
				}
			}// Fine del metodo onClick
		});// Fine del listener OnClickListener			
		
	}// Fine del metodo setSfogliaHideButton
	
	
	/**
	 * Metodo utilizzato per lanciare la animazione di open della view 
	 * thumbGallerycontainer.
	 * Per la versione tablet il container è la vista contenente la gallery delle thumb
	 */
	private void runOpenThumbAnimation(int animationTime) {
		
		RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);
		thumbGallerycontainer.clearAnimation();
		
		isThumbGalleryOpen = true;
		
		ActionBar actionBar = RCSMainActivity.getActivity().getActionBar();
		int actionBarHeight = 0;
		if (actionBar != null) {
			actionBarHeight = actionBar.getHeight();
		}
		
		// Target y brings the container's bottom edge to the bottom of the usable screen. For
		// example, a display of 1200, an action bar of 64 and a container of 300 give y = 836.
		int newHeight = Utilities.getDisplayHeight(RCSMainActivity.getActivity()) - actionBarHeight - thumbGallerycontainer.getHeight();
		
		ObjectAnimator openAnimation = setTabletAnimation(newHeight, animationTime, false);
		openAnimation.start();
			
	}// Fine del metodo runOpenThumbAnimation
	
	
	/**
	 * Metodo utilizzato per lanciare la animazione di close della view 
	 * thumbGallerycontainer.
	 * Per la versione tablet il container è la vista contenente la gallery delle thumb
	 */
	private void runCloseThumbAnimation() {
		
		ThumbGallery thumbGallery = (ThumbGallery)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGallery);
		RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);			
		
		isThumbGalleryOpen = false;
		
		ActionBar actionBar = RCSMainActivity.getActivity().getActionBar();
		int actionBarHeight = 0;
		if (actionBar != null) {
			actionBarHeight = actionBar.getHeight();
		}
		
		// Only the part of the container above the gallery stays on screen, so the gallery slides
		// out of view. For example, with a display of 1200, an action bar of 64, a container of
		// 300 and a gallery of 240, y = 1200 - 64 - 60 = 1076.
		int newHeight = Utilities.getDisplayHeight(RCSMainActivity.getActivity()) - actionBarHeight - (thumbGallerycontainer.getHeight() - thumbGallery.getHeight());
	
		ObjectAnimator closeAnimation = setTabletAnimation(newHeight, 300, true);
		closeAnimation.start();
		
	}// Fine del metodo runCloseThumbAnimation()
	
	
	/**
	 * Metodo utilizzato per lanciare le animazione per lo smarphone 
	 * 
	 * @param view la vista sulla quale lanciare l'animazione
	 * @param yOffset la posizione y da raggiungere attraverso l'animazione
	 * @param time il tenpo in millisecondi dell'animazione
	 */
	private void runSmartphoneAnimation(View view, int yOffset, int time) {
		
		ObjectAnimator closeAnimation = ObjectAnimator.ofFloat(view, "y",  yOffset);
		closeAnimation.setDuration(time);
		
		closeAnimation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Re-enables the toggle button that onClick disabled, including after the
				// zero-length move from closeContetForSmartPhone.
				ImageButton hideContent = (ImageButton)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionContentBar);
				hideContent.setEnabled(true);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {	
			}
		});
		
		closeAnimation.start();
		
	}// fine del metodo runSmartphoneAnimation
	
	
	/**
	 * Metodo utilizzato per gestire le vistanze dell'animazioni per la versino tablet
	 * 
	 * @param yOffset l'offset
	 * @param duration la durata
	 * @param isCloseAnimation indica se l'animazione è di chiusura o no
	 * @return la acnimazione
	 */
	private ObjectAnimator setTabletAnimation(int yOffset, int duration, boolean isCloseAnimation) {
		RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);		
		
		ObjectAnimator thumbAnimation = ObjectAnimator.ofFloat(thumbGallerycontainer, "y", yOffset);
		thumbAnimation.setDuration(duration);
		
		SfogliaAnimatorListener sfogliaAnimatorListener = new SfogliaAnimatorListener();
		// The same y is reused as the height of the list and preview containers, so they fill
		// exactly the space above the thumb container.
		sfogliaAnimatorListener.setNewHeight(yOffset);
		sfogliaAnimatorListener.setClose(isCloseAnimation);
		
		thumbAnimation.addListener(sfogliaAnimatorListener);
		
		return thumbAnimation;
		
	}// Fine del metodo setTabletAnimation
	
	
	/**
	 * Metodo utilizzato per settare il titolo della sfoglia view corrente
	 * 
	 * @param currentIssue l'uscita corrente
	 */
	private void setSfogliaIssueTitle(Issue currentIssue) {
		
		RCSProduct product = currentIssue.getProduct();
		
		TextView editionTitle = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarEditionTitle);
		editionTitle.setTypeface(RCSApplicationFont.getBreraTextBold());
		
		if (product != null) {
			
			DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
			HashMap<String, RCSArrangementProduct> arrangementProducts = documentController.getArrangementProduct();
			
			// A non-empty arrangement title takes the place of the product's own title.
			if (arrangementProducts.containsKey(product.getName()) && arrangementProducts.get(product.getName()).getTitle().length() > 0) {
				editionTitle.setText(arrangementProducts.get(product.getName()).getTitle());
			} else {
				editionTitle.setText(product.getTitle());
			}
			
		} else {
			
			editionTitle.setText("");
			
		}
		
	}// fine del setSfogliaIssueTitle
	
	
	/**
	 * Metodo utilizzato per settare la data dell'uscita corrente
	 * 
	 * @param currentIssue l'uscita corrente
	 */
	private void setSfogliaIssueDate(Issue currentIssue) {
		
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		Date issueDate = null;
		
		try {
			// The issue name is expected as eight digits, year, month and day. On a parse failure
			// issueDate stays null.
			issueDate = curFormater.parse(currentIssue.getIssueName());
		} catch (Throwable ex) {
		}
		
		TextView editionDate = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarDate);
		// On smartphone the weekday and the date share one view. On tablet the weekday has its own
		// view.
		if (RCSMainActivity.isSmartPhone()) {
			editionDate.setText(DateFormat.format("EEEE dd MMM yyyy", issueDate));
		} else {
			TextView editionDateDay = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarDay);
			editionDateDay.setText(DateFormat.format("EEEE", issueDate));
			editionDateDay.setTypeface(RCSApplicationFont.getBreraTextBold());
			
			editionDate.setText(DateFormat.format("dd MMM yyyy", issueDate));
		}
		editionDate.setTypeface(RCSApplicationFont.getBreraTextRegular());			
		
	}// Fine del metodo setSfogliaIssueDate
	
	
	/**
	 * Metodo utilizzato per definire la logica di retroving delle issue disponibili per la sfoglia 
	 * elettronica 
	 */
	private void defineEditions() {
		// Ricerco l'elenco dei prodotti per una determinata edizione
		Vector<RCSProductIssue> productIssues = RCSMainActivity.getActivity().getRCSController().getProductIssues();
		if (productIssues != null && productIssues.size() > 0) {
			getAvailableEditions(productIssues);
		}
		
		// The order matters here. The local editions entry is placed against the dated editions
		// first, and magazines are then added behind it.
		addLocalEdition();
		addMagazine(productIssues);
	}
	
	
	/**
	 * Metodo utilizzato per aggiungere il magazine alle edizioni disponibili 
	 *
	 * @param productIssues l'elenco delle uscite
	 */
	private void addMagazine(Vector<RCSProductIssue> productIssues) {
		if (availableMagazine != null && availableMagazine.size() > 0) {	
			// A date without dated editions lists its magazines alone
			if (availableEdition == null)
				availableEdition = new Vector<Edition>();
			for (int i = 0; i < availableMagazine.size(); i++) { 
			// Inserisco prima di quella corrente
			int issueNumber = previousProduct(availableMagazine.elementAt(i).getIssueNumber(), availableMagazine.elementAt(i).getProduct().getName(), productIssues);
			if (issueNumber < 1) {
				issueNumber = lastProductIssueNumber(availableMagazine.elementAt(i).getIssueNumber(), availableMagazine.elementAt(i).getProduct().getName(), productIssues);
			}
			// An edition is flagged new only when the search lands on index 0. Invalid arguments
			// also return 0, so they flag it new as well.
			if (issueNumber == 0)
				availableMagazine.elementAt(i).setNew(true);
			else
				availableMagazine.elementAt(i).setNew(false);		
			// Magazines are appended to the end of the main list, after the local editions entry
			// that addLocalEdition already inserted.
			availableEdition.add(availableMagazine.elementAt(i));
			}
		}
	}

	
	/**
	 * Metodo utilizzato per aggiungere la voce delle edizioni locali all'elenco delle edizioni disponibili
	 */
	private void addLocalEdition() {
		if (availableLocalEdition != null && availableLocalEdition.size() > 0) {
			// With two or more editions, the local entry goes in at index 1, right after the first
			// edition. With fewer, it is appended. Nothing is added when availableEdition is null
			// or there are no local editions.
			if (availableEdition != null && availableEdition.size() >= 2) {
				availableEdition.add(1,new Edition(null, 0, new RCSProduct(EDIZIONI_LOCALI, EDIZIONI_LOCALI, RCSProduct.LOCAL, null, null, null, null, null), true));
			} else if (availableEdition != null) {// Con meno di due edizioni aggiungo in coda
				availableEdition.add(availableEdition.size(),new Edition(null, 0, new RCSProduct(EDIZIONI_LOCALI, EDIZIONI_LOCALI, RCSProduct.LOCAL, null, null, null, null, null), true));
			}
		
		}

	}
	
	
	/**
	 * Metodo utilizzato per recuperare il codice dell'edizione 
	 * che fa riferimento ad un determanato prodcotto  
	 * 
	 * @param issueIndex l'indice dell'edizione
	 * @param productName il prodoto
	 * @param productIssues l'edizione
	 * @return l'indice dell'edizione specificata, -1 se non presente,
	 * 0 se i parametri non sono validi
	 */
	private int previousProduct(int issueIndex, String productName, Vector<RCSProductIssue> productIssues) {
		int i = 0;
		if(productName == null || productIssues == null || productIssues.size() == 0) 
			return i;
		for (i = issueIndex; i < productIssues.size(); i++) {
			RCSProductIssue issue = (RCSProductIssue)productIssues.elementAt(i);
			if(issue == null || issue.size() == 0) 
				continue;
			
			for (int j = 0; j < issue.size(); j++) {
				RCSProduct product = (RCSProduct)issue.elementAt(j);
				if(product != null)
					if(productName.compareToIgnoreCase(product.getName()) == 0)
						return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Metodo utilizzato per recuperare l'ultimo codice dell'edizione 
	 * che fa riferimento ad un determinato prodotto
	 * 
	 * @param issueIndex l'indice
	 * @param productName il prodotto
	 * @param productIssues il prodotto
	 * @return l'ultimo codice
	 */
	private int lastProductIssueNumber(int issueIndex, String productName, Vector<RCSProductIssue> productIssues) {
		int i = 0;
		if(productName == null || productIssues == null || productIssues.size() == 0) 
			return i;
		for (i = issueIndex; i >= 0; i--) {
			RCSProductIssue issue = (RCSProductIssue)productIssues.elementAt(i);
			if(issue == null || issue.size() == 0) 
				continue;
			
			for (int j = 0; j < issue.size(); j++) {
				RCSProduct product = (RCSProduct)issue.elementAt(j);
				if(product != null)
					if(productName.compareToIgnoreCase(product.getName()) == 0)
						return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Metodo utilizzato per controllare la validita dei magazine
	 * 
	 * @param productIssue l'issue da controllare
	 * @param product il product da controllare
	 * @param issueName il nome dell'issue
	 * @return true se validato, false altrimenti
	 */
	private boolean checkMagazineDate(RCSProductIssue productIssue, RCSProduct product, String issueName) {
		boolean addMagazine = false;
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);		
		int daysPub;
		if(product.getDaysPub() > 0) {
			daysPub = product.getDaysPub();
		}else {
			try {
				daysPub = 1;
			} catch (Throwable ex) {
				return addMagazine;
			}
		}			
		try {
			Date productDate = curFormater.parse(productIssue.getName());
			Date issueDate = curFormater.parse(issueName);
			if(productDate.compareTo(issueDate)  == 0) {
				addMagazine = true;
			}else if(productDate.before(issueDate)) {
				Date productExpDate = curFormater.parse(productIssue.getName());
				Calendar cal = Calendar.getInstance();
				cal.setTime(productExpDate);

				// Il magazine resta valido per daysPub giorni
				cal.add(Calendar.HOUR, 24 * daysPub); 

				if((issueDate.before(cal.getTime()) )||(issueDate.compareTo(cal.getTime())  == 0)) {
					addMagazine = true;
				}					
			}else {
				addMagazine = false;
			}
		} catch (Throwable ex) {
		}
		return addMagazine;
	}
	
	
	/**
	 * Metodo utilizzato per recuperare la lista delle edizioni disponibili
	 * 
	 * @param productIssues un vettore contenente le uscite
	 */
	private void getAvailableEditions(Vector<RCSProductIssue> productIssues) {	
		if(productIssues == null || productIssues.size() == 0) 
			return;
		RCSProductIssue productIssue;
		// Recupero le informazione sull'arrangment
		DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
		HashMap<String, RCSArrangementProduct> arrangementProducts = documentController.getArrangementProduct();
		HashMap<String, RCSArrangementGroup> arrangementGroup = documentController.getArrangementGroup();
		// Rebuilt on every call. Group clicks in setOnListItemClickBehaviour read this map by
		// group name.
		localEditionsGroups = new HashMap<String, TreeMap<Integer,Edition>>();	
		
		Vector<String> magazineAdded = new Vector<String>();
		TreeMap<Integer, Edition> availableMagazineTreeMap = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());
		TreeMap<Integer, Edition> availableLocalEditionTreeMap = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());
		TreeMap<Integer, Edition> availableEditionTreeMap = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());
		
		// Inizio ad impostare il nome delle uscite
		String issueName = RCSApplication.getDateIssue().getIssueName();
		// Only products whose issue name matches the chosen date are taken as dated editions. If
		// that date has no DAILY product, the name of the first entry in productIssues is used
		// instead.
		boolean bFoundDaily = false;
		// Verifico se per l'uscita issueName esiste un prodotto di tipo RCSProduct.DAILY
		for (int i = 0; i < productIssues.size(); i++) {
			productIssue = (RCSProductIssue)productIssues.elementAt(i);
			if(productIssue != null && productIssue.size() > 0){		
				for (int j = 0; j < productIssue.size(); j++) {
					RCSProduct product = (RCSProduct)productIssue.elementAt(j);
					if(product != null)
						if(productIssue.getName().compareToIgnoreCase(issueName) == 0) {
							if(product.getType().compareToIgnoreCase(RCSProduct.DAILY) == 0) {
								bFoundDaily = true; 
							}								
						}						
				}// Fine del ciclo sul prodotti
			}	
		}				

		if(!bFoundDaily) {
			if(productIssues != null && productIssues.size() > 0){
				RCSProductIssue PI = (RCSProductIssue) productIssues.elementAt(0);
				if(PI != null && PI.size() > 0){
					int pos = 0;
					RCSProduct product = (RCSProduct) PI.elementAt(pos);					
					issueName = PI.getName();
				}
			}
		}		
		
		for (int i = 0; i < productIssues.size(); i++) {
			productIssue = (RCSProductIssue)productIssues.elementAt(i);
			if(productIssue != null && productIssue.size() > 0){					
				for (int j = 0; j < productIssue.size(); j++) {
					RCSProduct product = (RCSProduct)productIssue.elementAt(j);
					if(product != null){
						if(productIssue.getName().compareToIgnoreCase(issueName) == 0){
							if(product.getType().compareToIgnoreCase(RCSProduct.LOCAL) == 0) {
								Edition ed = new Edition(issueName, i, product);
								// Marks the local edition whose product name matches the current
								// issue's product. This comparison ignores case.
								if (ed.getProduct().getName().compareToIgnoreCase(currentIssue.getProduct().getName()) == 0)
									ed.setCurrentEdition(true);
								
								if(arrangementProducts.get(product.getName()) == null){
									availableLocalEditionTreeMap.put(100, ed);
								}else{
									if(arrangementProducts.get(product.getName()).getGroup() == null || arrangementProducts.get(product.getName()).getGroup().length() == 0){
										// setTitle changes the product object itself, so the
										// arrangement title stays on it after this method returns.
										product.setTitle(arrangementProducts.get(product.getName()).getTitleOutsideGroup());
										availableLocalEditionTreeMap.put(arrangementProducts.get(product.getName()).getPosition(), ed);
									}
									else{
										
										TreeMap<Integer, Edition> group;
										
										// Se non presente lo aggiungo al sistema dei gruppi
										// e nella lista delle edizioni
										if (!localEditionsGroups.containsKey(arrangementProducts.get(product.getName()).getGroup())) {
											RCSArrangementGroup g = arrangementGroup.get(arrangementProducts.get(product.getName()).getGroup());										
											group = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());
											localEditionsGroups.put(g.getName(), group);
											
											RCSProduct groupProduct = new RCSProduct(g.getName(), g.getTitle(), null, null, null, null, null, null);
											availableLocalEditionTreeMap.put(g.getPosition(), new Edition(null, 0, groupProduct, true));
										} 
										
										// Se l'edizione nel db è quella corrente deve essere segnalata
										if (ed.isCurrentEdition())
											availableLocalEditionTreeMap.get(arrangementGroup.get(arrangementProducts.get(product.getName()).getGroup()).getPosition()).setCurrentEdition(true);
										
										// Inserisco nel gruppo l'edizione
										group = localEditionsGroups.get(arrangementProducts.get(product.getName()).getGroup());		
										
										// Insrisco l'edizione nel gruppo deputato
										product.setTitle(arrangementProducts.get(product.getName()).getTitleInsideGroup());
										// Inside a group, editions are ordered by their own
										// arrangement position, and they carry the inside-group
										// title.
										group.put(arrangementProducts.get(product.getName()).getPosition(), ed);
																			
									}
								}							
							} else if(product.getType().compareToIgnoreCase(RCSProduct.LOCAL) != 0 && product.getType().compareToIgnoreCase(RCSProduct.MAGAZINE) != 0) {
								if(arrangementProducts.get(product.getName()) == null){
									// Every product without an arrangement entry goes under the
									// same key 100, so each put replaces the previous one. The map
									// ends up holding only the last unarranged product of this
									// issue. The same holds at 1420 and 1467.
									availableEditionTreeMap.put(100, new Edition(issueName, i, product));
								}else{
									product.setTitle(arrangementProducts.get(product.getName()).getTitleOutsideGroup());
									availableEditionTreeMap.put(arrangementProducts.get(product.getName()).getPosition(), new Edition(issueName, i, product));
								}						
							}
						}	// Fine del ciclo di selezione dell'uscita
						// This check runs for every issue in the list, not just the chosen date. A
						// magazine can therefore come from another day, as long as
						// checkMagazineDate accepts it. Only the first match per title is kept, in
						// list order.
						if(product.getType().compareToIgnoreCase(RCSProduct.MAGAZINE) == 0) {
							// Deduplication uses the title as it is before the arrangement rename
							// on the following lines.
							if (checkMagazineDate(productIssue, product, issueName) && !magazineAdded.contains(product.getTitle())) {
								magazineAdded.add(product.getTitle());
								if(arrangementProducts.get(product.getName()) == null){
									availableMagazineTreeMap.put(100,new Edition(productIssue.getName(), i, product));
								}else{
									product.setTitle(arrangementProducts.get(product.getName()).getTitleOutsideGroup());
									availableMagazineTreeMap.put(arrangementProducts.get(product.getName()).getPosition(),new Edition(productIssue.getName(), i, product));
								}
							}
						}
					}
				}
			}
		}// Fine del ciclo di selezione del prodotto all'interno della issue
		// Each result vector is replaced only when its map found something. Otherwise the previous
		// value stays, which is null after closeSfoglia.
		if(availableMagazineTreeMap.size() > 0){
			if(availableMagazine != null)
				availableMagazine.clear();
			availableMagazine = new Vector<Edition>(availableMagazineTreeMap.values());
		}
		if(availableLocalEditionTreeMap.size() > 0){
			if(availableLocalEdition != null)
				availableLocalEdition.clear();
			availableLocalEdition = new Vector<Edition>(availableLocalEditionTreeMap.values());
			addBackButton(availableLocalEdition , BACK_BUTTON_TITLE,BACK_BUTTON_NAME);
		}
		if(availableEditionTreeMap.size() > 0){
			if(availableEdition != null)
				availableEdition.clear();
			availableEdition = new Vector<Edition>(availableEditionTreeMap.values());
		}
	}


	/**
	 * Metodo utilizzato per aggiungere il tasto Indietro 
	 * 
	 * @param editionList la lista delle edizioni su cui va aggiunto il bottone indietro 
	 * @param buttonTitle il titolo dle bottone 
	 * @param buttonName il nomde del bottone 
	 */
	private void addBackButton(Vector<Edition> editionList, String buttonTitle, String buttonName) {
		
		// Built with a LOCAL product, so it is picked out by name in setOnListItemClickBehaviour.
		Edition ed = new Edition(null, 0, new RCSProduct(buttonName, buttonTitle, RCSProduct.LOCAL, null, null, null, null, null), false);
		ed.setTitleTextSize(16);
		// Always at index 0, which is why preference lookups start at 1.
		editionList.insertElementAt(ed, 0);
		
	}// Fine del metodo addBackButton
	
	
	/**
	 * Orders Integer keys ascending, so the lowest arrangement
	 * position comes first in every TreeMap built here. It returns 0 for equal keys, so putting a
	 * second edition under a key already present replaces the first. The fallback key 100 is one
	 * such shared key.
	 */
	class AscendingIntegerComparator implements Comparator<Object>{
		@Override
		public int compare(Object s1, Object s2)
		{
			if (s1 != null && s2 != null ){
				Integer a = (Integer)s1;
				Integer b = (Integer)s2;
				// Compares int values, so equal keys compare as 0.
				if (a.intValue() != b.intValue())
					return b<a?1:-1;
			}
			return 0;
		}
	}
	
	
	@Override
	public void didFinishLoadIssue(Issue issue) {
		final Issue loadedIssue = issue;
		RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sfogliaView == null || sfogliaView.getVisibility() != View.VISIBLE || loadedIssue != getCurrentIssue())
					return;
				
				if (!RCSMainActivity.isSmartPhone()) {
					setSfogliaPreviewImage();
				} else {
					setSfogliaContentBarTitle();
				}
				
				// On tablet the preview image and the thumbs load together. On smartphone the
				// title bar and the thumbs load.
				setSfogliaThumbs(getCurrentIssue());				
			}
		});
	
	}// fine del metodo didFinishLoadIssue

	
	@Override
	public void didFailLoadIssue(Issue issue) {
		// Falls back to an empty name when the issue, its product or its title is null.
		final String edizione = issue != null ? issue.getProduct() != null ? issue.getProduct().getTitle() != null ? 
				 issue.getProduct().getTitle() : "" : "" : "";
		
		RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The alert text depends on the network state at the time of failure.
				if(NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {
					String noEditonTitle = DocumentControllerMain.getAppMessage().getNoEditionTitle(RCSMainActivity.getActivity(),edizione);
					String noEditonMSG = ((RCSMessage) DocumentControllerMain.getAppMessage()).
								getText("alert_content_loading_error_text", R.string.noEditonMSG,RCSMainActivity.getActivity());					
					CustomAlerts.showAlert(noEditonTitle, noEditonMSG, RCSMainActivity.getActivity());
				}
				else{
					String noEditonNoNetworkTitle = ((RCSMessage) DocumentControllerMain.getAppMessage()).
							getText("alert_net_error_title", R.string.noEditonNoNetworkTitle,RCSMainActivity.getActivity());
					String noEditonNoNetworkMSG = ((RCSMessage) DocumentControllerMain.getAppMessage()).
							getText("alert_net_error_text", R.string.noEditonNoNetworkMSG,RCSMainActivity.getActivity());					
					CustomAlerts.showAlert(noEditonNoNetworkTitle, noEditonNoNetworkMSG, RCSMainActivity.getActivity());
				}
				ProgressBar sfogliaPreviewProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewProgress);
				if (sfogliaPreviewProgress != null) {
					sfogliaPreviewProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				ProgressBar sfogliaTumbsGalleryProgress = (ProgressBar)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryProgress);
				if (sfogliaTumbsGalleryProgress != null) {
					sfogliaTumbsGalleryProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				TextView editionTitle = (TextView)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryTopBarEditionTitle);
				if (editionTitle != null)
					editionTitle.setText("Edizione \"" + edizione + "\" non disponibile.");
			}
		});
		
	}// fine del metodo didFailLoadIssue

	
	@Override
	public void onRemoteCallComplete(ConnectionProperties property, HTTPUtility httpSupport) {	
		
		// Se ha scaricato l'uscite allora imposto l'immagine di anteprima per la sfoglia
		loadAndDisplayLocalPageOnThread();
		
	}// fine del metodo onRemoteCallComplete
	
	
	@Override
	public void parse(InputStream inputStream, ConnectionProperties property, HTTPUtility httpSupport) {	
	}
	
	
	/**
	 * Metodo utilizzato per visulizzare l'edizione corrente
	 */
	private void displayCurrentEdition() {
		// Recupero tutte le edizioni disponibili 
		synchronized (this) {
			defineEditions();
			// Setto l'edizione corrente
			if (availableEdition != null)
				setCurrentEdition(currentProduct.get(), availableEdition);
		}
		
		RCSMainActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setEditionList();
			}
		});
	}// fine del metodo displayCurrentEdition
	
	
	/**
	 * Metodo utilizzato per settare la edizione corrente
	 * 
	 * @param parent oggetto padre
	 * @param groupEditon l'elenco delle edizioni
	 * @param defaultIndex andice di default
	 * @param isLastLevel indica se l'elenco è a livello un livello di profondità o meno
	 */
	private void setPreferedLocalEdition(AdapterView<?> parent, Vector<Edition> groupEditon, int defaultIndex, boolean isLastLevel) {
		
		boolean found = false;
		
		// Only reads the saved local edition name; nothing in this class writes it.
		SharedPreferences settings = RCSMainActivity.getActivity().getSharedPreferences("PreferedLocalEdition", Context.MODE_PRIVATE);
		String localEditionName = settings.getString("localEditionName", null);
		
		if (localEditionName != null && currentProduct.get().getType().compareTo(RCSProduct.LOCAL) != 0) {
			
			found = false;
			// The search starts at 1 because index 0 of every list passed here holds the back
			// button that addBackButton inserts. A fallback to index 1 therefore needs at least
			// one real edition.
			for (int i = 1; i < groupEditon.size();i++) {
				if (groupEditon.elementAt(i).getProduct().getName().compareTo(localEditionName) == 0) {
					displayCurrentLocalEditionPreview(parent, groupEditon, i);
					found = true;
					break;
				}
			}
			
			if (!found) {
				displayCurrentLocalEditionPreview(parent, groupEditon, 1);
			}
			
		} else if (currentProduct.get().getType().compareTo(RCSProduct.LOCAL) != 0) {
			displayCurrentLocalEditionPreview(parent, groupEditon, defaultIndex);
			
		} else if (currentProduct.get().getType().compareTo(RCSProduct.LOCAL) == 0) {
			
			found = false;
			int i = 0;
			for (i = 1; i < groupEditon.size(); i++) {
				if (groupEditon.elementAt(i).getProduct().getName().compareTo(currentProduct.get().getName()) == 0) {
					displayCurrentLocalEditionPreview(parent, groupEditon, i);
					found = true;
					break;
				}
			}
			
			if (!found && localEditionName != null) {
				for (i = 1; i < groupEditon.size();i++) {
					if (groupEditon.elementAt(i).getProduct().getName().compareTo(localEditionName) == 0) {
						displayCurrentLocalEditionPreview(parent, groupEditon, i);
						found = true;
						break;
					}
				}
			}
			
			if (!found) {
				// At the top local level, a saved name that is not found leaves nothing previewed.
				// The index 1 fallback applies only at the last level, or when nothing was saved.
				if (localEditionName == null || isLastLevel) {
					displayCurrentLocalEditionPreview(parent, groupEditon, 1);	
				}
			}
		}
	}// Fine del metodo setPreferedLocalEdition
	
	
	/**
	 * Metodo utilizzato per visualizzare l'anteprima dell'edizione corrente
	 * 
	 * @param parent l'oggetto padre
	 * @param groupEditon la lista delle edizioni
	 * @param index l'indice
	 */
	private void displayCurrentLocalEditionPreview(AdapterView<?> parent, Vector<Edition> groupEditon, int index) {
		groupEditon.elementAt(index).setCurrentEdition(true);
		displayEditionSfogliaPreview(parent, index, groupEditon.elementAt(index));
	}// Fine del metodo displayCurrentLocalEditionPreview
	
	
	/**
	 * Metodo utilizzato per definire il comportamento del click su un determinato elenco
	 * 
	 * @param parent l'oggetto padre
	 * @param position la posizione
	 * @param edition l'edizione
	 */
	private void setOnListItemClickBehaviour(AdapterView<?> parent, int position, Edition edition) {
		
		Vector<Edition> groupEditon = null;
		
		// Se clicco sul prodotto in vita, allora chiudo la sfoglia e resto nel contento
		if (getCurrentIssue() != null && edition.getProduct() == getCurrentIssue().getProduct()) {			
			closeContetForSmartPhone(500);
			
		} else if (!edition.isGroup() && edition.getProduct().getName().compareTo(BACK_BUTTON_NAME) == 0) {
			// Pulsante indietro
			setListAdapter(availableEdition);
			
			DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
			Edition ed = new Edition(documentController.getCurrentIssue().getIssueName(), 0, documentController.getCurrentProduct());
			// Going back previews the controller's current issue at position 0.
			displayEditionSfogliaPreview(parent, 0, ed);
			
		} else if (edition.getProduct().getName().compareTo(EDIZIONI_LOCALI) == 0 || edition.getProduct().getName().compareTo(BACK_BUTTON_TO_LOCAL_NAME) == 0) {
			// Se clicco all'interno delle edizioni locali
			setPreferedLocalEdition(parent, availableLocalEdition, 1, false);
			setListAdapter(availableLocalEdition);
		} else {
			
			if (!edition.isGroup()) {
				closeContetForSmartPhone(500);
				displayEditionSfogliaPreview(parent, position, edition);
				
			} else {

				// Recupero il gruppo
				TreeMap<Integer, Edition> localEditionGroup = localEditionsGroups.get(edition.getProduct().getName());
				if (localEditionGroup != null && localEditionGroup.size() > 0) {
					
					groupEditon = new Vector<Edition>(localEditionGroup.values());
					// The group list gets its own back button named Locale at index 0, which leads
					// back to the local list.
					addBackButton(groupEditon, BACK_BUTTON_TITLE, BACK_BUTTON_TO_LOCAL_NAME);
					
					setPreferedLocalEdition(parent, groupEditon, 1, true);
					setListAdapter(groupEditon);
				}
			}
		}
		
	}// Fine del metodo setOnListItemClickBehaviour
	
	
	/**
	 * Nested private class per controllare il fine
	 * e l'inizio dell'animazione
	 */
	private class SfogliaAnimatorListener implements Animator.AnimatorListener {
		
		private int newHeight;
		private boolean isClose;
		
		/**
		 * Metodo utilizzato per settare il flag che indica se l'animazione 
		 * è di close oppur no
		 * 
		 * @param isClose il flag
		 */
		public void setClose(boolean isClose) {
			this.isClose = isClose;
		}// fine del metodo setClose
		
		
		/**
		 * Metodo utilizzato per settare la nuova altezza del container
		 * 
		 * @param newHeight l'altezza
		 */
		public void setNewHeight(int newHeight) {
			this.newHeight = newHeight;
		}// Fine del metodo setNewHeight

		@Override
		public void onAnimationStart(Animator animation) {
			
			RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);
			// Raised so the container draws above the other containers while it slides.
			thumbGallerycontainer.bringToFront();
			
			// Se è in open e non hide setto i nuovi paramatria a piacimento
			if (!isClose) {
				setNewPositions();
			}
			
		}// fine del metodo onAnimationStart

		@Override
		public void onAnimationRepeat(Animator animation) {
		}// fine del metodo onAnimationRepeat

		@Override
		public void onAnimationEnd(Animator animation) {
			
			// In base ala tipo di animazione eseguo delle operazioni
			// SE è di chiusura allora eseguo il reset del layout di tipo RelativeLayout
			if (isClose) {
				setNewPositions();
			} else {
				// Altrimenti si tratta di apertura quindi faccio un reset della animation
				RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);
				LogHandler.log("Clear Animation", 64);
				thumbGallerycontainer.clearAnimation();
			}
			
		}// fine del metodo onAnimationEnd
		
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}// fine del metodo onAnimationCancel
		
		
		/**
		 * Metodo utilizzato per resettare i params dei due container della sfoglia elettronica
		 */
		@SuppressWarnings("deprecation")
		private void setNewPositions() {
			
			// CONTAINER 1 
			RelativeLayout sfogliaEditionListContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaEditionListContainer);
			
			RelativeLayout.LayoutParams sfogliaEditionListContainerParams = new RelativeLayout.LayoutParams(sfogliaEditionListContainer.getWidth(), newHeight);
			sfogliaEditionListContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			sfogliaEditionListContainer.setLayoutParams(sfogliaEditionListContainerParams);
			sfogliaEditionListContainer.requestLayout();
				
			// CONTAINER 2 
			RelativeLayout sfogliaPreviewContainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaPreviewContainer);
			
			RelativeLayout.LayoutParams sfogliaPreviewContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, newHeight);
			sfogliaPreviewContainerParams.addRule(RelativeLayout.RIGHT_OF, R.id.sfogliaEditionListContainer);
			sfogliaPreviewContainer.setLayoutParams(sfogliaPreviewContainerParams);
			sfogliaPreviewContainer.requestLayout();
			
			RelativeLayout thumbGallerycontainer = (RelativeLayout)RCSMainActivity.getActivity().findViewById(R.id.sfogliaTumbsGalleryContainerAll);
				
			LogHandler.log("NewPosition h:" + thumbGallerycontainer.getHeight() + " w:" + thumbGallerycontainer.getWidth() + " t:" + thumbGallerycontainer.getTop(), 64);
			if(thumbGallerycontainer.getVisibility() == View.VISIBLE)
				LogHandler.log("Gallery Visible", 64);
			else
				LogHandler.log("Gallery NO Visible", 64);
		}// fine del metodo setNewPositions
		
	}// Fine della classe privata SfogliaAnimatorListener

}// fine della classe RCSSfoglia
