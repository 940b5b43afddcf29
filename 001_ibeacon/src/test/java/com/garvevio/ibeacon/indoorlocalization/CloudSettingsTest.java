/*
 * Checks that a Positioner built with a key fetches its settings over HTTP from a local
 * ConfigServer, and that it stays unready when the request fails. Each test points the
 * positioner.server system property at the stub server, then pumps the main looper until a
 * response is handled.
 */
package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {

	private final Recorder recorder = new Recorder();
	private File folder;
	private ConfigServer server;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		folder = Files.createTempDirectory("config").toFile();
		// Port 0 lets the server pick a free port, which getPort reads back for the system
		// property.
		server = new ConfigServer(0, folder);
		System.setProperty("positioner.server", "127.0.0.1:" + server.getPort());
	}

	@After
	public void tearDown() {
		// The property is cleared so later tests load their settings from the local file again.
		System.clearProperty("positioner.server");
		server.stop();
	}

	/** Lets the main looper run the HTTP client's callbacks until the response has been handled. */
	private void awaitResponse() throws InterruptedException {
		// Runs at most 500 rounds of 10 ms, about five seconds. It ends early once the recorder is
		// ready or SettingLoader has logged a failed request.
		for (int wait = 0; wait < 500 && !recorder.ready && !ShadowLog.getLogsForTag("SettingLoader").stream()
				.anyMatch(item -> item.msg.startsWith("http client onFailure")); wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void settingsFromTheConfigServer() throws Exception {
		new File(folder, "123").mkdir();
		// The settings file is placed under the folder and name that the server is expected to
		// serve for this key.
		Files.write(new File(folder, "123/24d0509564b14b23.json").toPath(), Phone.SETTINGS.getBytes("UTF-8"));
		Positioner positioner = new Positioner(Phone.context(), "test-key");
		positioner.bind(recorder);
		awaitResponse();
		assertTrue(recorder.ready);
		assertEquals(4, positioner.getIBeacons().size());
		assertEquals(4, positioner.getWaypoints().size());
	}

	@Test
	public void failedRequestLeavesThePositionerNotReady() throws Exception {
		// the server holds no map: 404
		Positioner positioner = new Positioner(Phone.context(), "test-key");
		positioner.bind(recorder);
		awaitResponse();
		// start is called after the failed load to show that it neither starts the positioner nor
		// begins scanning.
		positioner.start();
		assertFalse(recorder.ready);
		assertFalse(recorder.started);
		assertFalse(Phone.scanning());
	}
}
