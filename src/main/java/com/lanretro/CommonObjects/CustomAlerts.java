package com.lanretro.CommonObjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * The application dialogs. Each one is built on the UI thread, so callers may be on any thread.
 * A null or finishing activity shows nothing.
 */
public class CustomAlerts {

	private static boolean canShow(Context context) {
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}

	private static void runOnUi(Context context, Runnable r) {
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(r);
		else if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	private static void display(final String title, final String message, final Context context, final String okButton,
			final DialogInterface.OnClickListener okAction, final String cancelButton, final DialogInterface.OnDismissListener onDismiss) {
		if (!canShow(context))
			return;
		runOnUi(context, new Runnable() {
			public void run() {
				try {
					if (!canShow(context))
						return;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(okButton, okAction);
					if (cancelButton != null)
						builder.setNegativeButton(cancelButton, null);
					if (onDismiss != null)
						builder.setOnDismissListener(onDismiss);
					builder.create().show();
				} catch (Throwable e) {
					LogHandler.log("CustomAlerts-display", 16, e);
				}
			}
		});
	}

	public static void showAlert(String title, String message, Context context) {
		display(title, message, context, "OK", null, null, null);
	}

	/**
	 * Yes finishes the activity, so the application is left.
	 */
	public static void exitAlert(String title, String message, final Activity activity) {
		exitAlert2(title, message, activity, null);
	}

	/**
	 * Yes finishes both the home and the main activity.
	 */
	public static void exitAlert2(String title, String message, final Activity home, final Activity main) {
		display(title, message, home, "Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				home.finish();
				if (main != null && main != home)
					main.finish();
			}
		}, "No", null);
	}

	/**
	 * However the alert is closed, the activity is then finished and the application ends.
	 */
	public static void endApp(String title, String message, final Activity activity) {
		display(title, message, activity, "OK", null, null, new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
	}
}
