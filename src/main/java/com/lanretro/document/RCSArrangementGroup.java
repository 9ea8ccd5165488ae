/*
 * Immutable record of one group tag, holding its name, its title and an integer position that
 * falls back to 100 when the attribute is missing or not a number.
 */
package com.lanretro.document;

public class RCSArrangementGroup {
    /*
     * Use fields
     */
	private String name;

    private int position;

    private String title;	
    
	public static final String MAGAZINE	=	"MAGAZINE";
    
	public RCSArrangementGroup(String name,  String position, String title) {
		this.name		= 	name;
		try {
			this.position	=	Integer.parseInt(position);
		} catch (Exception e) {
			this.position	=	100;
		}
		this.title		=	title;
		
	}
	
	public String getName() {
		return name;
	}
	public int getPosition() {
		return position;
	}
	public String getTitle() {
		return title;
	}
}
