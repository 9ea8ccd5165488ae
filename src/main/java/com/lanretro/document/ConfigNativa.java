package com.lanretro.document;

/**
 * The native layout of an issue: the A_pages.zip of LayoutNativa and the files index of
 * FilesIndexNativa, both under the issue folder NATIVA_PATH on the server. Both are refreshed when
 * the product timestamp changes.
 */
public class ConfigNativa {
	private static final String NATIVA_PATH = "nativa";
	private static final String FILES_INDEX_NAME = "filesIndex.xml";

	private RCSProduct product;
	private String issueName;
	private DocumentIndex index;
	private LayoutNativa layoutNat = null;
	private FilesIndexNativa filesIndexNat = null;

	public ConfigNativa(RCSProduct product, String issueName, String issueTitle, DocumentIndex index) {
		this.product = product;
		this.issueName = issueName;
		this.index = index;
	}

	public void reset() {
		if (filesIndexNat != null)
			filesIndexNat.resetimgsNat();
		filesIndexNat = null;
		layoutNat = null;
	}

	public void loadConfig() {
		String timeStamp = String.valueOf(product.getTimestamp());
		layoutNat = new LayoutNativa(this, issueName, NATIVA_PATH, timeStamp);
		filesIndexNat = new FilesIndexNativa(this, issueName, NATIVA_PATH + "/" + FILES_INDEX_NAME, timeStamp);
		layoutNat.loadAPages();
		filesIndexNat.loadfilesIndex();
	}

	public boolean isLoaded() {
		return layoutNat != null && filesIndexNat != null && layoutNat.isBloadAPagesLoaded() && filesIndexNat.isbFilesIndexNativa();
	}

	public DocumentIndex getIndex() {
		return index;
	}

	/**
	 * As Issue.getIssueBaseURL: "B/P/N/".
	 */
	public String getIssueBaseURL() {
		StringBuffer ret = new StringBuffer();
		ret.append(index.getIndexBaseURL());
		if (product != null) {
			ret.append(product.getName());
			ret.append("/");
		}
		ret.append(issueName);
		ret.append("/");
		return ret.toString();
	}

	/**
	 * As Issue.getIssueLocalFolder: "L/P/N", no trailing slash.
	 */
	public String getIssueLocalFolder() {
		StringBuffer ret = new StringBuffer();
		ret.append(index.getIndexLocalFolder());
		if (product != null) {
			ret.append("/");
			ret.append(product.getName());
		}
		ret.append("/");
		ret.append(issueName);
		return ret.toString();
	}
}
