package com.lanretro.rcs.pdfviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.RCSHpFile;
import com.lanretro.document.RCSProduct;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Adapter che carica le edizioni passate al momento della sua creazione. Per le edizioni di tipo LOCAL permette inoltre di scegliere
 * l'edizione locale preferita tramite l'icona della stella.
 * 
 */
public class EditionListAdapter extends ArrayAdapter<Edition> {

	/**
	 * vettore con le diverse view pregenerate
	 */
	private SparseArray<ViewGroup> views;

	/**
	 * riferimento per la view chiamante per ottenere velocemente informazioni
	 */
	private WeakReference<Activity> clientActivity;

	/**
	 * array di edizioni passate in input allle'adapter
	 */
	private Vector<Edition> editions = null;

	/**
	 * memorizza l'indice dell'ultima edizione selezionata
	 */
	private int selectedItem = -1;

	/**
	 * id delle liste
	 */
	private int firstListID;
	/**
	 * Layout ids of the two lists. The touch handler uses them to reach the adapter of the other
	 * list when the preferred edition sits at the other level: level 1 maps to firstListID,
	 * anything else to secondListID.
	 */
	private int secondListID;

	/**
	 * memorizza il livello a cui si trova la lista per cui deve essere attivata la logica di selezione di una edizione locale come preferita
	 */
	private int level = 0;

	/**
	 * specifica se visualizzare l'icona delle stella per la gestione dell'edizione preferita
	 */
	private boolean displayStar = false;

	/**
	 * Costruisce l'adapter sulla base dei parametri
	 * 
	 * @param textViewResourceId
	 *            l'id della risorsa da utilizzare per definire gli elementi di un array, ad esempio <code>R.layout.list_item</code>
	 */
	@SuppressLint({ "InlinedApi", "UseSparseArrays" })
	public EditionListAdapter(Activity context, int textViewResourceId, Vector<Edition> editions, int level, boolean displayStar, int firstListID,
			int secondListID) {
		super(context, textViewResourceId, editions);
		this.editions = editions;
		clientActivity = new WeakReference<Activity>(context);
		views = new SparseArray<ViewGroup>();
		this.level = level;
		this.displayStar = displayStar;
		this.firstListID = firstListID;
		this.secondListID = secondListID;
	}

	@SuppressLint("NewApi")
	public void resetPreferedLocalEdition(int position) {

		// The row must be cached under this position. A position of -1, meaning no
		// preferred item, is skipped.
		if ((views != null) && (position >= 0) && (views.get(position) != null)) {
			ViewGroup viewContainer = views.get(position);
			// The stored preference is cleared before the star image is swapped back.
			RCSApplication.setPreferedLocalEdition(clientActivity.get(), null, null);
			ImageView image = (ImageView) viewContainer.findViewById(R.id.listItemStar);
			ViewGroup imageParent = (ViewGroup) image.getParent();
			// The star is replaced with a new ImageView that has the same layout params and id. It
			// is added before the old one is removed, so the parent always holds a star.
			ImageView newImage = new ImageView(clientActivity.get());
			newImage.setLayoutParams(image.getLayoutParams());

			newImage.setImageBitmap(RCSApplication.getDefaultLocalEditionImage(clientActivity.get()));
			newImage.setId(R.id.listItemStar);
			newImage.invalidate();
			newImage.refreshDrawableState();
			imageParent.addView(newImage);
			imageParent.removeView(image);
		}
	}

	public void resetView() {
		// -1 means nothing is selected.
		resetView(selectedItem);
		selectedItem = -1;
	}

	/**
	 * Ripristina la view selezionata precedentemente ad una certa posizione
	 */
	private void resetView(int position) {
		if ((views != null) && (position >= 0) && (views.get(position) != null)) {
			ViewGroup viewContainer = views.get(position);
			// parseInt("000000", 16) + 0 is 0, which is a fully transparent colour.
			viewContainer.setBackgroundColor(Integer.parseInt("000000", 16) + 0x00);
			viewContainer.findViewById(R.id.listItemSelectBar).setVisibility(View.GONE);
			selectedItem = -1;
		}
	}

