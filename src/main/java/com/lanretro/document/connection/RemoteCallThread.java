package com.lanretro.document.connection;

import com.lanretro.CommonObjects.ConnectionProperties;

/**
 * A HTTP GET request thread only handles requests that do not expect any return values
 */
public class RemoteCallThread extends Thread {

	private ConnectionProperties connectionProperty;
	
	public RemoteCallThread() {

	}

	/**
	 * A Thread can be started once, so a second execute on the same instance throws
	 * IllegalThreadStateException.
	 */
	public void execute(ConnectionProperties connectionProperty) {
		this.connectionProperty = connectionProperty;
		this.start();
	}

	@Override
	public void run(){
		HTTPUtility utility = HTTPUtility.executeGet(connectionProperty);
		// The response body is not read; the stream is closed right away.
		utility.closeStream();

		/*
		 * notify manager this thread has completed
		 */
		if(RemoteCallTask.threadManager != null)
			RemoteCallTask.threadManager.didComplete(utility.url);

	}
}
