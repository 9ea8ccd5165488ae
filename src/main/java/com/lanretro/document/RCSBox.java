/*
 * Holds one box: position, type, link, disable flag, timestamp, and a portrait and a landscape
 * cover URL. The constructor derives, for each cover, a local file name and a path under the
 * images folder from the last segment of the URL. The public image getters then choose the
 * landscape or portrait variant from the system orientation at the moment of the call.
 */
package com.lanretro.document;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanretro.CommonObjects.LogHandler;

public class RCSBox {
    /*
     * Use fields
     */
	private String pos;
	private String type;
	private String coverP;
	private String coverL;
	
	private String link;
	private String disableBox;
	private long	timestamp;
	
	private String imagesFolder;
	private String localnameCoverP;
	private String localfullpathCoverP;
	private String localnameCoverL;
	private String localfullpathCoverL;
	
	public String getPos() {
		return pos;
	}
	public String getType() {
		return type;
	}
	private String getCoverP() {
		return coverP;
	}
	private String getCoverL() {
		return coverL;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getDisableBox() {
		return disableBox;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	private String getLocalfullpathCoverP() {
		return localfullpathCoverP;
	}
	private String getLocalfullpathCoverL() {
		return localfullpathCoverL;
	}
	
	public String getImagesFolder() {
		return imagesFolder;
	}
	
	private String getLocalnameCoverP() {
		return localnameCoverP;
	}
	private String getLocalnameCoverL() {
		return localnameCoverL;
	}
	
	public String getLocalNameImage() {
		String sFileName="";
		
		// Resources.getSystem() gives the system configuration, not an activity's; any orientation
		// other than landscape, including undefined, picks the portrait values.
		if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			sFileName = getLocalnameCoverL();
		else
			sFileName = getLocalnameCoverP();		
		
		return sFileName;
	}
	
	public String getLocalfullpathImage() {
		String sFullName="";
		
		if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			sFullName = getLocalfullpathCoverL();
		else
			sFullName = getLocalfullpathCoverP();	
			
		return sFullName;	
	}
	
	public String getURLImage() {
		String sURLImage="";
		
		if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			sURLImage = getCoverL();
		else
			sURLImage = getCoverP();	
			
		return sURLImage;	
	}
	
	public RCSBox(String spos, String type, String coverP, String coverL, String link, String disableBox, String sTimestamp, String imagesFolder) {
		this.pos		= 	spos;
		this.type		= 	type;
		if ((pos.equals("0")&&(this.type == "pdf"))) {
		} 
		this.coverP 	=	coverP;
		this.coverL     =   coverL;
		this.link		= 	link;
		this.disableBox	= 	disableBox;
		// Null or non-numeric input gives 0.
		this.timestamp	=	getTimestampBox(sTimestamp);
		
		this.imagesFolder 		= imagesFolder;
		setlocalImagePath();
		
	}
	
	/**
	 * For example, coverP "a/b/c.jpg" gives the slash at index 3, the local name "c.jpg" and the
	 * path imagesFolder + "/c.jpg". A URL that is empty or has no slash leaves its fields
	 * unchanged. A null coverP throws before coverL is handled, and the error is logged.
	 */
	private void setlocalImagePath() {

		try {		
			if (!coverP.isEmpty()) {
				int iIndx = coverP.lastIndexOf("/");
				if (iIndx != -1) {
					String sImageName			= coverP.substring(iIndx);
					localnameCoverP 		= sImageName.substring(1);
					localfullpathCoverP		= imagesFolder + sImageName;
				}
			}
			
			if (!coverL.isEmpty()) {
				int iIndx = coverL.lastIndexOf("/");
				if (iIndx != -1) {
					String sImageName			= coverL.substring(iIndx);
					localnameCoverL 		= sImageName.substring(1);
					localfullpathCoverL		= imagesFolder + sImageName;
				}
			}
			
		} catch (Throwable tr) {
			LogHandler.log("RCSBox.setlocalImagePath",
					1, tr);
		}
	}
		
	private long  getTimestampBox(String sTimestamp) {
		long l=0;
		
		if(sTimestamp!=null) {
			try {
				l=Long.parseLong(sTimestamp);
			} catch (Throwable e) {}
		}
		
		return l;
	}
	
	/**
	 * Uses one URL for both orientations and recomputes the local names; if the new URL has no
	 * slash, the earlier local names remain.
	 */
	public void setImageNames(String imageURL) {
		coverP		= imageURL;
		coverL		= imageURL;
		
		setlocalImagePath();
	}
}
