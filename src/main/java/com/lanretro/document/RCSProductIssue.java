/*
 * Holds a list of RCSProduct entries for one issue, together with the issue name, title and a
 * no-publication flag parsed from text.
 */
package com.lanretro.document;

import java.util.Vector;

public class RCSProductIssue extends Vector<RCSProduct>  {
	private String name;
	private String title;
	private boolean noPubbl;
	
	
	public RCSProductIssue(String issueName, String issueTitle, String noPublication) {
		this.name = issueName;
		this.title = issueTitle;
		this.noPubbl = toBoolena(noPublication);
	}
	
	public String getName()	{
		return name;
	}

	public String getTitle()	{
		return title;
	}
	
	/**
	 * Any non-null, non-empty value other than "0" counts as true; for example, "1" and "no" give
	 * true, while "0", "" or null give false.
	 */
	private boolean toBoolena(String value) {
		boolean result = false;
		try {
			if (value != null
					&& value.length() != 0
					&& value.compareToIgnoreCase("0") != 0)
				result = true;
		} catch (Throwable e) {}
		
		return result;
	}
	
}
