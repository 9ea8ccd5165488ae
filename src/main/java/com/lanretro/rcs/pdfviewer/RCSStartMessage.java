/*
 * Shows two kinds of startup dialogs: an update notice and a subscription popup. Their text,
 * buttons and on/off switches come from the settings map held by the MobilePayClient. Each dialog
 * type keeps its last display date in its own SharedPreferences file, named after the message
 * type. displayStartMessages runs the update check only once until init clears the guard flag.
 * showRegistrationPopup is public and separate, and it also checks a dayOfMonth filter and the
 * client's login state.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RCSStartMessage 
{
	private static final String	MESSAGE_DATE_FORMAT	= "yyyy-MM-dd";
	private static final String	LAST_DISPLAY_DATE	= "lastDisplayDate";
	/**
	 * Guard flag: displayStartMessages sets it and only init clears it, so the update check runs
	 * at most once between init calls.
	 */
	private static boolean 		startApplication 	= false;
	
	public static void init()
	{
		startApplication 	= false;
	}
	/**
	 * Synchronized so two concurrent callers cannot both read false and both run the update check.
	 */
	public static synchronized void displayStartMessages()
	{
		if (! startApplication)
		{
			startApplication 	= true;
			checkUpdatePopup();
		}
	}
	/**
	 * Writes today's date into a private (mode 0) prefs file named after the message type; commit
	 * writes synchronously, so a check made right after already sees it.
	 */
	private static void saveMessageInfo(String messageType)
	{
		SharedPreferences settings 	= RCSMainActivity.getActivity().getSharedPreferences(messageType, 0);
		SharedPreferences.Editor settings_editor = settings.edit();
		SimpleDateFormat curFormater = new SimpleDateFormat(MESSAGE_DATE_FORMAT, Locale.ENGLISH);
		Date currentDate 	= new Date();
		
		settings_editor.putString(LAST_DISPLAY_DATE, curFormater.format(currentDate));
		settings_editor.commit();
	}
	/**
	 * The stored string uses the same date-only pattern as today's formatted string, so equal
	 * strings mean the same calendar day in the default time zone; a null (never shown) result
	 * gives false.
	 */
	private static boolean isMessageDisplayedToday(String messageType)
	{
		boolean 	result 	= false;
		String 		lastDisplayDate = getLastDisplayDay(messageType);
		
		if (lastDisplayDate != null)
		{
			SimpleDateFormat curFormater = new SimpleDateFormat(MESSAGE_DATE_FORMAT, Locale.ENGLISH);
			Date currentDate 	= new Date();
			String 	currentDateString 	= curFormater.format(currentDate);
			
			if (currentDateString.compareToIgnoreCase(lastDisplayDate) == 0)
				result 	= true; 
		}
		return result;
	}
	
	/**
	 * Reads the "dayOfMonth" entry for messageType. Null, "*" or blank after trimming all mean
	 * show. Otherwise each comma-separated entry is compared exactly with the two-digit day:
	 * "01,15" matches on the 15th, while "1" never matches the first day and " 15" never matches
	 * the 15th, since entries are not trimmed. A missing settings entry makes messageData null and
	 * throws to the caller.
	 */
	private static boolean isMessageNeedToDisplay(String messageType)
	{
		boolean 	result 	= false;
		
		MobilePayClient mobilePayClient = RCSMainActivity.getActivity().getMobilePayClient();
		HashMap<String, String>	messageData 	= (HashMap<String, String>)mobilePayClient.getSettings().get(messageType);
		String 		interval 		= messageData.get("dayOfMonth"); 
		if (interval != null)
			interval 	= interval.trim();
		if (interval == null)
			result 	= true; 
		else if (interval != null && interval.compareTo("*") == 0)
			result 	= true; 
		else if (interval.length() > 0)
		{
			
			String 	[]	values 		= interval.split(",");
			SimpleDateFormat curFormater = new SimpleDateFormat("dd", Locale.ENGLISH);
			Date currentDate 	= new Date();
			String 	currentDay 	= curFormater.format(currentDate);
			
			for (int i = 0; i < values.length; i++)
			{
				if ((currentDay.compareTo(values[i]) == 0))
				{
					result 	= true;
					break;
					
				}
			}
		}
		else 
			result 	= true;
		return result;
	}
	/**
	 * Any exception while reading prefs (for example with no main activity) yields null, which
	 * callers treat as never shown.
	 */
	private static String getLastDisplayDay(String messageType)
	{
		String 	lastDate	= null;
		
		try
		{
			SharedPreferences 	settings 		= RCSMainActivity.getActivity().getSharedPreferences(messageType, 0);
			lastDate 			= settings.getString(LAST_DISPLAY_DATE, null);
		}
		catch (Exception e)
		{	
		}
		return lastDate;
	}
	/**
	 * Shows the popup only when the message is online and either it was never shown, or it was not
	 * shown today and today passes the dayOfMonth filter. It also needs no login item, or one that
	 * is not successful. Returns true only when the dialog was requested and the date saved. Any
	 * throwable is logged and gives false.
	 */
	public static boolean showRegistrationPopup()
	{
		boolean 	result 		= false;
		try
		{
			MobilePayClient 	mobilePayClient 		= RCSMainActivity.getActivity().getMobilePayClient();
			boolean 			isMophMessageOnline 	= isMessageOnline(mobilePayClient, "subscription-splashscreen");
			boolean 			isMessageDisplayedToday = isMessageDisplayedToday("subscription-splashscreen");
			boolean 			isMessageNeedToDisplay = isMessageNeedToDisplay("subscription-splashscreen");
			
			// The never-shown case skips the dayOfMonth filter entirely.
			if ((isMophMessageOnline) && (getLastDisplayDay("subscription-splashscreen") == null || ((! isMessageDisplayedToday) && isMessageNeedToDisplay)))
			{
				if ((mobilePayClient.getLoginItem() == null) || (! mobilePayClient.getLoginItem().isStatusSuccess()))
				{
					// Texts come from the settings entries "subscription-splashscreen_<key>", with
					// built-in defaults when an entry is missing.
					String title = getCatalogButton(mobilePayClient, "subscription-splashscreen", "title", "Errore.");
					String text = getCatalogButton(mobilePayClient, "subscription-splashscreen", "text0", "Si è verificato un errore non atteso.");

					DialogInterface.OnClickListener subscriptionAction = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							RCSMainActivity.getActivity().showProfilo();
						}
					};
					String subscribeButton = getCatalogButton(mobilePayClient, "subscription-splashscreen", "subscribe", "OK");
					DialogInterface.OnClickListener loginAction = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							RCSMainActivity.getActivity().showProfilo();
						}
		
					};
					String loginButton = getCatalogButton(mobilePayClient, "subscription-splashscreen", "login", "OK");
					// The skip label becomes the negative button, which has no listener and only
					// dismisses.
					String cancelbutton = getCatalogButton(mobilePayClient, "subscription-splashscreen", "skip", "Annulla");
					

					displayAlertView(title, text, subscribeButton, subscriptionAction, loginButton, loginAction, cancelbutton);
					// Saving right after showing makes a second call on the same day return false.
					saveMessageInfo("subscription-splashscreen");
					result 	= true;
				}
			}
		}
		catch (Throwable t)
		{	
			LogHandler.log("RCSStartMessage-showRegistrationPopup", 16, t);
		}
		
		return result;
	}
	/**
	 * Each button is added only when its label is non-empty, so passing null drops it. No dialog
	 * is built when the main activity is null, and failures are logged, not thrown.
	 */
	private static void displayAlertView(String title, String text, String okButton, DialogInterface.OnClickListener okAction, String neutralButton, 
			DialogInterface.OnClickListener neutralAction, String cancelbutton)
	{
	    try
	    {
			if ( RCSMainActivity.getActivity() != null)
			{
				AlertDialog.Builder builder 	= new AlertDialog.Builder( RCSMainActivity.getActivity());

				builder.setTitle(title);
				builder.setMessage(text);
				if (okButton != null && okButton.length() != 0)
				{
					builder.setPositiveButton(okButton, okAction);
				}
				if (neutralButton != null && neutralButton.length() != 0)
				{
					builder.setNeutralButton(neutralButton, neutralAction);
				}
				if (cancelbutton != null && cancelbutton.length() > 0)
					builder.setNegativeButton(cancelbutton, null);
				
				AlertDialog ad = builder.create();
				ad.show();
			}
	    }
	    catch (Throwable e)
	    {
	    	LogHandler.log("RCSStartMessage-displayAlertView", 16, e);
	    }
	}

	/**
	 * Shows the update dialog once per day while "updateDisponibile" is online, choosing the
	 * buttons from the force flag and from the update and skip entries' online flags.
	 */
	private static void checkUpdatePopup()
	{
		try
		{
			MobilePayClient mobilePayClient 	= RCSMainActivity.getActivity().getMobilePayClient();
			boolean 		isMophMessageOnline = isMessageOnline(mobilePayClient, "updateDisponibile");
			boolean 		isMessageDisplayedToday = isMessageDisplayedToday("updateDisponibile");

			if ((isMophMessageOnline) && (! isMessageDisplayedToday))
			{
				// If any of these maps is missing, the later get calls throw into the catch, so no
				// date is saved and the check runs again at the next start.
				HashMap<String, String> forzaUpdateParam 	= ((HashMap<String, String>)mobilePayClient.getSettings().get("updateDisponibile_forzaUpdate"));
				String title = getCatalogButton(mobilePayClient, "updateDisponibile", "title", "Errore.");
				String text = getCatalogButton(mobilePayClient, "updateDisponibile", "text0", "Si è verificato un errore non atteso.");
				String okButton = getCatalogButton(mobilePayClient, "updateDisponibile", "update", "OK");;
				String cancelbutton = getCatalogButton(mobilePayClient, "updateDisponibile", "skip", "Annulla");;
				final HashMap<String, String> updategMessage 		= ((HashMap<String, String>)mobilePayClient.getSettings().get("updateDisponibile_update"));
				HashMap<String, String> cancelMessage 		= ((HashMap<String, String>)mobilePayClient.getSettings().get("updateDisponibile_skip"));
				// Captured as final for the listener, which opens the URL with ACTION_VIEW.
				final String action = updategMessage.get("actionUrl");
				DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
						RCSMainActivity.getActivity().startActivity(intent);
					}
				};


				// Forced update: only the update button is shown, with no skip.
				if (forzaUpdateParam.get("value").compareToIgnoreCase("true") == 0)
				{
					cancelbutton = null;
					displayAlertView(title, text, okButton, okAction, null, null, cancelbutton);
				}
				else if (updategMessage.get("online").compareToIgnoreCase("true") == 0 && cancelMessage.get("online").compareToIgnoreCase("true") == 0)
					displayAlertView(title, text, okButton, okAction, null, null, cancelbutton);
				else if (updategMessage.get("online").compareToIgnoreCase("true") == 0)
					displayAlertView(title, text, okButton, okAction, null, null, null);
				else
					displayAlertView(title, text, null, null, null, null, cancelbutton);
				// Reached by all four branches, so any shown variant counts as today's display.
				saveMessageInfo("updateDisponibile");
			}
		}
		catch (Throwable tr)
		{
			LogHandler.log("RCSStartMessage-checkUpdatePopup", 16, tr);
		}
	}
	/**
	 * True only for "true" or "yes", compared case-insensitively; a missing entry, a missing flag
	 * or any exception gives false.
	 */
	private static boolean isMessageOnline(MobilePayClient mobilePayClient, String alertType)
	{
		String 	online 		= null;
		boolean result 		= false;

		try
		{
			HashMap<String, String> param 				= ((HashMap<String, String>)mobilePayClient.getSettings().get(alertType));
			
			if (param != null)
			{
				online 				= param.get("online");
				if (online != null && (online.compareToIgnoreCase("true") == 0 || online.compareToIgnoreCase("yes") == 0))
					result 				= true;
			}
		} catch (Throwable e)
		{
		} 

		return result;
	}
	/**
	 * Looks up the map under "<alertType>_<alertInfo>", for example "updateDisponibile_skip", and
	 * returns its "value". A missing map throws and yields defaultValue, but a map without "value"
	 * yields null, which displayAlertView treats as no button.
	 */
	private static String getCatalogButton(MobilePayClient mobilePayClient, String alertType, String alertInfo, String defaultValue)
	{
		String value 	= null;

		try
		{
			value 				= ((HashMap<String, String>)mobilePayClient.getSettings().get(alertType + "_" + alertInfo)).get("value");
		} catch (Throwable e)
		{
			value	= defaultValue;
		} 

		return value;
	}
}
