// Stand-in for the Adobe ADMS (AppMeasurement) analytics library, which is not available here.
// It keeps its settings and the hits it was asked to send (each a copy of the variables) and sends nothing.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {
	private static ADMS_Measurement instance;

	private Context context;
	private Activity activity;
	private String currencyCode;
	private boolean debugLogging;
	private boolean offlineTrackingEnabled;
	private String reportSuiteIDs;
	private String trackingServer;
	private final Map<String, Object> vars = new LinkedHashMap<String, Object>();
	private final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		ADMS_Measurement m = sharedInstance();
		if (context != null)
			m.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return m;
	}

	public static synchronized ADMS_Measurement sharedInstance() {
		if (instance == null)
			instance = new ADMS_Measurement();
		return instance;
	}

	public void startActivity(Activity activity) {
		this.activity = activity;
	}

	public void stopActivity() {
		this.activity = null;
	}

	/** The activity given by startActivity, until stopActivity. */
	public Activity getActivity() {
		return activity;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
		this.offlineTrackingEnabled = offlineTrackingEnabled;
	}

	public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
		this.reportSuiteIDs = reportSuiteIDs;
		this.trackingServer = trackingServer;
	}

	public String getReportSuiteIDs() {
		return reportSuiteIDs;
	}

	public void setAppState(String appState) {
		setVar("appState", appState);
	}

	public void setChannel(String channel) {
		setVar("channel", channel);
	}

	public void setEvents(String events) {
		setVar("events", events);
	}

	public void setEvar(int index, String value) {
		setVar("eVar" + index, value);
	}

	public void setProp(int index, String value) {
		setVar("prop" + index, value);
	}

	public void setHier(int index, String value) {
		setVar("hier" + index, value);
	}

	private synchronized void setVar(String name, Object value) {
		if (value == null)
			vars.remove(name);
		else
			vars.put(name, value);
	}

	public synchronized void clearVars() {
		vars.clear();
	}

	public synchronized void track() {
		hits.add(new LinkedHashMap<String, Object>(vars));
	}

	public synchronized void trackEvents(String events, Hashtable<String, Object> contextData) {
		Map<String, Object> hit = new LinkedHashMap<String, Object>(vars);
		hit.put("events", events);
		if (contextData != null)
			hit.putAll(contextData);
		hits.add(hit);
	}

	/** The hits kept so far, oldest first. */
	public synchronized List<Map<String, Object>> getHits() {
		// getHits exists only in this stub, not in the Adobe library; it returns a copy, so a list
		// already taken never shows later hits.
		return new ArrayList<Map<String, Object>>(hits);
	}
}