	/**
	 * Imposta la view relativa ad una certa posizione come selezionata
	 */
	private void setItem(int position) {
		// Expects the view at this position to be already cached.
		if ((views != null) && (views.size() > 0)) {
			ViewGroup viewContainer = views.get(position);
			viewContainer.setBackgroundColor(clientActivity.get().getResources().getColor(R.color.itemBackground));
			viewContainer.findViewById(R.id.listItemSelectBar).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Imposta la view relativa ad una certa posizione come edizione locale preferita
	 */
	private void setPreferedLocalEdition(int position) {
		if ((views != null) && (views.size() > 0)) {
			ViewGroup viewContainer = views.get(position);
			// The Edition comes from the tag set in createView.
			Edition edition = (Edition) viewContainer.getTag();
			// The level is stored together with the edition so the touch handler can tell which
			// list holds the preferred one.
			RCSApplication.setPreferedItemLevel(level);
			RCSApplication.setPreferedLocalEdition(clientActivity.get(), edition.getProduct().getTitle(), edition.getProduct().getName());

			RCSHpFile rcsHpFile = RCSMainActivity.getActivity().getHomeInterface().getRcsHpFile();
			if (rcsHpFile != null) {
				rcsHpFile.relaodPreIssue();
			}

			ImageView image = (ImageView) viewContainer.findViewById(R.id.listItemStar);
			ViewGroup imageParent = (ViewGroup) image.getParent();
			ImageView newImage = new ImageView(clientActivity.get());
			newImage.setLayoutParams(image.getLayoutParams());

			newImage.setImageBitmap(RCSApplication.getPreferedLocalEditionImage(clientActivity.get()));
			newImage.setId(R.id.listItemStar);
			newImage.invalidate();
			newImage.refreshDrawableState();
			imageParent.addView(newImage);
			imageParent.removeView(image);
		}
	}

	/**
	 * Esegue in maniera sequenziale un reset della view della precedente selezione e imposta come selezionata la view relativa alla posizione
	 * passata in input.
	 */
	public void setItemAndResetView(int position) {
		// The previous selection is cleared first. If position equals it, the row is cleared and
		// then selected again.
		resetView(selectedItem);
		setItem(position);
		selectedItem = position;
	}

	/**
	 * Ritorna la lunghezza della lista di edizioni gestita dall'adapter
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return editions != null ? editions.size() : 0;
	}

	/**
	 * Recupera la view relativa ad una certa posizione. Se non precedentemente ottenuta con una chiamata a questo metodo allora crea la vista in
	 * base ai dati contenuti nell'edizione corrispondente e la rende disponibile per successivi utilizzi.
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InlinedApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewGroup view = null;
		try {
			if ((editions != null) && (editions.size() > 0)) {
				Edition item = editions.get(position);
				// Rows are cached by position and convertView is ignored, so each row is inflated
				// only once.
				view = ((views.size() > 0) && (views.get(Integer.valueOf(position)) != null)) ? views.get(Integer.valueOf(position))
						: createView(position, item);
			} else {
				view = createView(position, null);
			}
		} catch (Throwable e) {
			LogHandler.log("EditionListAdapter.getView", 16, e);
			view = createView(position, null);
		}
		return view;
	}

	/**
	 * Crea la nuova vista relativa ad una certa posizione.
	 * 
	 * @param position
	 *            posizione della vista da creare
	 * @return la vista creata
	 */
	@SuppressLint("InlinedApi")
	private ViewGroup createView(final int position, final Edition edition) {

		LayoutInflater vi = (LayoutInflater) clientActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) vi.inflate(R.layout.list_item, null);

		if (edition != null) {
			view.setTag(edition);
			setItemTitle(edition, view);
			setMoreImage(edition, view);
			setNewImage(edition, view);
			setImageItem(edition, view);
			// The star appears only for non-group LOCAL products, excluding the "<Indietro" entry.
			if ((displayStar) && (!edition.isGroup()) && (edition.getProduct().getType().compareTo(RCSProduct.LOCAL) == 0)
					&& (edition.getProduct().getTitle().compareTo("<Indietro") != 0)) {
				setInitialStarImage(position, edition, view);
				setPreferedAction(position, view);
			}
		}
		// The row must be cached before setItem, which looks it up in views.
		views.put(Integer.valueOf(position), view);

		// The current edition is marked selected as soon as its row is built.
		if ((edition != null) && (edition.isCurrentEdition() == true)) {
			setItem(position);
			selectedItem = position;
		}

		return view;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setPreferedAction(final int position, ViewGroup view) {
		View viewSelected = view.findViewById(R.id.listItemSelected);
		viewSelected.setFocusable(false);
		viewSelected.setTag(Integer.valueOf(position));
		// Brought to front so this overlay receives the touches meant for the star.
		viewSelected.bringToFront();
		viewSelected.setVisibility(View.VISIBLE);
		viewSelected.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP acts. Returning true consumes every touch event on the overlay.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP: {
					// The position is read from the tag, shadowing the parameter.
					int position = ((Integer) v.getTag()).intValue();
					// Three cases. The same item at the same level toggles off and sets the
					// position to -1. Another item at the same level moves the star. A preferred
					// item in the other list is cleared through that list's adapter first.
					if ((position == RCSApplication.getPreferedItemPosition()) && (level == RCSApplication.getPreferedItemLevel())) {
						resetPreferedLocalEdition(position);
						RCSApplication.setPreferedItemPosition(-1);
					} else if ((position != RCSApplication.getPreferedItemPosition()) && (level == RCSApplication.getPreferedItemLevel())) {
						resetPreferedLocalEdition(RCSApplication.getPreferedItemPosition());
						setPreferedLocalEdition(position);
						RCSApplication.setPreferedItemPosition(position);
					} else {
						// la preferita attuale si trova nell'altra lista: va ripristinata tramite il suo adapter
						ListView listView = null;
						if (RCSApplication.getPreferedItemLevel() == 1) {
							listView = (ListView) clientActivity.get().findViewById(firstListID);
						} else {
							listView = (ListView) clientActivity.get().findViewById(secondListID);
						}
						EditionListAdapter adapter = (EditionListAdapter) listView.getAdapter();
						if (adapter != null) {
							adapter.resetPreferedLocalEdition(RCSApplication.getPreferedItemPosition());
						}
						setPreferedLocalEdition(position);
						RCSApplication.setPreferedItemPosition(position);
					}
					break;
				}
				}
				return true;
			}
		});
	}

	/**
	 * When the saved preferred name matches this product, the position and level are recorded
	 * globally so a later touch can reset them.
	 */
	private void setInitialStarImage(int position, Edition edition, ViewGroup view) {
		ImageView star = (ImageView) view.findViewById(R.id.listItemStar);
		star.setVisibility(View.VISIBLE);

		String localEditionName = RCSApplication.getPreferedLocalEditionName(clientActivity.get());
		if ((localEditionName != null) && (localEditionName.compareTo(edition.getProduct().getName()) == 0)) {
			star.setImageBitmap(RCSApplication.getPreferedLocalEditionImage(clientActivity.get()));
			RCSApplication.setPreferedItemPosition(position);
			RCSApplication.setPreferedItemLevel(level);
		} else {
			star.setImageBitmap(RCSApplication.getDefaultLocalEditionImage(clientActivity.get()));
		}
	}

	private void setNewImage(Edition edition, ViewGroup view) {
		ImageView newIcon = (ImageView) view.findViewById(R.id.listItemNew);
		if (edition.isNew()) {
			newIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space in the row.
			newIcon.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void setImageItem(Edition edition, ViewGroup view) {
		ImageView listItemImage = (ImageView) view.findViewById(R.id.listItemImage);
		if ((edition.isDisplayImage()) && (edition.getImageResourceID() != Edition.DEFAULT_IMAGE_RESOURCE_ID)) {
			// Decoded only to size the layout params to the bitmap's pixel width and height. The
			// bitmap is recycled right after, and the ImageView loads the resource by id.
			Bitmap image = BitmapFactory.decodeResource(clientActivity.get().getResources(), edition.getImageResourceID());
			RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
			imageParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageParam.addRule(RelativeLayout.CENTER_VERTICAL);
			// A 15-pixel left margin.
			imageParam.setMargins(15, 0, 0, 0);
			listItemImage.setLayoutParams(imageParam);
			image.recycle();
			listItemImage.setImageResource(edition.getImageResourceID());
			listItemImage.setScaleType(ImageView.ScaleType.FIT_XY);
			listItemImage.setVisibility(View.VISIBLE);
		} else {
			listItemImage.setVisibility(View.INVISIBLE);
		}
	}

	private void setMoreImage(Edition edition, ViewGroup view) {
		ImageView more = (ImageView) view.findViewById(R.id.listItemMore);
		if (edition.isGroup()) {
			more.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the icon from the layout.
			more.setVisibility(View.GONE);
		}
	}

	private void setItemTitle(Edition edition, ViewGroup view) {
		TextView text = (TextView) view.findViewById(R.id.listItemText);
		if ((edition.isDisplayImage()) && (edition.getImageResourceID() != Edition.DEFAULT_IMAGE_RESOURCE_ID)) {
			// The image replaces the title. INVISIBLE keeps the text's space.
			text.setVisibility(View.INVISIBLE);
		} else {
			// Zero keeps the layout size. setTextSize(float) takes sp units.
			if (edition.getTitleTextSize() != Edition.DEFAULT_TITLE_TEXT_SIZE) {
				text.setTextSize(edition.getTitleTextSize());
			}
			text.setText(edition.getProduct().getTitle());
			text.setTypeface(RCSApplicationFont.getBreraTextBold());
			text.setVisibility(View.VISIBLE);
		}
	}
}
