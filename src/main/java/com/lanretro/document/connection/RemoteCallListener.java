package com.lanretro.document.connection;

import com.lanretro.CommonObjects.ConnectionProperties;

import java.io.InputStream;

public interface RemoteCallListener {
	/*
	 * l'interfaccia che deve essere implementata dalle classi che desiderano
	 * ricevere il dato richiesto
	 */
	public void parse(InputStream iStream, ConnectionProperties cp,HTTPUtility httpSupport);
	
	/**
	 * Also called with null arguments when a waiting request is evicted or its entry cleared.
	 */
	public void onRemoteCallComplete(ConnectionProperties cp,HTTPUtility httpSupport);

}
