package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {

	@Test
	public void settingsFromTheConfigServer() throws Exception {
		Phone.setUp();
		File folder = Files.createTempDirectory("config").toFile();
		new File(folder, "123").mkdir();
		Files.write(new File(folder, "123/24d0509564b14b23.json").toPath(), Phone.SETTINGS.getBytes("UTF-8"));
		ConfigServer server = new ConfigServer(0, folder);
		System.setProperty("positioner.server", "127.0.0.1:" + server.getPort());
		try {
			Positioner positioner = new Positioner(Phone.context(), "test-key");
			Recorder recorder = new Recorder();
			positioner.bind(recorder);
			for (int wait = 0; wait < 500 && !recorder.ready; wait++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(recorder.ready);
			assertEquals(4, positioner.getIBeacons().size());
			assertEquals(4, positioner.getWaypoints().size());
		} finally {
			System.clearProperty("positioner.server");
			server.stop();
		}
	}
}
