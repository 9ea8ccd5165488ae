package com.lanretro.rcs.ADVManager;

/**
 * Told by ADVLoader when one ad slot has been loaded. imageProperties may be null, and its status
 * says whether the ad can be shown.
 */
public interface IADVLoader {

	public void onRemoteCallComplete(ImageProperties imageProperties);
}
