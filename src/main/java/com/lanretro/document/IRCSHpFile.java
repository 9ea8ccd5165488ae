package com.lanretro.document;

/**
 * Told when the global file has been loaded, and when each home page issue has been loaded or has
 * failed.
 */
public interface IRCSHpFile {
	public void didloadglobal();

	public void didloadissue();
}
