package com.lanretro.document.connection;

import android.os.AsyncTask;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;

import java.io.InputStream;

/**
 * RemoteCallTask is the background task that dispatches the call to HTTPUtility and parses the result in a background thread.
 * The onPostExecute is run on the UI thread.
 * >>> doInBackground
 *   - parse with remote listener
 * >>> onPostExecute
 *   - notify the listener and the connection manager
 */
public class RemoteCallTask extends AsyncTask<String, Void, HTTPUtility> {
	
	ConnectionProperties connectionProperties;
	public static ConnectionManager stackConnectionManager;
	public static ConnectionManager defaultManager;
	public static ConnectionManager backgroundManager;
	public static ConnectionManager fastManager;
	public static ConnectionManager threadManager;
	public static ConnectionManager notPersistManager;
	public static ConnectionManager trackingManager;
	
	public RemoteCallTask(ConnectionProperties cp) {
		this.connectionProperties = cp;
	}

	/**
	 * Requires init() to have run first, since each manager is dereferenced without a null check.
	 */
	public static void deleteQueues() {
		stackConnectionManager.deleteQueue();
		defaultManager.deleteQueue();
		backgroundManager.deleteQueue();
		fastManager.deleteQueue();
		threadManager.deleteQueue();
		notPersistManager.deleteQueue();
	}
	
	// Manager ids: 0 stack, 1 background, 2 fast, 3 not persist, 4 thread, 5 default, 6 tracking
	public static void init() {

		// Each manager is created only while still null, so repeated init() calls keep existing
		// managers and their settings.
		if(stackConnectionManager == null)
			stackConnectionManager = ConnectionManager.getInstance(ConnectionManager.STACK_CONNECTION_MANAGER);
		
		if(defaultManager == null)
			defaultManager = ConnectionManager.getInstance(ConnectionManager.DEFAULT_CONNECTION_MANAGER);

		if(trackingManager == null) {
			trackingManager = ConnectionManager.getInstance(ConnectionManager.TRACKING_MANAGER);
			// Tracking calls run one at a time.
			trackingManager.setMaxConnection(1);
		}
		
		if(backgroundManager == null) {
			backgroundManager = ConnectionManager.getInstance(ConnectionManager.BACKGROUND_MANAGER);
			// Up to four background calls run at once.
			backgroundManager.setMaxConnection(4);
		}
		
		if(fastManager == null) {
			//fast manager allows two connections and maintains a queue length of 4
			fastManager = ConnectionManager.getInstance(ConnectionManager.FAST_MANAGER);
			fastManager.setMaxConnection(2);
			fastManager.setQueueLenght(4);
		}
		
		if(threadManager == null)
			threadManager = ConnectionManager.getInstance(ConnectionManager.THREAD_MANAGER);
		
		if(notPersistManager == null)
			notPersistManager = ConnectionManager.getInstance(ConnectionManager.NOT_PERSIST);
	
		
	}

	/*
	 * Execute the request on the background thread
	 * @param urls The call to make to the remote server
	 */
	@Override
	protected HTTPUtility doInBackground(String... urls) {
		HTTPUtility httpHandler = null;
		try {
			LogHandler.log("doInBackground CM: " + (Integer) connectionProperties.getProperty("connectionManager") , 2);
			// The URL argument is only checked here; the request itself is built from
			// connectionProperties. An empty array throws and is caught below, returning null.
			if(urls != null && urls[0] != null) {
				
				// if this has an expire and cache enabled, we will parse the data that is cached if not expired
				// instead of refetching from the server
				if(NetworkUtilities.needToLoad(connectionProperties)) {
				
					// Make the HTTP call
					httpHandler = HTTPUtility.executeGet(connectionProperties);
					// Without a response or body, parsing is skipped, but onPostExecute still
					// notifies the listener and the manager.
					if(httpHandler == null || httpHandler.inputStream == null)
						return httpHandler;
					
					// Manager 3 keeps the network stream open so it can be handed straight to the
					// listener below.
					if((Integer)connectionProperties.getProperty("connectionManager") != ConnectionManager.NOT_PERSIST ) {
						// Persist the response to cache and update the expire
						if(connectionProperties.getProperty("fileName") != null) {
							// Only a 200 response is written to cache.
							if(httpHandler.statusCode == 200) {
								httpHandler.persistStream(connectionProperties, httpHandler.inputStream);
							}
						}
						
						// Close the stream
						httpHandler.inputStream.close();
					}
					
				}
				
				// is the callParse property set? set it to true if need to call the parse method
				boolean callParse = true;
				// callParse defaults to true when the property is absent.
				if(connectionProperties.getProperty("callParse") != null) {
					callParse = (Boolean) connectionProperties.getProperty("callParse");
				}
				
				// we are persisting the stream
				if((Integer)connectionProperties.getProperty("connectionManager") != ConnectionManager.NOT_PERSIST && callParse) {
					// Parsing reads from the cache, because the network stream was closed above or
					// no fetch was needed.
					InputStream cacheStream = HTTPUtility.loadCacheInfoToInputStream(connectionProperties);
					try {
					((RemoteCallListener) connectionProperties.getProperty("listener")).parse(cacheStream, connectionProperties, httpHandler);
					} finally {
					if(cacheStream != null)
						cacheStream.close();
					}
					
					// load the cache info for later use
					httpHandler = HTTPUtility.loadCacheInfo(connectionProperties);
					
				} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.NOT_PERSIST) {
					// we are passing the stream rather than persisting it
					((RemoteCallListener) connectionProperties.getProperty("listener")).parse(httpHandler.inputStream, connectionProperties, httpHandler);
				} 
		
			}
		}
		catch(Throwable throwable) {
			// Log the error
			LogHandler.log("RemoteCallTask.doInBackground", 2, throwable);
			// Any failure yields null, which the listener receives in onPostExecute.
			httpHandler = null;
		}
		return httpHandler;
	}
	
	/*
	 * Call the remote listener when the request has been completed
	 * @param httpHandler
	 */
	@Override
	protected void onPostExecute(HTTPUtility httpHandler) {
		LogHandler.log("onPostExecute CM: " + (Integer) connectionProperties.getProperty("connectionManager") , 2);
		RemoteCallListener remoteCallListener = (RemoteCallListener) connectionProperties.getProperty("listener");

		if(remoteCallListener != null)
			remoteCallListener.onRemoteCallComplete(connectionProperties, httpHandler);

		// Closed after the listener has run, so the listener can still read from the handler.
		if(httpHandler != null)
			httpHandler.closeStream();

		String mainURL = (String) connectionProperties.getProperty("mainURL");
		
		// Reports completion to the manager matching the id so it can release the slot for
		// mainURL. Id 4 is absent because RemoteCallThread reports to threadManager itself.
		if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.STACK_CONNECTION_MANAGER) {
			if(stackConnectionManager != null)
				stackConnectionManager.didComplete(mainURL);
		} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.FAST_MANAGER) {
			if(fastManager != null)
				fastManager.didComplete(mainURL);
		} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.BACKGROUND_MANAGER) {
			if(backgroundManager != null)
				backgroundManager.didComplete(mainURL);
		} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.DEFAULT_CONNECTION_MANAGER) {
			if(defaultManager != null)
				defaultManager.didComplete(mainURL);
		} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.NOT_PERSIST) {
			if(notPersistManager != null)
				notPersistManager.didComplete(mainURL);
		} else if((Integer)connectionProperties.getProperty("connectionManager") == ConnectionManager.TRACKING_MANAGER) {
			if(trackingManager != null)
				trackingManager.didComplete(mainURL);
		} 
		
	}

}
