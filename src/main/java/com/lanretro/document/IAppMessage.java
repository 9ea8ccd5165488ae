package com.lanretro.document;

import android.content.Context;

/**
 * Titles and texts of the alerts shown by the document engine.
 */
public interface IAppMessage {
	public String getNoNetworkTitle(Context context);

	public String getNoNetworkMessage(Context context);

	public String getNoCacheTitle(Context context);

	public String getNoCacheMessage(Context context);

	public String getNoEditionTitle(Context context, String edition);

	public String getNoEditionMessage(Context context);

	public String getNoPageTitle(Context context);

	/**
	 * The text holds the token PAGE_NUMBER, replaced by the page number.
	 */
	public String getNoPageMessage(Context context);

	public String getOldVersionTitle(Context context);

	public String getOldVersionMessage(Context context);

	public String getNoVideoTitle(Context context);

	public String getNoVideoMessage(Context context);
}
