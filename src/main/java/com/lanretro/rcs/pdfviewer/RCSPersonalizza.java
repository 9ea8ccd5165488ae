/*
 * Shows an overlay listing local editions and switches the open issue to the one the user picks.
 * The list is built from the controller's arrangement products and groups: plain editions and one
 * header per group are ordered by position in the first list. Tapping a group header fills a
 * second list with that group's members under a back entry. The constructor stores the activity
 * and itself in static fields that every view lookup uses, and openPersonalizzaView must run
 * before any click, since it sets currentProduct and the stored date issue.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.IIssueDelegate;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSArrangementGroup;
import com.lanretro.document.RCSArrangementProduct;
import com.lanretro.document.RCSProduct;
import com.lanretro.rcs.viewer.R;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class RCSPersonalizza implements IIssueDelegate {	
	public static final String  BACK_BUTTON_TITLE = "<Indietro";
	private static final String BACK_BUTTON_TO_LOCAL_NAME = "Locale";
	
	/**
	 * Held weakly so the activity can still be collected; every get() in this class assumes it is
	 * still alive, and each new constructor call replaces both static fields.
	 */
	private static WeakReference<Activity> clientActivity;
	private static RCSPersonalizza instance;
	
	private RelativeLayout personalizzaView;
	private RCSProduct	   currentProduct;
	
	private Vector<Edition>					  availableLocalEdition;
	private HashMap<String,TreeMap<Integer,Edition>>	localEditionsGroups;

	
	public RCSPersonalizza(Activity clientActivity) {
		RCSPersonalizza.clientActivity = new WeakReference<Activity>(clientActivity);
		RCSPersonalizza.instance = this;
	}
	
	public static RCSPersonalizza getInstance() {
		return instance;
	}
	
	/**
	 * The date issue is filled only when empty, so an earlier stored date issue wins, and its
	 * issue name is the one loaded for any edition picked here.
	 */
	public void openPersonalizzaView() {
		personalizzaView = (RelativeLayout)clientActivity.get().findViewById(R.id.personalizzaView);
		personalizzaView.bringToFront();
		personalizzaView.setVisibility(View.VISIBLE);
		
		DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();		
		currentProduct = documentController.getCurrentIssue().getProduct();
		if (RCSApplication.getDateIssue() == null)
			RCSApplication.setDateIssue(documentController.getCurrentIssue());
		
		setEditionList();
		manageOmnitour();
	}
	
	private void manageOmnitour() {
		RCSOmnitour.Personalizza() ;
	}
	
	/**
	 * Acts only while the panel is visible, so a second call does nothing; personalizzaView is set
	 * to null and looked up again on the next open.
	 */
	public void closePersonalizzaView() {
		if (personalizzaView != null && personalizzaView.getVisibility()== View.VISIBLE) {
			personalizzaView.setVisibility(View.GONE);
			personalizzaView = null;

			if (availableLocalEdition != null) {
				availableLocalEdition.clear();
				availableLocalEdition = null;
			}
			resetFirstListView();
			resetSecondListView();
			RCSApplication.resetLocalEditonImages();
			System.gc();
			Thread.yield();
		}
	}
	
	/**
	 * The second list is hidden as INVISIBLE here, while the back entry hides it as GONE; its
	 * adapter is dropped in both cases.
	 */
	private void resetSecondListView() {	
		LinearLayout localEditionListContainerSecond = (LinearLayout)clientActivity.get().findViewById(R.id.personalizzaListContainerSecond);
		if (localEditionListContainerSecond.getVisibility() == LinearLayout.VISIBLE)
			localEditionListContainerSecond.setVisibility(LinearLayout.INVISIBLE);
		
		ListView listView = setListContainerProperties(R.id.personalizzaListSecond);
		listView.setAdapter(null);
	}

	private void resetFirstListView() {
		ListView listView = setListContainerProperties(R.id.personalizzaList);
		listView.setAdapter(null);
	}
	
	/**
	 * When getLocalEditions returns null, a null adapter is set and the first list shows nothing.
	 * The first list passes 1 to the adapter and the group list passes 2.
	 */
	private void setEditionList() {	
		ListView listView = setListContainerProperties(R.id.personalizzaList);
		setFirstListOnClickAction(listView);
		
		Vector<Edition> editions = getLocalEditions();  
		EditionListAdapter editionListAdapter = null;
		if (editions != null) 
			editionListAdapter  = new EditionListAdapter(clientActivity.get(), R.layout.list_item, editions, 1, true, R.id.personalizzaList, R.id.personalizzaListSecond);
	
		listView.setAdapter(editionListAdapter);
	}

	/**
	 * The back entry is a LOCAL product whose name is buttonName and whose title is buttonTitle.
	 * Inserting it at index 0 puts it above the group members, and the second list recognises it
	 * only by that name.
	 */
	private void addBackButton(Vector<Edition> editionList, String buttonTitle, String buttonName) {
		Edition ed = new Edition(null, 0, new RCSProduct(buttonName, buttonTitle, RCSProduct.LOCAL, null,null,null,null,null), false);
		ed.setTitleTextSize(16);
		editionList.insertElementAt(ed, 0);
	}
	
	private void setFirstListOnClickAction(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Edition edition = (Edition)view.getTag();				
				if (edition.isGroup() == false) {
					// A new issue is loaded only when the chosen product differs from the one
					// open; picking the current edition just closes the panel and the options
					// screen.
					if (!TextUtils.equals(currentProduct.getName(), edition.getProduct().getName())) {						
						DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
						documentController.loadIssue(RCSApplication.getDateIssue().getIssueName(), 
								edition.getProduct(), new IssueLocalEditionDelegate());
						
						((RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
					}
					closePersonalizzaView();
					RCSOptions.getActivity().closeOptionActivityWithSubscriptionCheck();
				} else {
					// Groups are keyed by group name; a missing or empty group leaves the click
					// without effect.
					TreeMap<Integer,Edition> localEditionGroup = localEditionsGroups.get(edition.getProduct().getName());
					if (localEditionGroup != null && localEditionGroup.size() > 0) {
						ListView listView = setListContainerProperties(R.id.personalizzaListSecond);
						setSecondListOnClickAction(listView);
						Vector<Edition> groupEditon = new Vector<Edition>(localEditionGroup.values());
						addBackButton(groupEditon, BACK_BUTTON_TITLE, BACK_BUTTON_TO_LOCAL_NAME);
						EditionListAdapter editionListAdapter  = 
							new EditionListAdapter(clientActivity.get(), R.layout.list_item, groupEditon, 
									2, true, R.id.personalizzaList, R.id.personalizzaListSecond);

						listView.setAdapter(editionListAdapter);	
						
						// The first list's adapter is given the clicked position before the second
						// list is placed next to that row.
						EditionListAdapter adapter =(EditionListAdapter)parent.getAdapter();
						adapter.setItemAndResetView(position);

						setSecontListPosition(parent, view);
					}
				}		
			}
			
		});
	}

	private void setSecondListOnClickAction(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Edition edition = (Edition)view.getTag();
				// The back entry shows the first list again, resets its adapter and removes the
				// second list from layout.
				if (edition.getProduct().getName().compareTo(BACK_BUTTON_TO_LOCAL_NAME) == 0) {
					((LinearLayout)clientActivity.get().findViewById(R.id.personalizzaListContainer)).setVisibility(View.VISIBLE);
          
					ListView localEditionList = (ListView)clientActivity.get().findViewById(R.id.personalizzaList);
					EditionListAdapter adapter = (EditionListAdapter)localEditionList.getAdapter();
					adapter.resetView();
					
					((LinearLayout)clientActivity.get().findViewById(R.id.personalizzaListContainerSecond)).setVisibility(View.GONE);
				} else 
				if (edition.isGroup() == false) {
					if (!TextUtils.equals(currentProduct.getName(), edition.getProduct().getName())) {						
						DocumentControllerMain documentController = RCSMainActivity.getActivity().getRCSController();
						documentController.loadIssue(RCSApplication.getDateIssue().getIssueName(), 
								edition.getProduct(), new IssueLocalEditionDelegate());
						
						((RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
					}
					closePersonalizzaView();
					RCSOptions.getActivity().closeOptionActivityWithSubscriptionCheck();
				}				
			}			
		});
	}
	
	/**
	 * The list is rebuilt on each call. When nothing qualifies the field stays as it was, and
	 * after closePersonalizzaView that is null.
	 */
	private Vector<Edition> getLocalEditions() {
		getAvailableLocalEditions();
		return availableLocalEdition;
	}
	
	// Builds the top-level list of local editions; grouped editions are collected per group
	private void getAvailableLocalEditions() {
		HashMap<String,RCSArrangementProduct> arrangementProducts = RCSMainActivity.getActivity().getRCSController().getArrangementProduct();
		HashMap<String,RCSArrangementGroup>		  arrangementGroup = RCSMainActivity.getActivity().getRCSController().getArrangementGroup();

		localEditionsGroups = new HashMap<String, TreeMap<Integer,Edition>>();
		// Keyed by position, so values come out in ascending position order. A group header and a
		// standalone edition share this map, and equal positions replace the earlier entry.
		TreeMap<Integer, Edition> availableLocalEditionTreeMap = new TreeMap<Integer, Edition>(new RCSPersonalizza.AscendingIntegerComparator());
		
		Set<String> keysSet = arrangementProducts.keySet(); 
		Object[] keys = keysSet.toArray();
		for (int j = 0; j < keys.length; j++) {
			RCSArrangementProduct arrangementProduct = arrangementProducts.get(keys[j]);
			// Skips the main product and members of the group MAGAZINE, matched without regard to
			// case.
			if (arrangementProduct.isMainProduct() == false && 
					(arrangementProduct.getGroup() == null || 
					(arrangementProduct.getGroup().compareToIgnoreCase("MAGAZINE") != 0))) {
				RCSProduct localProduct = new RCSProduct();
				Edition ed = new Edition(RCSApplication.getDateIssue().getIssueName(), 0, localProduct);
				// An empty group name counts as no group.
				if (arrangementProduct.getGroup() == null || arrangementProduct.getGroup().length() == 0) {					
					localProduct.setTitle(arrangementProduct.getTitleInsideGroup());
					localProduct.setName(arrangementProduct.getName());
					localProduct.setType(RCSProduct.LOCAL);
					availableLocalEditionTreeMap.put(arrangementProduct.getPosition(), ed);
				} else {
					
					// The first member seen for a group creates its map and a header edition
					// flagged as group at the group's position. The group must exist in
					// arrangementGroup, or g is null here.
					if (localEditionsGroups.containsKey(arrangementProduct.getGroup()) == false) {
						RCSArrangementGroup g = arrangementGroup.get(arrangementProduct.getGroup());
						TreeMap<Integer,Edition> group = new TreeMap<Integer,Edition>(new AscendingIntegerComparator());
						localEditionsGroups.put(g.getName(), group);
						availableLocalEditionTreeMap.put(g.getPosition(), new Edition(null, 0, new RCSProduct(g.getName(), g.getTitle(), null, null, null, null, null, null), true));
					}
					
					TreeMap<Integer, Edition> group = localEditionsGroups.get(arrangementProduct.getGroup());
					localProduct.setTitle(arrangementProduct.getTitleInsideGroup());
					localProduct.setName(arrangementProduct.getName());
					localProduct.setType(RCSProduct.LOCAL);
					group.put(arrangementProduct.getPosition(), ed);				
				}								
			}
		}		
		
		// An empty result leaves the previous list in place instead of replacing it with an empty
		// one.
		if (availableLocalEditionTreeMap.size() > 0) {
			if (availableLocalEdition != null)
				availableLocalEdition.clear();
			
			availableLocalEdition = new Vector<Edition>(availableLocalEditionTreeMap.values());
		}
		
	}
	
	/**
	 * Orders Integer keys ascending and returns 0 when the keys are equal or either is null. For
	 * example, compare(3, 7) gives -1 because 7 < 3 is false, so 3 sorts first.
	 */
	class AscendingIntegerComparator implements Comparator<Object> {
	    public int compare(Object key1, Object key2) {
	    	int ret = 0;
	    	if (key1 != null && key2 != null) {
	    		Integer i1 = (Integer)key1;
	    		Integer i2 = (Integer)key2;
	    		if (i1.intValue() != i2.intValue()) ret = (i2 < i1)? 1 : -1;
	    	}
	    	return ret;    			            	
	    }
	}
	
	/**
	 * Used both to configure a list and just to fetch it, because it always returns the ListView
	 * it found after setting fading edges, focusable items and no overscroll.
	 */
	private ListView setListContainerProperties(int listViewID) {
		ListView listView = (ListView)clientActivity.get().findViewById(listViewID);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return listView;
	}
	
	/**
	 * On a phone the second list fills the panel and the first is hidden. Otherwise it is aligned
	 * to the clicked row: parent top 40 and row top 120 give a top margin of 165.
	 */
	private void setSecontListPosition(AdapterView<?> parent, View view) {
		LinearLayout personalizzaListContainerSecond = (LinearLayout)clientActivity.get().findViewById(R.id.personalizzaListContainerSecond);
		RelativeLayout.LayoutParams params;
		if (RCSMainActivity.isSmartPhone()) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((LinearLayout)clientActivity.get().findViewById(R.id.personalizzaListContainer)).setVisibility(View.GONE);
		} else {
			int yOffset = parent.getTop() + view.getTop();
			params = (RelativeLayout.LayoutParams) personalizzaListContainerSecond.getLayoutParams();
			params.setMargins(5, yOffset+5, 0, 5);
		}	
		personalizzaListContainerSecond.setLayoutParams(params);
		personalizzaListContainerSecond.setVisibility(LinearLayout.VISIBLE);		
	}

	@Override
	public void didFinishLoadIssue(Issue issue) {
		// ignore		
	}

	/**
	 * The delegate is detached first. The title falls back to "", so edizione is never null, and
	 * an empty title selects the network error alert instead of the missing edition alert.
	 */
	@Override
	public void didFailLoadIssue(final Issue issue) {
		if (issue != null)
			issue.setIssueDelegate(null);
		String productTitle = "";
		if (issue != null && issue.getProduct() != null && issue.getProduct().getTitle() != null) {
			productTitle = issue.getProduct().getTitle();
		}
		final String edizione = productTitle;
		// Views and alerts are changed on the UI thread, since this callback may arrive on another
		// thread.
		clientActivity.get().runOnUiThread(new Runnable() {			
			public void run() {

				DocumentGallery documentGallery = (DocumentGallery)clientActivity.get().findViewById(R.id.lanretroGallery);
				documentGallery.setVisibility(View.VISIBLE);
				// The gallery is shown again and its wait view hidden, so the failed load does not
				// leave it covered.
				documentGallery.hideWaitView();

				if (edizione != null && edizione.length() > 0 ) {
					String noEditonTitle = DocumentControllerMain.getAppMessage().getNoEditionTitle(RCSMainActivity.getActivity(), edizione);
					String noEditonMSG = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_content_loading_error_text",R.string.noEditonMSG, RCSMainActivity.getActivity());  
					CustomAlerts.showAlert(noEditonTitle, noEditonMSG, RCSMainActivity.getActivity());
				} else {
					String noEditonNoNetworkTitle = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_net_error_title",R.string.noEditonNoNetworkTitle,RCSMainActivity.getActivity());
					String noEditonNoNetworkMSG = ((RCSMessage)DocumentControllerMain.getAppMessage()).getText("alert_net_error_text",R.string.noEditonNoNetworkMSG,RCSMainActivity.getActivity());
					CustomAlerts.showAlert(noEditonNoNetworkTitle, noEditonNoNetworkMSG, RCSMainActivity.getActivity());
				}
			}
		});				
	}
}
