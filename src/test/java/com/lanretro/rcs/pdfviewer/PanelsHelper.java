/*
 * Drives the app through the Robolectric host for the panel tests. The constructor resets the
 * product file static and starts the local server. toMainScreen must run first, because main,
 * menu, issue, product and login all work on the activity it stores, and login opens the profile
 * screen from that activity's menu. The static view helpers search a window's tree depth-first by
 * shown text, so rows and buttons are found as a user sees them. setOnline swaps the emulated
 * network state, and stop only halts the server.
 */
package com.lanretro.rcs.pdfviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.AppHost;
import com.lanretro.corriere.viewer.CorriereMainActivity;
import com.lanretro.document.Issue;
import com.lanretro.rcs.viewer.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the action-bar panel tests share: reaching the main screen, signing in, tapping rows and stars. */
class PanelsHelper {
	final AppHost host = new AppHost();
	CorriereMainActivity main;

	PanelsHelper() throws Exception {
		// the product file is kept in a static with the activity that made it: each test is a new process
		RCSApplication.setProductFile(null);
		AppHost.enableLogs();
		host.server = AppHost.startServer();
		// a request the previous test left running may have failed before this server was up
		ShadowLog.clear();
	}

	/** Launches the app and goes from the home screen to the main screen by its preview, as a reader does. */
	CorriereMainActivity toMainScreen() {
		main = host.launch();
		// Waits up to 90 seconds for the home screen; screensShown in the failure message lists
		// what came up instead.
		if (!host.runUntil(90000, () -> host.front() instanceof RCSHomeActivity)) {
			throw new AssertionError("no home screen: " + host.screensShown);
		}
		// A popup may or may not appear within five seconds; when one is showing, its "Più tardi"
		// button is tapped so it no longer covers the preview button.
		host.runUntil(5000, () -> dialog() != null);
		if (dialog() != null) {
			click(dialog().getWindow().getDecorView(), "Più tardi");
		}
		host.front().findViewById(R.id.homePreviewButton).performClick();
		// Done only when main is in front and its controller holds an issue, because issue() and
		// product() dereference that issue.
		if (!host.runUntil(15000, () -> host.front() == main && issue() != null)) {
			throw new AssertionError("main screen not reached: " + host.front());
		}
		return main;
	}

	/** Signs in through the profile screen the action bar opens. */
	void login(String email, String password) {
		menu(R.id.menu_profilo);
		// Waits until the options screen is in front and its login form is shown, so the fields
		// typed into belong to that screen.
		host.runUntil(10000, () -> host.front() instanceof RCSOptions
				&& host.front().findViewById(R.id.loginAccedi) != null && host.front().findViewById(R.id.loginAccedi).isShown());
		Activity options = host.front();
		((EditText) options.findViewById(R.id.loginCredentialTextUser)).setText(email);
		((EditText) options.findViewById(R.id.loginCredentialTextPassword)).setText(password);
		options.findViewById(R.id.loginAccedi).performClick();
		// Success means being back on main with a valid subscription; on failure the message lists
		// the texts on screen.
		if (!host.runUntil(30000, () -> host.front() == main && main.getMobilePayClient().isSubscriptionValid())) {
			throw new AssertionError("not signed in: " + AppHost.texts(host.front()));
		}
	}

	void menu(int id) {
		// The item is clicked on main, not on whatever screen is in front, so it acts on main's
		// menu even while another screen is up.
		shadowOf(main).clickMenuItem(id);
		host.run(300);
	}

	Issue issue() {
		return main.getRCSController().getCurrentIssue();
	}

	/**
	 * Needs a loaded issue: before toMainScreen has returned, issue() can be null and this throws.
	 */
	String product() {
		return issue().getProduct().getName();
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * Returns the first visible TextView, depth-first, whose text equals the given text exactly.
	 * Hidden subtrees are still walked, but their views fail isShown. String.valueOf turns a null
	 * text into "null" rather than throwing.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(String.valueOf(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" shown");
		}
		v.performClick();
	}

	/** The row of a list that shows the text. */
	static View row(ListView list, String text) {
		View v = find(list, text);
		if (v == null) {
			throw new AssertionError("no row \"" + text + "\" in " + texts(list));
		}
		// Climbs from the matched text view to the list's direct child, which is the row view that
		// getPositionForView and performItemClick expect.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	void tapRow(ListView list, String text) {
		View r = row(list, text);
		list.performItemClick(r, list.getPositionForView(r), 0);
		host.run(300);
	}

	/** A finger lifted on a row's star. */
	void tapStar(ListView list, String text) {
		View star = row(list, text).findViewById(R.id.listItemSelected);
		// A press at (5, 5) in the star's own coordinates, lifted 50 ms later by event time, so
		// the star's touch handling sees a whole tap.
		long now = SystemClock.uptimeMillis();
		star.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		star.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		host.run(300);
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Unlike find, collect stops at hidden groups and skips empty texts, so the result holds
		// only what is on screen, in tree order.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v.isShown() && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Going offline saves the current network info and clears it; going online restores what was
	 * saved. So false must come before true, or true restores the field's initial null.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (online) {
			shadowOf(cm).setActiveNetworkInfo(saved);
		} else {
			saved = info;
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/**
	 * Static, so it outlives this helper: a later setOnline(true) gets whatever an earlier call
	 * saved.
	 */
	private static NetworkInfo saved;

	void stop() {
		host.server.stop();
	}
}
