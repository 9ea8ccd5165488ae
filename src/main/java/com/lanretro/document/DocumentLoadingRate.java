package com.lanretro.document;

/**
 * Counts documents loaded in a batch and reports progress as a percentage to the loading-rate
 * delegate.
 */
public class DocumentLoadingRate {

	/**
	 * The number of documents, in the patch.
	 */
	private float numberOfDocuments;

	/**
	 * The counter of loaded documents.
	 */
	private int counter;

	/**
	 * The default constructor.
	 * 
	 * @param numberOfDocuments
	 *            the number of documents, in the patch.
	 */
	public DocumentLoadingRate(int numberOfDocuments) {
		super();

		this.numberOfDocuments = numberOfDocuments;
		this.counter = 0;
	}

	/**
	 * Returns the counter of loaded documents.
	 * 
	 * @return the counter of loaded documents.
	 */
	public synchronized int getCounter() {
		return counter;
	}

	/**
	 * Reset the counter of loaded documents.
	 */
	public synchronized void resetCounter() {
		this.counter = 0;
	}

	/**
	 * Increase the counter of loaded documents.
	 */
	public synchronized void increaseCounter() {
		this.counter++;
	}

	/**
	 * Increase the counter of loaded documents, and display it.
	 */
	public synchronized void increaseCounterAndDisplay() {
		this.counter++;
		// For 3 of 8 documents: 3/8f*100 = 37.5, truncated to 37. With zero documents the result
		// is Infinity, which the cast turns into Integer.MAX_VALUE.
		int rate = (int) (getCounter() / this.numberOfDocuments * 100);

		IDocumentLoadingRate documentLoadingRate = DocumentControllerMain.getLoadingRateDelegate();
		// Without a delegate the counter still advances, but nothing is shown.
		if (documentLoadingRate != null) {
			documentLoadingRate.displayLoadingRate((int) numberOfDocuments, counter, rate);
		}
	}

	/**
	 * Returns the number of documents, in the patch.
	 * 
	 * @return the number of documents, in the patch.
	 */
	public synchronized int getNumberOfDocuments() {
		return (int) numberOfDocuments;
	}

	/**
	 * Sets the number of documents, in the patch.
	 * 
	 * @param numberOfDocuments
	 *            the number of documents, in the patch.
	 */
	public synchronized void setNumberOfDocuments(int numberOfDocuments) {
		this.numberOfDocuments = numberOfDocuments;
	}
}
