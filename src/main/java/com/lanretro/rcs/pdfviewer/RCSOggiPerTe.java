/*
 * Runs the "oggi" panel: a WebView inside the oggiView layout, opened and closed by a toolbar
 * image button or by a background button. CustomWebClient handles each link the page follows.
 * Market links and links under the custom scheme named by the protocolName string resource go to
 * the store, the browser, the profile or subscription screens, or open an issue page in the
 * gallery. Every other link loads inside the WebView. The button, WebView and scheme prefix are
 * static and shared. The constructor must run first, because it sets the prefix before the client
 * copies it, and setOggiPerTeImageButton must run before the static display methods use the
 * button.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductIssue;
import com.lanretro.rcs.viewer.R;

import java.util.Vector;

public class RCSOggiPerTe implements View.OnClickListener 
{
	public static ImageView oggiPerTeImageButton = null;
	
	private static String PROTOCOL_NAME = null;
	public static WebView oggiWeb = null;
	
	private class CustomWebClient extends WebViewClient
	{	        
	    /**
	     * These prefixes are built when the client is created in intWebView, right after
	     * PROTOCOL_NAME is read, so a later change to PROTOCOL_NAME has no effect on them.
	     */
	    private String PROTOCOL_WEB = PROTOCOL_NAME + "://web";
	    private String PROTOCOL_ACCOUNT = PROTOCOL_NAME + "://account";
	    private String PROTOCOL_REGISTRAZIONE = PROTOCOL_NAME + "://registrazione";
	    private String PROTOCOL_ABBONAMENTO = PROTOCOL_NAME + "://abbonamento";
	    private String PROTOCOL_SFOGLIA = PROTOCOL_NAME + "://sfoglia";
	    private String PROTOCOL_ITUNES = PROTOCOL_NAME + "://itunes";
	    
	    /**
	     * Returns true in every branch, so the WebView never loads a link on its own; ordinary
	     * links are loaded explicitly in the last branch.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	            if(url.startsWith("market://"))
	            {
	            	Intent market_intent = new Intent(Intent.ACTION_VIEW, 	Uri.parse(url));
	            	try{
	            		RCSMainActivity.getActivity().startActivity(market_intent);
	            	}catch(ActivityNotFoundException e){
	            		LogHandler.log("RCSOggiPerTe.shouldOverrideUrlLoading", 16, e);
	            	}
	            	
	                hideOggiPerTeView();
	                
	            }
	            else if(url.startsWith(PROTOCOL_ITUNES)){
	            	
	            	String webUrl = url.substring(PROTOCOL_ITUNES.length() + 1);
                    Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    RCSMainActivity.getActivity().startActivity(web_intent);
	            	
	                hideOggiPerTeView();
	                
	            }
	            else if(url.startsWith(PROTOCOL_WEB))
	            {
	            	 String webUrl = url.substring(PROTOCOL_WEB.length() + 1);
	                 Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
	                 RCSMainActivity.getActivity().startActivity(web_intent);
	                     
	                 hideOggiPerTeView();
	            	
	            } 
	            else if(url.startsWith(PROTOCOL_ACCOUNT))
	            {
	            	// Account and registration links both open the profile screen.
	            	RCSMainActivity.getActivity().showProfilo();
	            	
	                hideOggiPerTeView();
	            }
	            else if(url.startsWith(PROTOCOL_REGISTRAZIONE)){
	            	
	            	RCSMainActivity.getActivity().showProfilo();
	            	
	                hideOggiPerTeView();
	                
	            }
	            else if(url.startsWith(PROTOCOL_ABBONAMENTO)){
	            	
	            	RCSMainActivity.getActivity().showAbbonamento();
	            	
	                hideOggiPerTeView();
	                
	            }
	            else if(url.startsWith(PROTOCOL_SFOGLIA)){
	            	
	            	 // The panel is hidden even when the link carries no issue data after the
	            	 // prefix.
	            	 if(url.length() > PROTOCOL_SFOGLIA.length() + 1){
	                	 
	            		 // Path after the protocol: issue/product/page
	            		 String sfogliaInfo = url.substring(PROTOCOL_SFOGLIA.length() + 1);
	            		 String issue = null;
		                 String product = null;
		                 String page = null;
		                 
		                 
		                 // Splits "ISSUE/PRODUCT/PAGE". For example, "A/B/5" gives issue "A",
		                 // product "B" and page "5", while "A/B" gives no page and "A" alone
		                 // leaves product null, so nothing is opened.
		                 int separatorIndex = sfogliaInfo.indexOf("/");
	            		 
		                 if(separatorIndex > 0)
	            		 {
		                	 issue = sfogliaInfo.substring(0, separatorIndex);
		                	 
		                	 if(sfogliaInfo.length() > separatorIndex + 1)
		                	 {
		                		 sfogliaInfo = sfogliaInfo.substring(separatorIndex + 1);
		                		 separatorIndex = sfogliaInfo.indexOf("/");
		                		 
		                		 if(separatorIndex > 0)
		                		 {
		                			 product = sfogliaInfo.substring(0, separatorIndex);
		                			 
		                			 if(sfogliaInfo.length() > separatorIndex + 1)
		                			 {
		                				 page = sfogliaInfo.substring(sfogliaInfo.indexOf("/") + 1);
		                			 }
		                		 }
		                		 else
		                		 {
		                			 product = sfogliaInfo;
		                		 }
		                	 }
	            		 }
		                 
		                 // A link opens an issue only when both issue and product were parsed;
		                 // page may be absent.
		                 if(issue != null && product != null){
		                	 laodIssueByProductAndPage(issue, product, page);
		                 }
	                 }
	                
	            	hideOggiPerTeView();
	            	
	            }else{
	            	view.loadUrl(url);
	            }
	            
	            return true;
	    }
	    
	    /**
	     * When the named issue and product are already open, it only jumps within the gallery.
	     * Otherwise it searches the product issues for a name match and then that issue's
	     * products, loads the match and restarts the loading-rate counter. The page number in the
	     * link counts from 1, so page "5" becomes index 4. A non-numeric page makes parseInt
	     * throw, and nothing here catches it.
	     */
	    private void laodIssueByProductAndPage(String issue, String product, String page){

	    	 DocumentGallery gallery = (DocumentGallery) DocumentControllerMain.getDocumentGallery();
        	 DocumentControllerMain iS = RCSMainActivity.getActivity().getRCSController();
        	 Issue currentIssue = iS.getCurrentIssue();
             RCSProduct currentProduct = (RCSProduct)currentIssue.getProduct();

        	 if(currentIssue.getIssueName().compareToIgnoreCase(issue) == 0 && currentProduct.getName().compareToIgnoreCase(product) == 0){
        		 
            	 if(page != null){
            		 gallery.jumpToPage(Integer.parseInt(page) - 1);
            	 }else{
            		 // A link without a page returns the current issue to its first page.
            		 gallery.jumpToPage(0);
            	 }
                 
        	 }else{
              
        		 Vector<RCSProductIssue> productIssues = iS.getProductIssues();
            	 
            	 for(int i=0; i<productIssues.size(); i++){
            		 if(productIssues.elementAt(i).getName().compareToIgnoreCase(issue)==0){
                		 Vector<RCSProduct> products = productIssues.elementAt(i);
                         for(int j=0; j<products.size(); j++){
                        	 if(products.elementAt(j).getName().compareToIgnoreCase(product)==0){
                            	 iS.loadIssue(productIssues.elementAt(i).getName(), (RCSProduct) products.elementAt(j), null);

                                 ((RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
                                 
                                 if(page != null){
                    				 gallery.setGalleryStartPoint(Integer.parseInt(page) - 1);
                        		 }
                                 
                            	 // Ends only the product search; the outer loop goes on checking
                            	 // the remaining issues.
                            	 break;
                        	 }
                         }
            		 }
            	 }
        	 }
	    
	 }
	        
	}
	
	/**
	 * Order matters: intWebView sets the scheme prefix before the client copies it, and the button
	 * is created last with the platform action-button style.
	 */
	public RCSOggiPerTe(Context context)
	{
		intWebView();
		
		Button oggiButtonBackground = (Button) RCSMainActivity.getActivity().findViewById(R.id.oggiButtonBackground);
		
		// A tap on the background button outside the panel closes it.
		oggiButtonBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideOggiPerTeView();
			}
		});
		
		oggiPerTeImageButton = new ImageView(context, null, android.R.attr.actionButtonStyle);
	}
	
	private void intWebView(){
   	
		PROTOCOL_NAME = RCSMainActivity.getActivity().getString(R.string.protocolName);
       	
       	oggiWeb = (WebView) RCSMainActivity.getActivity().findViewById(R.id.oggiWebView);
        oggiWeb.setWebViewClient(new CustomWebClient());
        oggiWeb.getSettings().setJavaScriptEnabled(true);
        oggiWeb.getSettings().setSupportZoom(false);
        oggiWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        oggiWeb.getSettings().setBuiltInZoomControls(false);
        oggiWeb.getSettings().setDisplayZoomControls(false);
        oggiWeb.getSettings().setUseWideViewPort(true);
	}
	
	/**
	 * The button starts invisible and becomes visible only through displayOggiPerTeIcon. Its
	 * layout listener moves the panel container under it whenever the button's bounds change.
	 */
	public ImageView setOggiPerTeImageButton(){
		
		oggiPerTeImageButton.setImageResource(R.drawable.oggi);
		oggiPerTeImageButton.setBackgroundColor(Color.TRANSPARENT);
		oggiPerTeImageButton.setPadding(0, 0, 0, 0);
		oggiPerTeImageButton.setVisibility(View.INVISIBLE);
		oggiPerTeImageButton.setOnClickListener(this);
		
		oggiPerTeImageButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				// All-zero bounds mean the button has not been laid out yet, so no position is
				// reported.
				if(!(left == 0 && top == 0 && right == 0 && bottom == 0)){
					int []location = new int[2];
					
					v.getLocationOnScreen(location);
					
					informButtonLocation(location[0] - 84, location[1]);
				}
				
			}
		});
		
		return oggiPerTeImageButton;
	}
	
	/**
	 * Runs 200 ms later on the application handler and gives the container a fixed 237 by 300
	 * size. Only the x value is used, as the left margin; the panel is then brought to the front.
	 */
	private static void informButtonLocation(final int cx, final int cy)
	{
		RCSApplication.getApplicationHandler().postDelayed(new Runnable()
        {  
                @Override
                public void run()
                {					
	        		RelativeLayout oggiViewContainer = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.oggiViewContainer);
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(237, 300);
			        params.setMargins(cx, 0, 0, 0);
			        
			        oggiViewContainer.setLayoutParams(params);
			        oggiViewContainer.refreshDrawableState();
			        oggiViewContainer.invalidate();
                	
        			RelativeLayout oggiView = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.oggiView);
        			oggiView.bringToFront();
                }
        }, 200);
	}
	 
	/**
	 * Expects the button's tag to hold the MenuItem that shows it; the item and the button are
	 * made visible together.
	 */
	public static void displayOggiPerTeIcon(){
		
		MenuItem item = (MenuItem) oggiPerTeImageButton.getTag();
		
		oggiPerTeImageButton.setVisibility(View.VISIBLE);
		item.setVisible(true);
	}
	
	/**
	 * The URL is loaded only when the panel is being opened, so a call while it is already visible
	 * leaves the current page in place.
	 */
	public static void displayOggiPerTeView(String url){

		RelativeLayout oggiView = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.oggiView);
		
		if(oggiView.getVisibility() != View.VISIBLE){
			
			oggiPerTeImageButton.setImageResource(R.drawable.oggi_selected);
			oggiView.setVisibility(View.VISIBLE);
			
			oggiWeb.loadUrl(url);
		}
	}
	
	public static void hideOggiPerTeView(){
		
		RelativeLayout oggiView = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.oggiView);
		
		if(oggiView.getVisibility() == View.VISIBLE){
			oggiPerTeImageButton.setImageResource(R.drawable.oggi);
			oggiView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the panel and its icon without loading anything, so reopening shows the page last
	 * loaded.
	 */
	@Override
	public void onClick(View view) {
		
		RelativeLayout oggiView = (RelativeLayout) RCSMainActivity.getActivity().findViewById(R.id.oggiView);
		
		if(oggiView.getVisibility() != View.VISIBLE){
			oggiPerTeImageButton.setImageResource(R.drawable.oggi_selected);
			oggiView.setVisibility(View.VISIBLE);	
			
		}else{
			oggiPerTeImageButton.setImageResource(R.drawable.oggi);
			oggiView.setVisibility(View.GONE);
		}
	}
	
}
