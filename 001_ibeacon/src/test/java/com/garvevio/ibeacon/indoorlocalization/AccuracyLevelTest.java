/*
 * Checks how the positioner's accuracy levels turn beacon scans and sensor events into positions,
 * all through Robolectric shadows. Each test writes settings, starts a Positioner at a given level
 * bound to a Recorder, feeds scans through Phone and steps through shadow sensor events, then
 * reads the last reported location. Level 2 snaps between beacons, level 3 moves by pedometer
 * steps and level 4 runs a particle filter. The last test builds a ParticleFilter directly.
 */
package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AccuracyLevelTest {

	private final Recorder recorder = new Recorder();
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	/**
	 * The accelerometer and an orientation sensor are registered on the shadow sensor manager
	 * before any Positioner is built, so the positioner has both sensors to listen to. The
	 * accelerometer is kept in a field because step() sends its readings through it.
	 */
	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		sensors = shadowOf((SensorManager) Phone.context().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/**
	 * Settings are written first because the Positioner constructor loads them. bind comes before
	 * start so the recorder sees the start and every update.
	 */
	private Positioner started(int level, String settings) throws Exception {
		Phone.writeSettings(settings);
		Positioner positioner = new Positioner(Phone.context(), level);
		positioner.bind(recorder);
		positioner.start();
		return positioner;
	}

	/** Heading first, then a peak and a valley of the acceleration: one step. */
	private void step(float heading) throws InterruptedException {
		Thread.sleep(400); // past the pedometer's refractory time
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] {heading, 0, 0}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 15}).build());
		Thread.sleep(5);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 5}).build());
	}

	@Test
	public void nearbyLocatingSnapsBetweenTwoBeacons() throws Exception {
		started(2, "{\"Map\": {\"mapWidth\": 100, \"mapHeight\": 100}, \"iBeacon\": {\"141\": [10, 10], \"142\": [90, 10]}}");
		// weighted centre (43,10) of -70 and -80 dBm snaps to the grid point (40,10)
		Phone.scan(141, -70, 142, -80);
		assertEquals(new Point(40, 10), recorder.last().getPoint());
		assertEquals(141, recorder.last().getNearestBeaconId());
		// above -60 dBm: the beacon's own spot
		Phone.scan(142, -55);
		assertEquals(new Point(90, 10), recorder.last().getPoint());
		assertEquals(142, recorder.last().getNearestBeaconId());
	}

	@Test
	public void pedometerStepsMoveAlongHeadingLessBias() throws Exception {
		Positioner positioner = started(3, Phone.SETTINGS);
		Phone.scan(141, -50);
		// Beacon 141 stands at (15,45) in Phone.SETTINGS, and a -50 dBm reading puts the position
		// on it, which gives the pedometer its starting point.
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		positioner.setNorthAngle(0); // portrait adds 90 degrees
		positioner.setScale(20); // half of it per step

		step(90);
		assertEquals(new Point(25, 45), recorder.last().getPoint());
		step(180);
		assertEquals(new Point(25, 55), recorder.last().getPoint());
		// east again runs into the blocked zone: the step is dropped
		int updates = recorder.locations.size();
		// From (25,55), the next eastward step of 10 would reach (35,55). That is inside the
		// blocked zone spanning x 30 to 70 and y 20 to 80, so no update is recorded.
		step(90);
		assertEquals(updates, recorder.locations.size());
		// west runs off the map: dropped too
		positioner.setScale(100);
		// With scale 100 a step is 50, and going west from (25,55) would give x = -25, outside the
		// 100 x 100 map.
		step(270);
		assertEquals(updates, recorder.locations.size());
	}

	@Test
	public void particleFilterBuffersFixesAndFiltersSteps() throws Exception {
		started(4, Phone.SETTINGS);
		for (int scan = 0; scan < 5; scan++)
			Phone.scan(141, -50);
		// Five scans of the same beacon produce no report; the first location arrives with the
		// sixth.
		assertTrue(recorder.locations.isEmpty());
		Phone.scan(141, -50);
		assertEquals(new Point(15, 45), recorder.last().getPoint());

		step(90);
		assertEquals(2, recorder.locations.size());
		Point point = recorder.last().getPoint();
		// After one step the filtered point must lie on the map and outside the blocked zone,
		// though its exact value is not fixed.
		assertTrue(point.toString(), point.x >= 0 && point.x <= 100 && point.y >= 0 && point.y <= 100);
		assertFalse(point.toString(), point.x > 30 && point.x < 70 && point.y > 20 && point.y < 80);
	}

	@Test
	public void particleFilterAroundAStartingPoint() {
		// 1000 particles on a 100 x 100 map with no zones, gathered around (50,50). Predicting a
		// move of 5 along x must keep the estimate on the map.
		ParticleFilter filter = new ParticleFilter(1000, 100, 100, null, new PointF(50, 50));
		assertEquals(1000, filter.getParticleList().size());
		PointF point = filter.predict(new PointF(5, 0));
		assertTrue(point.toString(), point.x >= 0 && point.x < 100 && point.y >= 0 && point.y < 100);
	}
}
