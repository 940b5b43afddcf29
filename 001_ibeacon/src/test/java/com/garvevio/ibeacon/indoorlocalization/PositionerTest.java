/*
 * Checks the Positioner's life cycle and its settings sources: the encrypted local settings file,
 * a legacy line-by-line beacon file, an encrypted settings string and an OSM-style vector map. It
 * also checks the errors thrown for bad arguments or an unusable phone, and the clamping of scan
 * and idle periods. Most tests build a Positioner on Phone.context(), bind a Recorder and feed
 * scans through Phone.
 */
package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;

import com.garvevio.ibeacon.IBeaconLibrary;
import com.garvevio.ibeacon.navigation.HRegion;
import com.garvevio.ibeacon.tool.SettingLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PositionerTest {

	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() {
		Phone.setUp();
	}

	/**
	 * Binds before starting so the recorder gets the start callback and every update.
	 */
	private Positioner started(Positioner positioner) {
		positioner.bind(recorder);
		positioner.start();
		return positioner;
	}

	@Test
	public void positionFromLocalSettingsFile() throws Exception {
		Phone.writeSettings(Phone.SETTINGS);
		Positioner positioner = new Positioner(Phone.context());
		positioner.bind(recorder);
		// The settings are read in the constructor, so the recorder is ready as soon as it is
		// bound, before start.
		assertTrue(recorder.ready);
		assertEquals(4, positioner.getIBeacons().size());
		assertEquals(4, positioner.getWaypoints().size());
		assertEquals(100, positioner.getMapWidth());
		assertEquals(100, positioner.getMapHeight());
		positioner.setIdlePeriod(2000);
		positioner.start();
		assertTrue(recorder.started);
		assertTrue(Phone.scanning());

		// 149 is in the settings' minor range but no reference beacon; 142 is the strongest known
		Phone.scan(141, -80, 142, -65, 149, -50);
		assertEquals(1, recorder.locations.size());
		// Minor 149 lies inside the range minMinor 1 to maxMinor 150 but has no position under
		// iBeacon, so it is skipped even at -50 dBm. Among the known beacons, 142 at -65 beats 141
		// at -80.
		assertEquals(new Point(85, 45), recorder.last().getPoint());
		assertEquals(142, recorder.last().getNearestBeaconId());

		// the next scan starts after the idle period
		assertFalse(Phone.scanning());
		Phone.idle(2000);
		assertTrue(Phone.scanning());

		// after stop the running scan is the last one
		positioner.stop();
		Phone.scan(141, -60);
		Phone.idle(2000);
		assertFalse(Phone.scanning());
	}

	@Test
	public void legacyBeaconFileReadLineByLine() throws Exception {
		StringBuilder lines = new StringBuilder();
		// Each line is encrypted on its own and the lines are joined by newlines. The x line has
		// an unknown prefix and is left out, which leaves two beacons and three waypoints.
		for (String line : new String[] {"i,141,15,45", "i,142,85,45", "w,20,10", "w,80,10", "w,80,90", "x,1"})
			lines.append(Phone.encrypt(line)).append('\n');
		Phone.write("ibeacon.dat", lines.toString());

		Positioner positioner = started(new Positioner(Phone.context()));
		assertTrue(recorder.ready);
		assertEquals(2, positioner.getIBeacons().size());
		assertEquals(3, positioner.getWaypoints().size());
		Phone.scan(141, -60, 142, -70);
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		assertEquals(141, recorder.last().getNearestBeaconId());
	}

	@Test
	public void settingsFromEncryptedString() throws Exception {
		// Level 1, with the settings passed as an encrypted string instead of a file.
		Positioner positioner = started(new Positioner(Phone.context(), 1, Phone.encrypt(Phone.SETTINGS)));
		assertTrue(recorder.ready);
		assertEquals(4, positioner.getIBeacons().size());
		Phone.scan(143, -60);
		assertEquals(new Point(50, 90), recorder.last().getPoint());
	}

	@Test
	public void vectorMapRegionsProjectedOntoTheMap() throws Exception {
		Phone.writeSettings("{\"Map\": {\"mapWidth\": 100, \"mapHeight\": 100, \"vectorMap\": true}}");
		Phone.write("map.xml", "<osm version=\"0.6\">"
				+ "<node id=\"1\" lat=\"25.0330\" lon=\"121.5650\"/><node id=\"2\" lat=\"25.0330\" lon=\"121.5660\"/>"
				+ "<node id=\"3\" lat=\"25.0340\" lon=\"121.5660\"/><node id=\"4\" lat=\"25.0340\" lon=\"121.5650\"/>"
				+ "<node id=\"5\" lat=\"25.0340\" lon=\"121.5670\"/><node id=\"6\" lat=\"25.0330\" lon=\"121.5670\"/>"
				+ "<way id=\"10\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"4\"/>"
				+ "<tag k=\"id\" v=\"room-a\"/><tag k=\"name\" v=\"Room A\"/></way>"
				+ "<way id=\"11\"><nd ref=\"2\"/><nd ref=\"6\"/><nd ref=\"5\"/><nd ref=\"3\"/>"
				+ "<tag k=\"id\" v=\"room-b\"/><tag k=\"name\" v=\"Room B\"/></way></osm>");
		// The two rooms share the edge at longitude 121.5660. Together they span longitudes
		// 121.5650 to 121.5670 over latitudes 25.0330 to 25.0340.
		List<HRegion> regions = new IBeaconPositioner(Phone.context(), 1).getHRegions();
		assertEquals(2, regions.size());
		assertEquals("room-a", regions.get(0).getId());
		assertEquals("Room A", regions.get(0).getName());
		assertEquals("Room B", regions.get(1).getName());
		// the wider side spans the map width; north is up
		assertTrue(regions.get(0).getPolygon().contains(new PointF(25, 80)));
		assertFalse(regions.get(0).getPolygon().contains(new PointF(75, 80)));
		assertTrue(regions.get(1).getPolygon().contains(new PointF(75, 80)));
		assertFalse(regions.get(1).getPolygon().contains(new PointF(75, 20)));
	}

	@Test
	public void errorPaths() throws Exception {
		Phone.writeSettings(Phone.SETTINGS);
		// Each argument check throws PositionerRuntimeException with the exact message that
		// fails() matches.
		fails("Parameter Context could not be NULL!", () -> new Positioner(null));
		fails("Parameter could not be NULL!", () -> new Positioner(null, "key"));
		Positioner positioner = new Positioner(Phone.context());
		fails("Parameter PositionerConsumer could not be NULL!", () -> positioner.bind(null));
		fails("Parameter destination could not be NULL!", () -> positioner.startNavigation(null));

		Phone.bluetoothOff();
		// With Bluetooth off the constructor fails; Phone.setUp turns Bluetooth back on for the
		// next check.
		fails("iBeacon Positioner init failed!", () -> new Positioner(Phone.context()));
		Phone.setUp();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed external storage makes the constructor fail; setUp mounts the storage again.
		fails("ExternalStorage not Available!", () -> new Positioner(Phone.context()));
		Phone.setUp();

		new File(Environment.getExternalStorageDirectory(), "positioner.dat").delete();
		// A missing settings file surfaces as FileNotFoundException, not as a
		// PositionerRuntimeException.
		assertThrows(FileNotFoundException.class, () -> new Positioner(Phone.context()));

		// settings that are no JSON: the defaults stay, and the positioner is never ready
		SettingLoader loader = new SettingLoader(null);
		loader.loadSettingString(Phone.encrypt("no json"));
		// 1000 is the map width the loader keeps when the decrypted text is not JSON.
		assertEquals(1000, loader.getMapWidth());
		Positioner broken = new Positioner(Phone.context(), 1, Phone.encrypt("no json"));
		broken.bind(recorder);
		broken.start();
		// Unparsable settings never make the positioner ready, so start neither calls
		// onPositionerStart nor scans.
		assertFalse(recorder.ready);
		assertFalse(recorder.started);
		assertFalse(Phone.scanning());
	}

	@Test
	public void scanAndIdlePeriodsClamped() throws Exception {
		Positioner positioner = new Positioner(Phone.context(), 1, Phone.encrypt(Phone.SETTINGS));
		// Scan periods are clamped to the range 100 to 60000 ms. The setter also writes the value
		// into the static IBeaconLibrary.SCANNING_PERIOD, which is how long Phone.scan lets pass.
		positioner.setScanPeriod(50);
		assertEquals(100, positioner.getScanPeriod());
		assertEquals(100, IBeaconLibrary.SCANNING_PERIOD);
		positioner.setScanPeriod(90000);
		assertEquals(60000, positioner.getScanPeriod());
		assertEquals(60000, IBeaconLibrary.SCANNING_PERIOD);
		// Idle periods are clamped to the range 0 to 60000 ms.
		positioner.setIdlePeriod(-1);
		assertEquals(0, positioner.getIdlePeriod());
		positioner.setIdlePeriod(70000);
		assertEquals(60000, positioner.getIdlePeriod());
	}

	/**
	 * Asserts that the call throws PositionerRuntimeException with exactly the given message.
	 */
	private static void fails(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(PositionerRuntimeException.class, call).getMessage());
	}
}
