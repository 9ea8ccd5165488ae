/*
 * Shows a two-level picker of local editions for the issue date held by RCSApplication, and
 * switches the reader to the edition tapped. openLocalEditionView records the current issue and
 * product, builds the first list from the controller's product issues and arrangement tables, and
 * attaches a click handler. Tapping a group row fills a second list from localEditionsGroups, with
 * a back entry at its head. Tapping a plain edition loads it if it differs from the current one
 * and then closes the picker. closeLocalEditionView hides the view, empties both lists and drops
 * the built entries; the activity and the latest instance are static and shared.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSArrangementGroup;
import com.lanretro.document.RCSArrangementProduct;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

public class RCSLocalEdition {

	// CONSTANTS
	private static final String BACK_BUTTON_TITLE  = "<Indietro";
	/**
	 * Product name of the synthetic back entry; the second list's click handler recognises that
	 * entry only by this name, so both uses must stay in step.
	 */
	private static final String BACK_BUTTON_TO_LOCAL_NAME  = "Locale";
	
	// PRIVATE ATTRIBUTES
	private static WeakReference<Activity> clientActivity;
	/**
	 * First-list entries in ascending arrangement position, filled by getAvailableLocalEditions
	 * and cleared and nulled by closeLocalEditionView.
	 */
	private	Vector<Edition>    availableLocalEdition;
	private WeakReference<Issue>   currentIssue;
	private WeakReference<RCSProduct> currentProduct;
	private RelativeLayout localEditionView;
	/**
	 * Group name to that group's member editions keyed by position; rebuilt on every list build
	 * and read when a group row is tapped.
	 */
	private	HashMap<String, TreeMap<Integer, Edition>> localEditionsGroups;
	/**
	 * Passed to every adapter built here, so both lists use the value given to the last
	 * openLocalEditionView call.
	 */
	private boolean   displayStar;

	// SINGLETON
	private static RCSLocalEdition instance = null;

	// CONSTRUCTOR	/////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public RCSLocalEdition(Activity activity){
		// Each construction replaces both the shared activity and the instance returned by
		// getInstance.
		clientActivity = new WeakReference<Activity>(activity);
		instance = this;
	}

	// SINGLETON	/////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public static RCSLocalEdition getInstance(){
		// Returns null until a constructor has run.
		return instance;
	}

	// PUBLIC		/////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public void openLocalEditionView(boolean isStar)
	{
		localEditionView = (RelativeLayout )clientActivity.get().findViewById(R.id.localEditionView);
		// Raised above its siblings before it is shown, so the picker draws over the document
		// pages.
		localEditionView.bringToFront();
		localEditionView.setVisibility(View.VISIBLE);
		displayStar = isStar;  

		DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
		currentIssue   = new WeakReference<Issue>(documentController.getCurrentIssue());
		// Captured here because the click handlers compare the tapped edition's product and issue
		// names against these to decide whether a reload is needed.
		currentProduct = new WeakReference<RCSProduct>(currentIssue.get().getProduct());
		//GET PAGE SELECTED
		int currentDocumentPosition = DocumentControllerMain.getDocumentGallery().getSelectedItemPosition();
		//CLEAR CURRENT PAGES AROUND
		DocumentControllerMain.getDocumentGallery().getIndex().clearPagesOnCurrentIssueAroundPage(currentDocumentPosition, false);
		// The date issue is set only when none is held yet, so later openings keep listing
		// editions for that first date even after the reader has switched edition.
		if(RCSApplication.getDateIssue()==null)
		{
			RCSApplication.setDateIssue(currentIssue.get());
		}
		setEditionList(RCSApplication.getDateIssue());	
		manageOmnitour();
	}

	/**
	 * Returns true only if the view was visible and has now been hidden; otherwise nothing changes
	 * and false is returned.
	 */
	public boolean closeLocalEditionView()
	{
		if(localEditionView!=null && localEditionView.getVisibility()==View.VISIBLE)
		{
			localEditionView.setVisibility(View.GONE);
			// Dropping the reference means a second call returns false until openLocalEditionView
			// finds the view again.
			localEditionView=null;			
			if(availableLocalEdition!=null)
			{
				availableLocalEdition.clear();
				availableLocalEdition = null;
			}
			resetFirstListView();
			resetSecondListView();
			RCSApplication.resetLocalEditonImages();
			System.gc();
			Thread.yield();
			return true;
		}
		else
		{
			return false;
		}
	}

	// UTILITY		/////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	private void resetSecondListView() {
		//GET LOCAL EDITION LIST CONTAINER SECOND
		LinearLayout listContainerLocalEditionSecond = (LinearLayout) clientActivity.get().findViewById(R.id.localEditionListContainerSecond);
		//DISPLAY EMPTY LIST
		if(listContainerLocalEditionSecond.getVisibility()==View.VISIBLE)
		{
			// Hidden but not GONE, so the container keeps its place in the layout.
			listContainerLocalEditionSecond.setVisibility(View.INVISIBLE);
		}

		ListView listViewEditions  = setListContainerProperties(R.id.localEditionListSecond);
		listViewEditions.setAdapter(null);
	}

	private void resetFirstListView() {
		LinearLayout listContainerLocalEditionSecond = (LinearLayout) clientActivity.get().findViewById(R.id.localEditionListContainer);
		//Reset il select
		listContainerLocalEditionSecond.setVisibility(View.VISIBLE);
		ListView listViewEditions  = setListContainerProperties(R.id.localEditionList);
		listViewEditions.setAdapter(null);
	}

	private void setEditionList(Issue issue){

		ListView listViewEditions  = setListContainerProperties(R.id.localEditionList);		
		setFirstListOnClickAction(listViewEditions);
		Vector<Edition>   editonList = getLocalEditions(currentIssue.get());
		EditionListAdapter  edizioneListAdapter = null;
		// With no editions the adapter stays null, so setting it leaves the first list empty.
		if(editonList!=null)
		{
			edizioneListAdapter = new EditionListAdapter(clientActivity.get(),
														 R.layout.list_item, 
														 editonList,
														 1,
														 this.displayStar,
														 R.id.localEditionList,
														 R.id.localEditionListSecond);
		}

		listViewEditions.setAdapter(edizioneListAdapter);
	}

	private void addBackButton(Vector<Edition> issueProductList, String productTitle, String productName){
		//Set next/back logic to passed object --> null ----> we need only to select left list
		Edition ed =new Edition( null, 0, new RCSProduct(productName, productTitle, RCSProduct.LOCAL,null,null, null,null, null) , false);
		ed.setTitleTextSize(16);
		issueProductList.insertElementAt( ed , 0);
	}

	private void setFirstListOnClickAction(ListView listViewEdition){
		listViewEdition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {

				Edition ed   = (Edition)view.getTag();
				//Handle list change
				if(ed.isGroup()==false)
				{
					// A reload happens only when the product name or the issue name differs;
					// tapping the current edition just closes the picker.
					if( !currentProduct.get().getName().equals(ed.getProduct().getName()) || !currentIssue.get().getIssueName().equals(ed.getIssueName()))
					{
						DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
						documentController.loadIssue(ed.getIssueName() , ed.getProduct(), new IssueLocalEditionDelegate());
						RCSDocumentLoadingRate loadingDelegate = (RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate();
						loadingDelegate.restartLoadingRate();
					}
					closeLocalEditionView();
					RCSMainActivity.getActivity().createActionBar(false);
				}			
				else
				{
					// Group rows carry the group's name as their product name (see the header
					// built in getAvailableLocalEditions), so it serves as the key here.
					TreeMap<Integer,Edition> secondColumn = localEditionsGroups.get( ed.getProduct().getName());
					if( secondColumn!=null && secondColumn.size()>0)
					{
						ListView listViewEdition  = setListContainerProperties(R.id.localEditionListSecond);
						setSecondListOnClickAction(listViewEdition);
						// values() come in ascending position order; the back entry is then put at
						// index 0, so it heads the list.
						Vector<Edition> issueProductList = new Vector<Edition>(secondColumn.values());		
						//ADD BACK BUTTON
						addBackButton(issueProductList,BACK_BUTTON_TITLE,BACK_BUTTON_TO_LOCAL_NAME);

						EditionListAdapter  editonListAdapter = new EditionListAdapter(clientActivity.get(),
								R.layout.list_item, 
								issueProductList,
								2 , displayStar, R.id.localEditionList,
								R.id.localEditionListSecond);
						listViewEdition.setAdapter(editonListAdapter);

						EditionListAdapter  editonListAdapterParent = (EditionListAdapter)parent.getAdapter();
						// Marks the tapped group row in the first list, then opens the second
						// container beside it or in its place.
						editonListAdapterParent.setItemAndResetView(position);
						setSecontListPosition(parent,view);	
					}
				}
			}
		});
	}

	private void setSecondListOnClickAction(ListView listViewEdition){
		listViewEdition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The back entry is told apart from real editions only by its product name.
				Edition ed = (Edition)view.getTag();
				//BACK BUTTON IS CLICKED ----> RESTORE LAYOUT
				if(ed.getProduct().getName().compareTo(BACK_BUTTON_TO_LOCAL_NAME)==0)
				{
					//GET LOCAL EDITION LIST CONTAINER FIRST
					LinearLayout listContainerLocalEditionFirst = (LinearLayout) ((Activity) clientActivity.get()).findViewById(R.id.localEditionListContainer);
					listContainerLocalEditionFirst.setVisibility(View.VISIBLE);
					//GET LOCAL EDITION LIST FIRST
					ListView listViewEditions    = (ListView) ((Activity) clientActivity.get()).findViewById(R.id.localEditionList);
					EditionListAdapter  localEditionAdapter = (EditionListAdapter)listViewEditions.getAdapter();
					localEditionAdapter.resetView();
					//DISPLAY EMPTY LIST
					LinearLayout listContainerLocalEditionSecond = (LinearLayout) ((Activity) clientActivity.get()).findViewById(R.id.localEditionListContainerSecond);
					// GONE, unlike the INVISIBLE used by resetSecondListView, so the container
					// also gives up its space.
					listContainerLocalEditionSecond.setVisibility(View.GONE);				
				}
				//Handle list change
				else if(ed.isGroup()==false)
				{
					if( !currentProduct.get().getName().equals(ed.getProduct().getName()) || !currentIssue.get().getIssueName().equals(ed.getIssueName()))
					{
						DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
						documentController.loadIssue(ed.getIssueName() , ed.getProduct(), new IssueLocalEditionDelegate());
						RCSDocumentLoadingRate loadingDelegate = (RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate();
						loadingDelegate.restartLoadingRate();
					}
					closeLocalEditionView();
					RCSMainActivity.getActivity().createActionBar(false);
				}			
			}
		});
	}

	private void manageOmnitour(){
		RCSOmnitour.Local();
	}

	private Vector<Edition> getLocalEditions(Issue currentIssue)  {
		// check if the list of productIssues exists and holds at least one entry
		Vector<RCSProductIssue> productIssues = RCSMainActivity.getActivity().getRCSController().getProductIssues();
		// With no product issues null is returned, and setEditionList then leaves the first list
		// empty.
		if(productIssues!=null && productIssues.size()>0)
		{
			getAvailableLocalEditions(productIssues,currentIssue);
			return this.availableLocalEdition;
		}
		return null;
	}

	private void getAvailableLocalEditions(Vector<RCSProductIssue> productIssues, Issue currentIssue){
		if(productIssues==null || productIssues.size()==0)
			return;

		HashMap<String, RCSArrangementProduct> arrangementProducts = RCSMainActivity.getActivity().getRCSController().getArrangementProduct();
		HashMap<String, RCSArrangementGroup>   arrangementGroup    = RCSMainActivity.getActivity().getRCSController().getArrangementGroup();

		// Cleared on every build, so groups from an earlier date never carry over.
		localEditionsGroups  = new HashMap<String, TreeMap<Integer, Edition>>();
		// Keyed by arrangement position through AscendingIntegerComparator; an entry put at a
		// position already taken replaces the earlier one.
		TreeMap<Integer, Edition> availableEditonList = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());

		for(int i=0;i<productIssues.size();i++)
		{
			RCSProductIssue productIssue = productIssues.elementAt(i);

			// Only the first non-empty product issue whose name matches the date issue, ignoring
			// case, is used; the break after its products stops the scan.
			if(productIssue!=null && productIssue.size()>0 && productIssue.getName().compareToIgnoreCase(RCSApplication.getDateIssue().getIssueName())==0)
			{				
				for(int j=0; j<productIssue.size();j++)
				{
					RCSProduct product = productIssue.elementAt(j);
					if(product!=null)
					{
						Edition ed =new Edition(  RCSApplication.getDateIssue().getIssueName(), i, product);
						// Marked current when its product name matches the current issue's
						// product, ignoring case.
						if(ed.getProduct().getName().compareToIgnoreCase(currentIssue.getProduct().getName())==0)
						{
							ed.setCurrentEdition(true);
						}

						// Only LOCAL products are listed; products of other types are skipped.
						if( product.getType().compareToIgnoreCase(RCSProduct.LOCAL)==0)
						{
							if( arrangementProducts.get(product.getName())==null)
							{
								// A product with no arrangement entry goes at position 100 in the
								// first list.
								availableEditonList.put(100, ed);
							}
							else if( arrangementProducts.get(product.getName()).getGroup()==null || arrangementProducts.get(product.getName()).getGroup().length()==0)
							{
								// A product arranged outside any group takes its in-group title
								// and its arranged position in the first list.
								product.setTitle(arrangementProducts.get(product.getName()).getTitleInsideGroup());
								availableEditonList.put(arrangementProducts.get(product.getName()).getPosition(), ed);
							}
							else 
							{			
								//Set second layer product
								if( localEditionsGroups.containsKey(arrangementProducts.get(product.getName()).getGroup()) == false)
								{
									// On the first member of a group, its group map is created and
									// a group header row is placed in the first list at the
									// group's own position.
									RCSArrangementGroup g = arrangementGroup.get(arrangementProducts.get(product.getName()).getGroup());
									TreeMap<Integer, Edition> group = new TreeMap<Integer, Edition>(new AscendingIntegerComparator());
									localEditionsGroups.put(g.getName(), group);	
									availableEditonList.put(g.getPosition(), new Edition( null, 0, new RCSProduct(g.getName(), g.getTitle(),null, null, null, null, null,null) , true));
								}
								//is current product --> select group
								if(ed.isCurrentEdition())
								{
									// get the group
									Edition edi = availableEditonList.get(arrangementGroup.get(arrangementProducts.get(product.getName()).getGroup()).getPosition());
									// When the current edition sits inside a group, the group's
									// header row is also marked current.
									edi.setCurrentEdition(true);
								}
								TreeMap<Integer, Edition> group = localEditionsGroups.get(arrangementProducts.get(product.getName()).getGroup());
								product.setTitle(arrangementProducts.get(product.getName()).getTitleInsideGroup());
								// Members are ordered by their own arranged position within the
								// group's map.
								group.put( arrangementProducts.get(product.getName()).getPosition(), ed);
							}
						}
					}
				}
				break;
			} 
		} // END FOR  
		// availableLocalEdition is replaced only when at least one entry was collected.
		if(availableEditonList.size() > 0){
			if(availableLocalEdition!=null){
				availableLocalEdition.clear();
			}
			availableLocalEdition = new Vector<Edition>(availableEditonList.values());
		}
	}


	/**
	 * Orders Integer keys ascending: compare(3, 7) gives -1, so 3 comes first. Equal keys, or a
	 * null on either side, give 0.
	 */
	class AscendingIntegerComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			int ret = 0;
			if (o1 != null &&  o2 != null) {
				Integer first = (Integer) o1;
				Integer second = (Integer) o2;
				if(first.intValue() != second.intValue()){
					ret = (second<first)?1:-1;
				}
			}
			return ret;
		}
	}

	/**
	 * Looks the list up again on every call and reapplies the same settings, so calling it
	 * repeatedly is harmless.
	 */
	private ListView setListContainerProperties(int listId){
		ListView listView  = (ListView)clientActivity.get().findViewById(listId);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return listView;
	}
	private void setSecontListPosition(AdapterView<?> parent, View view)
	{
		//GET LOCAL EDITION LIST CONTAINER SECOND
		LinearLayout listContainerLocalEditionSecond = (LinearLayout) clientActivity.get().findViewById(R.id.localEditionListContainerSecond);
		RelativeLayout.LayoutParams params;
		// On a smartphone the second list fills the parent and the first container is hidden, so
		// the two lists take turns on screen.
		if(RCSMainActivity.isSmartPhone()){
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			//GET LOCAL EDITION LIST FIRST
			LinearLayout listContainerLocalEdition = (LinearLayout) clientActivity.get().findViewById(R.id.localEditionListContainer);
			listContainerLocalEdition.setVisibility(View.GONE);
		}else{ //LIST VIEW IS OPEN ON THE CLICK
			// On larger screens the second list opens level with the tapped row: with a parent top
			// of 40 and a row top of 120, the top margin is 165.
			int topLevel = parent.getTop() + view.getTop();
			params = (RelativeLayout.LayoutParams)listContainerLocalEditionSecond.getLayoutParams();
			params.setMargins(5,topLevel+5, 0, 5);
		}
		//WRITE VALUE
		listContainerLocalEditionSecond.setLayoutParams(params);
		listContainerLocalEditionSecond.setVisibility(View.VISIBLE);
	}
}
