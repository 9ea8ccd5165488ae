package com.lanretro.document;

/**
 * Shows the background download progress of the current issue; rate is a percentage.
 */
public interface IDocumentLoadingRate {
	public void displayLoadingRate(int numberOfDocuments, int counter, int rate);
}
