/*
 * Holds a popup's path and two flags; a flag is true only for the text true or yes in any case,
 * while null or any other text gives false.
 */
package com.lanretro.rcs.pdfviewer.subscription;

public class RCSOggiPerTeItem{

	private boolean active;
	private boolean open;
	private String path;
		
		
	public RCSOggiPerTeItem(String active, String path){
		
		if(active!=null && ( active.compareToIgnoreCase("true")==0 ||  active.compareToIgnoreCase("yes")==0 )){
			this.active=true;
		}else{
			this.active=false;
		}
		this.path=path;
		// open stays false until setOpen is called.
		this.open=false;
	}
	
	
	public void setOpen(String open){
		if(open!=null && ( open.compareToIgnoreCase("true")==0 ||  open.compareToIgnoreCase("yes")==0 )){
			this.open=true;
		}else{
			this.open=false;
		}
	}
	

	public boolean isActive() {
		return active;
	}

	public boolean isOpen() {
		return open;
	}
	
	public String getPath() {
		return path;
	}
	
}
