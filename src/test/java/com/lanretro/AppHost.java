package com.lanretro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.LogType;
import com.lanretro.corriere.viewer.CorriereMainActivity;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.RemoteCallTask;
import com.lanretro.rcs.pdfviewer.RCSApplication;
import com.lanretro.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Android's part, played inside Robolectric: it starts the launcher activity as Android would, then runs the
 * main looper and starts, pauses, resumes and destroys each activity the app starts or finishes, as a task's
 * back stack does. Used by the start (StartApp) and the tests.
 */
public class AppHost {
	public static final int PORT = 8765;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final List<Intent> externalIntents = new ArrayList<>();
	public final List<String> screensShown = new ArrayList<>();
	public StubServer server;
	public boolean verbose;

	/** Each host is a new start of the app, as a new process: see freshProcess. */
	public AppHost() {
		freshProcess();
	}

	/**
	 * Statics outlive a test method: a new process has no product file and empty connection queues
	 * (a request still running when a test ends never reports back to its queue).
	 */
	public static void freshProcess() {
		RCSApplication.setProductFile(null);
		for (String f : new String[] { "defaultInstance", "stackInstance", "backgroundInstance", "notPersist",
				"threadInstance", "trackingInstance", "fastInstance" }) {
			ReflectionHelpers.setStaticField(ConnectionManager.class, f, null);
		}
		RemoteCallTask.stackConnectionManager = RemoteCallTask.defaultManager = RemoteCallTask.backgroundManager = null;
		RemoteCallTask.fastManager = RemoteCallTask.threadManager = RemoteCallTask.notPersistManager = null;
		RemoteCallTask.trackingManager = null;
	}

	public static StubServer startServer() throws Exception {
		return StubServer.start(PORT, new File("stubs/server/data"));
	}

	public static void enableLogs() {
		LogHandler.enableLog = true;
		Vector<Integer> all = new Vector<Integer>();
		all.add(LogType.ALL_LOG);
		LogHandler.setTypeOfLogToDisplay(all);
	}

	/** The launcher, created as Android creates it, with what the manifest asks granted. */
	public CorriereMainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		ActivityController<CorriereMainActivity> main = Robolectric.buildActivity(CorriereMainActivity.class).setup();
		stack.add(main);
		note(main.get());
		return main.get();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the looper and the task for at most the given time, or until the condition holds. */
	public boolean runUntil(long maxMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition != null && condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition == null;
	}

	public void run(long maxMillis) {
		runUntil(maxMillis, null);
	}

	/** One turn: due posts run, started activities come up, finished ones go and the one below resumes. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			startFromIntent(next);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (!c.get().isDestroyed()) {
					if (wasTop) {
						c.pause();
					}
					c.stop().destroy();
				}
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
					note(front());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startFromIntent(Intent intent) {
		String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		Class<? extends Activity> type = null;
		try {
			if (cls != null) {
				type = (Class<? extends Activity>) Class.forName(cls);
			}
		} catch (ClassNotFoundException e) {
			type = null;
		}
		if (type == null) {
			externalIntents.add(intent);
			if (verbose) {
				System.out.println("[host] outside intent: " + intent);
			}
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					stack.get(i).get().finish();
				}
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).stop();
		}
		stack.add(c);
		note(c.get());
	}

	private void note(Activity a) {
		screensShown.add(a.getClass().getSimpleName());
		if (verbose) {
			System.out.println("[host] screen: " + a.getClass().getName());
		}
	}

	/** The texts a person sees on the front screen and in an open dialog. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<>();
		if (a != null && a.getWindow() != null) {
			collect(a.getWindow().getDecorView(), out);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			if (d instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) d).getTitle();
				CharSequence message = shadowOf((AlertDialog) d).getMessage();
				out.add("dialog: " + title + " / " + message);
			}
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || !v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Throwables that the app's catch blocks handed to LogHandler (with enableLogs on). */
	public static List<String> swallowed() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type == Log.ERROR && item.throwable != null
					&& (item.tag.equals("Tester-LOG") || item.tag.equals(LogHandler.LOG_TAG))) {
				out.add(item.msg + ": " + Log.getStackTraceString(item.throwable));
			}
		}
		return out;
	}
}
