/*
 * Loads an article banner advertisement into an ADVView when the adv string resource enables it.
 * The constructor and restart run the same steps: read the flag, build an invisible, horizontally
 * centred view, take the articlebanner URL from the MobilePayClient settings, fill in a random
 * number and hand the connection properties to the view. When the result arrives in
 * onRemoteCallComplete, the cached image is copied to a file whose path getadvpath returns.
 * restart releases the view and deletes that file before loading again.
 */
package com.lanretro.rcs.pdfviewer;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.ADVManager.ADVView;
import com.lanretro.rcs.ADVManager.IADVLoader;
import com.lanretro.rcs.ADVManager.ImageProperties;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class RCSArticleBanner implements IADVLoader {
	private final String advLocalFolder = "ADV/ARTICLEBANNER";
	private final String advLocalName = "advArticleBanner";
	private ADVView advArticleView = null;
	private boolean isADVEnabled = false;
	private String advertismentImagePath ="";
	private WeakReference<RCSMainActivity> clientActivity = null;

	
	
	public RCSArticleBanner(RCSMainActivity clientActivity){
		this.clientActivity = new WeakReference<RCSMainActivity>(clientActivity);
		advertismentImagePath ="";
		checkADVStatus();
		if(isADVEnabled){
			setADVArticle();
			String RN = RCSMainActivity.generateRandomADVNumber();
			setupADVArticle(RN);
		}
	}
	
	/**
	 * Deletes the image copied by the last onRemoteCallComplete, clears the path and repeats the
	 * constructor's load steps; a failure while deleting is only logged.
	 */
	public void restart(){
		releasemem();
		try{
			if(!advertismentImagePath.isEmpty()){
				File advImg = new File(advertismentImagePath);
				if(advImg.exists()){
					advImg.delete();
				}
			}
		}catch(Throwable tr){
			LogHandler.log("Reader.restart", 16,tr);
		}
		advertismentImagePath = "";
		checkADVStatus();
		if(isADVEnabled){
			setADVArticle();
			String RN = RCSMainActivity.generateRandomADVNumber();
			setupADVArticle(RN);
		}
	}
	
	
	private void checkADVStatus(){
		String advEnable = RCSMainActivity.getActivity().getString(R.string.adv);
		// Matching ignores case, so "TRUE" or "Yes" enables ads and any other value disables them.
		if(advEnable.compareToIgnoreCase("true") == 0 || advEnable.compareToIgnoreCase("yes") == 0)
        {
			isADVEnabled = true;
        }else{
        	isADVEnabled = false;
        }
	}
	
	private void setADVArticle(){
		try{
			advArticleView = new ADVView(clientActivity.get());
			RelativeLayout.LayoutParams advViewParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			advViewParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
			advArticleView.setLayoutParams(advViewParameters);
			advArticleView.setVisibility(ImageView.INVISIBLE);
			
		}catch(Throwable tr){
			LogHandler.log("Reader.setADVArticle", 16,tr);
		}
	}
	
	private String getADVPath(String advType){
		try{
			MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
			HashMap<String, HashMap<String, String>> advSettings = mobilePayClient.getADV();
			// If the settings are absent, or the requested type is missing and the lookup throws
			// into the catch, null is returned; callers treat both cases as no banner.
			if (advSettings == null){
				return null;
			}else{
				return advSettings.get(advType).get("path");
			}	
		}catch(Throwable tr){
			LogHandler.log("SplashScreen.getADVPath", 16,tr);
			return null;
		}
	}
	
	private void setupADVArticle(String randomNumber){
		try{
			String advSplashURL;
			if(isADVEnabled){
				advSplashURL = getADVPath("articlebanner");

				if (advSplashURL == null){
					advertismentImagePath ="";
				}else{
					// Every occurrence of @RANDOMNUMBER is replaced; for example, with random
					// number 4821 each placeholder in the URL becomes 4821.
					advSplashURL = advSplashURL.replace("@RANDOMNUMBER", randomNumber);
					ConnectionProperties articleConnectionProperty = new ConnectionProperties();
		        	articleConnectionProperty.addProperty("mainURL", advSplashURL);
		        	articleConnectionProperty.addProperty("fileName", advLocalName);
					articleConnectionProperty.addProperty("localFolder", advLocalFolder);
					articleConnectionProperty.addProperty("timeout", "15");
					articleConnectionProperty.addProperty("context", clientActivity.get());
					articleConnectionProperty.addProperty("ADVView", advArticleView);
					advArticleView.setCookiesContext(clientActivity.get());
					// The download is saved as advArticleBanner under ADV/ARTICLEBANNER, and this
					// object is passed as the IADVLoader whose onRemoteCallComplete receives the
					// result.
					advArticleView.setup(articleConnectionProperty,this);
				} 
			}
		}catch(Throwable tr){
			LogHandler.log("ArticleDetailsActivity.setupADVArticle", 16,tr);
		}
	}
	
	/**
	 * Copies sourceFile into destFile through file channels and creates the destination first if
	 * needed. Each IOException is printed rather than thrown, so the caller gets no signal that
	 * the copy failed.
	 */
	public static void copyFile(File sourceFile, File destFile) {
	    if (!destFile.exists()) {
	        try {
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    FileChannel source = null;
	    FileChannel destination = null;
	    long count = 0;
	    try { 
	    	 source = new FileInputStream(sourceFile).getChannel();
			
			 destination = new FileOutputStream(destFile).getChannel();

			
			// transferFrom may move fewer bytes than asked, so the loop asks again for the
			// remaining size-count bytes at offset count. For example, with size 10 and a first
			// transfer of 6, the next request is 4 bytes at offset 6.
			long size = source.size();              
			
	        while((count += destination.transferFrom(source, count, size-count))<size);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    finally {
	    	// Each channel is closed in its own try, so a failure closing one does not skip the
	    	// other.
	    	if(source != null){
	    		try {
					source.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(destination != null){
	    		try {
					destination.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}

	@Override
	public void onRemoteCallComplete(ImageProperties imageProperties) {
		try{
			// Only a valid image is shown; a null result or any other status clears the path, so
			// getadvpath returns an empty string.
			if(imageProperties != null && imageProperties.getImageStatus() == ImageProperties.IMAGE_VALID ){
				if(advArticleView!=null){
					advArticleView.setADVImageSize();
					advArticleView.setADVImageBitmap(0,advArticleView.getLayoutParams().width, advArticleView.getLayoutParams().height);
					// defaulImage is copied to a name ending in the current random ADV number, and
					// any old file with that name is replaced; the path is recorded even if the
					// source is missing.
					String sTemp = clientActivity.get().getFilesDir().getAbsolutePath()+"/"+advLocalFolder+"/"+"defaulImage";
					File src = new File(sTemp);
					String sTempDest = clientActivity.get().getFilesDir().getAbsolutePath()+"/"+advLocalFolder+"/"+"defaulImagenat"+RCSMainActivity.getRandomADVNumber();
					File dst = new File(sTempDest);
					if(dst.exists()){
						dst.delete();
					}
					if (src.exists()){
						copyFile(src, dst);
					}
					advertismentImagePath = sTempDest;
				}else{
					advertismentImagePath ="";
				}
			}else{
				advertismentImagePath ="";
			}
		}catch(Throwable e){
			LogHandler.log("Reader.deletearticlebanner", 16, e);
		}
	}

	public void releasemem(){
		releaseADVView(advArticleView);
	}
	/**
	 * If any cleanup step throws, release is called once more and the error is dropped.
	 */
	private void releaseADVView(ADVView view){
		if(view != null){
			try{
				view.release();
				if(view!= null){
					if(view.getDrawable() != null){
						view.getDrawable().setCallback(null);
					}
					view.setImageDrawable(null);
					view.getResources().flushLayoutCache();
					view.destroyDrawingCache();
				}
				
			}catch(Throwable e){
				if(view != null){
					view.release();
				}
			}
		}
	}
	public String getadvpath()
	{
		return advertismentImagePath;
	}
	
}
