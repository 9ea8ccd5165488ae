/*
 * Holds one gallery box: position, type, link, product data, title and three image URLs, which are
 * the cover, a "new" overlay layer and a product title image. The constructor derives a local file
 * name and a path under the images folder from the last segment of each URL. Public getters expose
 * these under other names, with Layer for the overlay and ImageTitle for the product image. There
 * is no orientation choice here.
 */
package com.lanretro.document;

import com.lanretro.CommonObjects.LogHandler;

public class RCSGalleryBox {
    /*
     * Use fields
     */
	private String pos;
	private String type;
	private String cover;
	
	private String showLayerNew;
	private String coverLayerNew;
	
	private String url;
	private String link;
	private String disableBox;
	private long	timestamp;
	private String product;
	private String prodType;
	private String title;
	private String url_imgprod;
	
	private String imagesFolder;
	private String localnamecover;
	private String localfullpathcover;
	
	private String localnamecovernew;
	private String localfullpathcovernew;
	
	private String local_imgprod;
	private String localfullpath_imgprod;
	
	
	public String getPos() {
		return pos;
	}
	public String getType() {
		return type;
	}
	private String getCover() {
		return cover;
	}
	
	public String getShowLayerNew() {
		return showLayerNew;
	}	
	
	private String getCoverLayerNew() {
		return coverLayerNew;
	}
	
	public String getUrl() {
		return url;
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
	
	public String getImagesFolder() {
		return imagesFolder;
	}
	
	private String getLocalfullpathcover() {
		return localfullpathcover;
	}
	
	private String getLocalnamecover() {
		return localnamecover;
	}
	
	
	private String getLocalfullpathcovernew() {
		return localfullpathcovernew;
	}
	
	private String getLocalnamecovernew() {
		return localnamecovernew;
	}
	
	public String getProduct() {
		return product;
	}
		
	
	public String getProdType() {
		return prodType;
	}
	
	private String getUrl_imgprod() {
		return url_imgprod;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	private String getLocal_imgprod() {
		return local_imgprod;
	}
	
	private String getLocalfullpath_imgprod() {
		return localfullpath_imgprod;
	}
	
	public String getLocalNameImage() {
		return getLocalnamecover();
	}
	
	public String getLocalfullpathImage() {
		return getLocalfullpathcover();
	}
	
	public String getURLImage() {
		return getCover();
	}
	
	/**
	 * The Layer getters return values derived from coverLayerNew, and the ImageTitle getters below
	 * return values from url_imgprod.
	 */
	public String getLocalImageLayer() {
		return getLocalnamecovernew();
	}
	
	
	public String getLocalfullpathImageLayer() {
		return getLocalfullpathcovernew();	
	}
	
	public String getURLImageLayer() {
		return getCoverLayerNew();	
	}	
	
	public String getLocalImageTitle() {
		return	getLocal_imgprod();
	}

	public String getLocalfullpathImageTitle() {
		return	getLocalfullpath_imgprod(); 
	}
	
	public String getURLImageTitle() {
		return	getUrl_imgprod();
	}
	
	public RCSGalleryBox(String spos, 
			             String type, 
			             String cover, 
			             String showLayerNew,
			             String coverLayerNew,
			             String url, 
			             String link, 
			             String disableBox, 
			             String timestamp, 
			             String imagesFolder,
			             String product,
			             String title,
			             String url_imgprod,
			             String prodType) {
		
		this.pos		= 	spos;
		this.type		= 	type;
		this.cover		=	cover;
		this.showLayerNew = showLayerNew;
		this.coverLayerNew 		=	coverLayerNew;		
		this.url		= 	url;
		this.link		= 	link;
		this.disableBox	= 	disableBox;
		// Null or non-numeric input gives 0.
		this.timestamp	=	getTimeGallerystamp(timestamp);
		
		this.imagesFolder 	= imagesFolder;
		this.product			= product;
		this.prodType			= prodType;
		this.title 				= title;
		this.url_imgprod 	= url_imgprod;
		
		setlocalImagePath();
	}
	
	private long  getTimeGallerystamp(String sTimestamp) {
		long l=0;
		
		if(sTimestamp!=null) {
			try {
				l=Long.parseLong(sTimestamp);
			} catch (Throwable e) {}
		}
		
		return l;
	}
	/**
	 * Applies the last-segment rule to the three URLs in a fixed order. For example, url_imgprod
	 * "x/p.png" gives "p.png" and imagesFolder + "/p.png". An empty URL or one without a slash
	 * leaves its fields unchanged. A null URL throws, the URLs after it are skipped, and the error
	 * is logged.
	 */
	private void setlocalImagePath() {

		try {		
			if (!cover.isEmpty()) {
				int iIndx = cover.lastIndexOf("/");
				if (iIndx != -1) {
					String sImageName			= cover.substring(iIndx);
					localnamecover 		= sImageName.substring(1);
					localfullpathcover		= imagesFolder + sImageName;
				}
			}
			
			if (!coverLayerNew.isEmpty()) {
				int iIndx = coverLayerNew.lastIndexOf("/");
				if (iIndx != -1) {
					String sImageName			= coverLayerNew.substring(iIndx);
					localnamecovernew 		= sImageName.substring(1);
					localfullpathcovernew		= imagesFolder + sImageName;
				}
			}
			if (!url_imgprod.isEmpty()) {
				int iIndx = url_imgprod.lastIndexOf("/");
				if (iIndx != -1) {
					String sImageName			= url_imgprod.substring(iIndx);
					local_imgprod 		= sImageName.substring(1);
					localfullpath_imgprod		= imagesFolder + sImageName;
				}
			}
			
		} catch (Throwable tr) {
			LogHandler.log("RCSGalleryBox.setlocalImagePath",
					1, tr);
		}
	}
	
	/**
	 * Replaces only the cover URL; the overlay and product image paths are recomputed from their
	 * unchanged URLs, so they keep the same values.
	 */
	public void setImagesName(String imageURL) {
		cover		= imageURL;
		
		setlocalImagePath();
	}
}
