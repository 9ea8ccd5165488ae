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
		assertNotNull(main.findViewById(R.id.mainLayout));
		assertNotNull(main.findViewById(R.id.lanretroGallery));
		assertTrue(host.runUntil(30000, () -> host.screensShown.contains("RCSSplashScreen")
				&& RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_MAIN_APPLICATION));
		assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof RCSSplashScreen));
		assertEquals(Collections.emptyList(), AppHost.swallowed());
	}
}
