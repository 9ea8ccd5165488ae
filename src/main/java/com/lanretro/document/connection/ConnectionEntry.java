/*
 * Holds one queued remote-call request: its URL, file name, listener and the manager type, which
 * defaults to DEFAULT_CONNECTION_MANAGER when the three-argument constructor is used.
 */
package com.lanretro.document.connection;

/*
 * classe che definisce una singola voce da inserire nella coda delle chiamate
 * remote
 */
class ConnectionEntry {

	public String url;
	public String fName;
	public RemoteCallListener listener;
	public int connectionManager;

	public ConnectionEntry(String url, String fName, RemoteCallListener rcl) {
		this.url = url;
		this.fName = fName;
		this.listener = rcl;
		connectionManager = ConnectionManager.DEFAULT_CONNECTION_MANAGER;
	}

	public ConnectionEntry(String url, String fName, RemoteCallListener rcl, int connectionManager) {
		this.url = url;
		this.fName = fName;
		this.listener = rcl;
		this.connectionManager = connectionManager;
	}

	/**
	 * Calls the listener with nulls before dropping it, so a discarded entry still reports
	 * completion; a second call finds no listener.
	 */
	public void clear() {
		url = null;
		fName = null;
		if (listener != null) {
			listener.onRemoteCallComplete(null, null);
		}
		listener = null;
	}
}
