package com.lanretro;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app run in its host. Not part of the plain test run (see the README's start command).
 * Starts the stand-in server, launches the app and runs it for a bounded time (-Dstart.seconds, default 40),
 * printing each screen and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.enableLogs();
		AppHost host = new AppHost();
		host.verbose = true;
		host.server = AppHost.startServer();
		try {
			host.launch();
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 40);
			Activity shown = null;
			String lastTexts = "";
			while (System.currentTimeMillis() < end) {
				host.run(500);
				Activity front = host.front();
				String texts = String.valueOf(AppHost.texts(front));
				if (front != shown || !texts.equals(lastTexts)) {
					System.out.println("[host] " + (front == null ? "no screen" : front.getClass().getSimpleName())
							+ " shows: " + texts);
					shown = front;
					lastTexts = texts;
				}
			}
			System.out.println("[host] in front at the end: "
					+ (host.front() == null ? "none" : host.front().getClass().getName()));
		} finally {
			host.server.stop();
		}
	}
}
