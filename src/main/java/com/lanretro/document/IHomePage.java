package com.lanretro.document;

/**
 * Told about the home page file; every call arrives on the UI thread.
 */
public interface IHomePage {
	public void startdownload();

	public void finishwithsuccess(RCSHpFile hpFile);

	public void finishwitherror(RCSHpFile hpFile);
}
