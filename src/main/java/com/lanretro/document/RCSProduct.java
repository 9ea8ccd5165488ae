/*
 * Holds one product's metadata, built from string attributes whose numeric fields are parsed
 * leniently so bad or missing values become 0. Callers such as RCSHpFile match products by name.
 */
package com.lanretro.document;

public class RCSProduct {
	private String name;
	private String title;
	private String type;
	public static String MAGAZINE = "magazine";
	public static String DAILY = "daily";
	public static String  LOCAL = "local";
	public static String NATIVE_AVAILABLE_NAME = "XXX";
	private int daysPub;
	private long timestamp;
	private int priority;
	private int noPubbl;
	private String tipoedic;
    public RCSProduct (){
    	name = null;
    	title = null;
    	type = null;
    	daysPub = 0;
    	timestamp = 0;
    	priority = 0;
    	noPubbl = 0;
    	// The no-argument form leaves tipoedic empty instead of null, unlike the string fields
    	// above.
    	tipoedic = "";
    }
    public RCSProduct (String name, String title, String type,  String daysPub,  String timestamp, String priority, String noPubbl, String tipoedic){
    	this.name = name;
    	this.title = title;
    	this.type = type;
    	// Each numeric field parses independently, so one bad attribute does not affect the
    	// others.
    	this.daysPub = toInteger(daysPub);
    	this.timestamp = globalTimestamp(timestamp);
    	this.priority = toInteger(priority);
    	this.noPubbl = toInteger(noPubbl);
    	this.tipoedic = tipoedic;
    }
    public String getTipoedic() {
		return tipoedic;
	}
	public void setTipoedic(String tipoedic) {
		this.tipoedic = tipoedic;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getDaysPub() {
		return daysPub;
	}
	/**
	 * Null, empty or non-numeric input returns 0, since parseInt's exception is swallowed.
	 */
	private int toInteger(String value){
    	try {
    		return Integer.parseInt(value);
    	}
    	catch (Throwable e){
    	}
    	return 0;
    }
    /**
     * Returns true for any non-empty value other than "0", e.g. "1" or "yes"; null and "" give
     * false.
     */
    private boolean toBoolena(String value){
    	try{
	    	if (value != null && value.length() != 0){
	    		return value.compareToIgnoreCase("0") != 0;    		
	        }
    	}
    	catch (Throwable e){
    	}
    	return false;
    }

    /**
     * Null or a value that does not fit a long, e.g. "12a", yields 0.
     */
    private long globalTimestamp(String timestamp){
    	if (timestamp != null) {
    		try {
    			return Long.parseLong(timestamp);
    		}
    		catch (Throwable e){
    		}
    	}
    	return 0;
    }
	public int getNoPubbl() {
		return noPubbl;
	}
	public void setNoPubbl(int noPubbl) {
		this.noPubbl = noPubbl;
	}
}
