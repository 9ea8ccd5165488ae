package com.lanretro.rcs.pdfviewer;

import com.lanretro.document.RCSProduct;

/**
 * Questa classe raccoglie le informazioni di cui un adapter ha bisogno per generare la view di un'edizione. L'adapter non si occupa di
 * generare i dati relativi all'issue ma necessita esclusivamente di dati gi| eleaborati e da gestire correttamente.<br>
 * Dal punto di vista concettuale un'edizione issueName ha un numero d'ordine di edizione issueNumber che viene reso come un attributo alla classe.
 * 
 */
public class Edition {

	/**
	 * Zero means no custom size is set, and the layout's own text size is kept.
	 */
	public static final int DEFAULT_TITLE_TEXT_SIZE = 0;

	/**
	 * Zero means no image. EditionListAdapter shows an image only when displayImage is set and
	 * this id is non-zero.
	 */
	public static final int DEFAULT_IMAGE_RESOURCE_ID = 0;

	private String issueName;
	private RCSProduct product;
	private boolean isNew;
	private int issueNumber;
	private boolean isCurrentEdition;
	private boolean isGroup;
	private boolean displayImage;
	private int imageResourceID;
	private int titleTextSize;

	/**
	 * Builds an edition that is not a group, not new, not current and shows no image.
	 */
	public Edition(String issueName, int issueNumber, RCSProduct product) {
		this.issueName = issueName;
		this.product = product;
		this.isNew = false;
		this.issueNumber = issueNumber;
		this.isCurrentEdition = false;
		this.isGroup = false;

		displayImage = false;
		imageResourceID = DEFAULT_IMAGE_RESOURCE_ID;
		titleTextSize = DEFAULT_TITLE_TEXT_SIZE;
	}

	/**
	 * Same defaults, with an explicit group flag. Group rows show the "more" icon and never the
	 * star.
	 */
	public Edition(String issueName, int issueNumber, RCSProduct product, boolean isGroup) {
		this.issueName = issueName;
		this.product = product;
		this.isNew = false;
		this.issueNumber = issueNumber;
		this.isCurrentEdition = false;
		this.isGroup = isGroup;

		displayImage = false;
		imageResourceID = DEFAULT_IMAGE_RESOURCE_ID;
		titleTextSize = DEFAULT_TITLE_TEXT_SIZE;
	}

	public int getTitleTextSize() {
		return titleTextSize;
	}

	public void setTitleTextSize(int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	public boolean isDisplayImage() {
		return displayImage;
	}

	public void setDisplayImage(boolean displayImage) {
		this.displayImage = displayImage;
	}

	public int getImageResourceID() {
		return imageResourceID;
	}

	public void setImageResourceID(int imageResourceID) {
		this.imageResourceID = imageResourceID;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public String getIssueName() {
		return issueName;
	}

	public RCSProduct getProduct() {
		return product;
	}

	public int getIssueNumber() {
		return issueNumber;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isCurrentEdition() {
		return isCurrentEdition;
	}

	public void setCurrentEdition(boolean isCurrentEdition) {
		this.isCurrentEdition = isCurrentEdition;
	}

}
