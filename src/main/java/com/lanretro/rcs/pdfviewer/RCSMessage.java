/*
 * Supplies the title and message texts shown in alerts for network, cache, edition, page, version
 * and video failures. Most texts come from the app's string resources, with built-in Italian text
 * if the lookup throws. The network texts and the edition title go through getText instead, which
 * first tries a remote setting from the MobilePayClient, then the resource. It returns the DEFAULT
 * marker when both fail, and callers swap that marker for their own built-in text.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;

import com.lanretro.document.IAppMessage;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.util.HashMap;

public class RCSMessage implements IAppMessage {

	/**
	 * Marker returned by getText when neither the remote setting nor the resource gives a text;
	 * callers compare against it to pick their own fallback.
	 */
	private final String	DEFAULT	= "ATTENZIONE-ERRORE";

	@Override
	public String getNoNetworkTitle(Context context) {
		String ret = getText("alert_net_remoteaccess_error_title",R.string.noNetworkTitle, context);
		// Compared with DEFAULT, so a real text that happened to equal the marker would also be
		// replaced.
		if(ret.compareTo(DEFAULT)==0)
			ret = "Attenzione";
		return ret;
	} 

	@Override
	public  String getNoNetworkMessage(Context context) {
		String ret = getText("alert_net_remoteaccess_error_text",R.string.noNetworkMSG, context);
		if( ret.compareTo(DEFAULT)==0)
			ret = "Funzionalità non disponibile. Verificare la connettività e riprovare.";
		return ret;
	}

	@Override
	public  String getNoCacheTitle(Context context) {
		try
		{
			return context.getString(R.string.noCacheTitle);
		}
		catch(Throwable exc)
		{
			return "Attenzione";	
		}
	}

	@Override
	public  String getNoCacheMessage(Context context) {
		try
		{
			return context.getString(R.string.noCacheMSG);
		}
		catch(Throwable exc)
		{
			return "Non ci sono contenuti in cache. \n\nFar ripartire l'applicazione in presenza di connettività.";	
		}
	}

	@Override
	public  String getNoEditionTitle(Context context,String edition) {
		String title = "";
		try
		{
			// The remote or resource text may hold an [EDITION_NAME] placeholder, which is filled
			// with the edition name.
			String ret = getText("alert_content_loading_error_title",R.string.noEditonTitle, context);
			if( ret.compareTo(DEFAULT) != 0)
			{
				ret = ret.replace("[EDITION_NAME]", edition);
				title = ret;
			}else{
				title = "Caricamento dell'edizione "+edition+" non è andato a buon fine";
			}
		}
		catch(Throwable exc)
		{
			title = "Caricamento dell'edizione "+edition+" non è andato a buon fine";
		}
		return title;		
	}

	@Override
	public  String getNoEditionMessage(Context context) {
		try
		{
			return context.getString(R.string.noEditonMSG);
		}
		catch(Throwable exc)
		{
			return "Edizione non disponibile per la consultazione. Verificare la connettività e riprovare. Se il problema persiste contattare il supporto tecnico.";	
		}
	}

	@Override
	public  String getNoPageTitle(Context context) {
		try
		{
			return context.getString(R.string.noPageTitle);
		}
		catch(Throwable exc)
		{
			return "Attenzione";	
		}
	}

	@Override
	public  String getNoPageMessage(Context context) {
		try
		{
			return context.getString(R.string.noPageMSG);
		}
		catch(Throwable exc)
		{
			// This fallback keeps the literal PAGE_NUMBER token; it is not filled in here.
			return "Pagina PAGE_NUMBER non disponibile";	
		}
	}

	@Override
	public  String getOldVersionTitle(Context context) {
		try
		{
			return context.getString(R.string.oldVersionTitle);
		}
		catch(Throwable exc)
		{
			return "Attenzione";	
		}
	}

	@Override
	public  String getOldVersionMessage(Context context) {
		try
		{
			return context.getString(R.string.oldVersionMSG);
		}
		catch(Throwable exc)
		{
			return "Questa versione non è più supportata. \n\nScaricare la versione più recente e far ripartire l'applicazione.";	
		}
	}

	@Override
	public  String getNoVideoTitle(Context context) {
		try
		{	
			return context.getString(R.string.noVideoTitle);
		}
		catch(Throwable exc)
		{
			return "Attenzione";	
		}
	}

	@Override
	public  String getNoVideoMessage(Context context) {
		try
		{
			return context.getString(R.string.noVideoMSG);
		}
		catch(Throwable exc)
		{
			return "Video non disponibile";	
		}
	}

	/**
	 * Tries three sources in order: the remote setting for key, then the resource defaultID, then
	 * DEFAULT.
	 */
	public  String getText(String key, int defaultID, Context context)
	{	
		if(key!=null)
		{
			try
			{
				MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
				// Expects the settings entry for key to be a map with a "value" string. A missing
				// entry, a wrong type or a missing client throws, and the throw is caught below.
				String ret = (String) ((HashMap) mobilePayClient.getSettings().get(key)).get("value");
				// An empty remote value counts as absent and falls through to the resource.
				if(ret!=null && ret.length()>0)
					return ret;
			}
			catch(Throwable exc)
			{
				// remote setting unavailable: fall back to the bundled resource
			}
		}
		try
		{
			return context.getString(defaultID);
		}
		catch(Throwable exc)
		{
			return DEFAULT;
		}
	}
}
