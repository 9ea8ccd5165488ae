package com.lanretro.document;

/**
 * run() does nothing. The check point is only stored and read, and its accessors are synchronized
 * so other threads see the latest value.
 */
public class DocumentRunnable implements Runnable {

	/**
	 * The Threat check point. Help to manage when, this runnable, no longer need to exist (Garbage collecting).
	 */
	private long threadCheckPoint;

	/**
	 * The default constructor.
	 * 
	 * @param threadCheckPoint
	 *            the Thread check point.
	 */
	public DocumentRunnable(long threadCheckPoint) {
		super();

		this.threadCheckPoint = threadCheckPoint;
	}

	/**
	 * Returns the Thread check point. Help to manage when, this runnable, no longer need to exist (Garbage collecting).
	 * 
	 * @return the Thread check point.
	 */
	public synchronized long getThreadCheckPoint() {
		return threadCheckPoint;
	}

	/**
	 * Sets the Thread check point. Help to manage when, this runnable, no longer need to exist (Garbage collecting).
	 * 
	 * @param threadCheckPoint
	 *            the Thread check point.
	 */
	public synchronized void setThreadCheckPoint(long threadCheckPoint) {
		this.threadCheckPoint = threadCheckPoint;
	}

	public void run() {
	}
}
