/*
 * Immutable record of one product, built from raw XML attribute strings. It turns the main flag,
 * the position and the comma-separated color into typed values. Its two title getters use a
 * group-specific title only for products that belong to a group.
 */
package com.lanretro.document;

import android.graphics.Color;

public class RCSArrangementProduct {
    /*
     * Use fields
     */
	private String	advName;
	private String  group;	
	private boolean mainProduct;
	private String  name;
	private int     position;
	private String  title;
	private String	titleInsideGroup;
	private String	titleOutsideGroup;
	private String	hgLogo;	
	private int 	color;
	
	public RCSArrangementProduct(String advName, 
								 String group,
								 String mainProduct,
								 String name,
								 String position,
								 String title,
								 String titleInsideGroup,
								 String titleOutsideGroup,
								 String hgLogo, 
								 String _color) {
		this.advName	= advName;
		this.group  	= group;
		// Only "1" makes this true; null, "0" or "yes" all give false.
		if ((mainProduct != null) && (mainProduct.compareToIgnoreCase("1")==0))
			this.mainProduct = true;
		else
			this.mainProduct = false;
		this.name		= name;

		try {
			// Null or non-numeric input gives 100, the same fallback that groups use.
			this.position = Integer.parseInt(position);
		} catch (Exception e) {
			this.position = 100;
		}
		
		
		this.title	= title;
		this.titleInsideGroup	=	titleInsideGroup;
		this.titleOutsideGroup	=	titleOutsideGroup;
		this.hgLogo	= hgLogo;		
		
		
		 try
		{
		  // For example, "10,20" sets red to 10 and green to 20 while blue stays 255, and any
		  // parts past the third are ignored. A null string, or a part such as " 20" with a space,
		  // lands in the catch and gets the fixed fallback value.
		  String[] rgb = _color.split(",");

		  if (rgb!=null)
		  {
		   int Red=255;
		   int Green=255;
		   int Blue=255;

		   for (int i=0; i<rgb.length; i++)
		   {
		    if (i==0)
		     Red  = Integer.valueOf(rgb[i]);
		    else if (i==1)
		     Green= Integer.valueOf(rgb[i]);
		    else if (i==2)
		     Blue = Integer.valueOf(rgb[i]);
		   }

		   color = Color.rgb(Red,Green,Blue);
		  }
		  else
		  {
		   color = 16777215;
		  }
		 }
		 catch (Throwable t) {
		  color = 16777215;
		 }
		
	}

	public String getAdvName() {
		return advName;
	}

	public String getGroup() {
		return group;
	}

	public boolean isMainProduct() {
		return mainProduct;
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
	

	public String getHgLogo() {
		return hgLogo;
	}
	
	/**
	 * Returns titleInsideGroup only when both group and titleInsideGroup are non-empty, and title
	 * otherwise; getTitleOutsideGroup follows the same rule.
	 */
	public String getTitleInsideGroup(){
		String retVal;
		if ((group!=null) && (group.length()>0)) {
			if ((titleInsideGroup!=null) && (titleInsideGroup.length() > 0))
				retVal = titleInsideGroup;
			else
				retVal = title;
		} else 
			retVal = title;
			
		return retVal;
	}
	
	public String getTitleOutsideGroup(){
		String retVal;
		if ((group!=null) && (group.length()>0)) {
			if ((titleOutsideGroup!=null) && (titleOutsideGroup.length() > 0))
				retVal = titleOutsideGroup;
			else
				retVal = title;
		} else 
			retVal = title;
			
		return retVal;
	}
	
	public int getColor(){
		return color;
	}
	

}
