package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.Issue;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Adapter che mostra l'archivio delle edizioni passate al momento della sua creazione, evidenziando quella corrente.
 */
public class ArchiveAdapter extends BaseAdapter {

	/**
	 * riferimento per la view chiamante per ottenere velocemente informazioni
	 */
	private WeakReference<Activity> clientActivity;

	/**
	 * vettore con le diverse view pregenerate
	 */
	private SparseArray<ViewGroup> views;

	/**
	 * array di edizioni passate in input alll'adapter
	 */
	private Vector<Issue> issueVector;

	/**
	 * Costruisce
	 */
	public ArchiveAdapter(Activity activity, Vector<Issue> issueVector) {
		super();
		clientActivity = new WeakReference<Activity>(activity);
		views = new SparseArray<ViewGroup>();
		this.issueVector = issueVector;
	}

	/**
	 * Ritorna il numero di edizioni, limitato ad un massimo di 14.
	 * 
	 * @return la dimensione dell'array
	 * @see android.widget.Adapter#getCount()
	 */

	public int getCount() {

		int numIssues = issueVector.size();
		// The count is capped at 14, so the list never asks for positions beyond 13 even when the
		// vector holds more issues.
		if (numIssues > 14) {
			numIssues = 14;
		}
		return numIssues;
	}

	/**
	 * Ritorna un oggetto dell'array alla posizione specificata
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Returns the cached row view, not the Issue, and only once getView has built it. The size
		// test compares the number of cached entries with the position, not the key itself.
		return ((views != null) && (views.size() > 0) && (views.size() > position)) ? views.get(position) : null;
	}

	/**
	 * Un id univoco
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	/**
	 * Recupera la view relativa ad una certa posizione. Se non precedentemente ottenuta con una chiamata a questo metodo allora crea la vista in
	 * base ai dati contenuti nell'edizione corrispondente e la rende disponibile per successivi utilizzi.
	 * 
	 * @return la view relativa alla posizione richiesta
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewGroup view = null;
		try {
			// Rows are cached by position and convertView is ignored. Each position is inflated
			// once and then reused. An empty or null vector gets a blank row.
			if ((issueVector != null) && (issueVector.size() > 0)) {
				Issue issue = (Issue) issueVector.elementAt(position);
				view = ((views.size() > 0) && (views.get(Integer.valueOf(position)) != null)) ? views.get(Integer.valueOf(position))
						: createView(position, issue);
			} else {
				view = createView(position, null);
			}
		} catch (Throwable e) {
			LogHandler.log("ArchiveAdapter.getView", 16, e);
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
	private ViewGroup createView(int position, Issue issue) {

		LayoutInflater vi = (LayoutInflater) clientActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) vi.inflate(R.layout.action_menu_item_text, null);

		if (issue != null) {
			String issueTitle = issue.getIssueTitle();
			// The title is split at its first space, so "Lunedì 3 marzo" gives "Lunedì" and "3
			// marzo". With no space, indexOf returns -1 and substring throws.
			String dayTitle = issueTitle.substring(0, issueTitle.indexOf(" "));
			String dateTitle = issueTitle.substring(issueTitle.indexOf(" ") + 1);
			TextView dayTextView = (TextView) view.findViewById(R.id.weekDayTextView);
			dayTextView.setTypeface(RCSApplicationFont.getBreraTextBold());
			dayTextView.setText(dayTitle);
			TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
			dateTextView.setTypeface(RCSApplicationFont.getSolferinoDisplayLight());
			dateTextView.setText(dateTitle);

			// The issue chosen by date wins over the controller's current issue. The highlight
			// matches on title equality only.
			Issue currIssue = RCSApplication.getDateIssue();
			if (currIssue == null) {
				currIssue = RCSMainActivity.getActivity().getRCSController().getCurrentIssue();
			}
			if ((currIssue != null) && (currIssue.getIssueTitle().equals(issueTitle))) {
				view.setBackgroundColor(clientActivity.get().getResources().getColor(R.color.itemBackground));
				View selectBar = view.findViewById(R.id.itemTextViewSelectBar);
				selectBar.setVisibility(View.VISIBLE);
			}
		}
		// Blank rows are cached too, so later calls return them unchanged.
		views.put(Integer.valueOf(position), view);

		return view;
	}

}
