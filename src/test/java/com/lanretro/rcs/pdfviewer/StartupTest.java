package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanretro.AppHost;
import com.lanretro.corriere.viewer.CorriereMainActivity;
import com.lanretro.rcs.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.enableLogs();
		host = new AppHost();
		host.server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	@Test
	public void appStartsFromLauncherThroughSplashToMainScreen() {
		CorriereMainActivity main = host.launch();
		AppHost.enableLogs(); // the start turns the log off (R.string.debug is false): on again, to see what is swallowed
		assertNotNull(main.findViewById(R.id.mainLayout));
		assertNotNull(main.findViewById(R.id.lanretroGallery));
		assertTrue(host.runUntil(30000, () -> host.screensShown.contains("RCSSplashScreen")
				&& RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_MAIN_APPLICATION));
		assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof RCSSplashScreen));
		// A local file not there yet (no stored login on a first start) is how the code learns it has none.
		List<String> swallowed = AppHost.swallowed();
		swallowed.removeIf(e -> e.contains("java.io.FileNotFoundException"));
		assertEquals(Collections.emptyList(), swallowed);
	}
}
