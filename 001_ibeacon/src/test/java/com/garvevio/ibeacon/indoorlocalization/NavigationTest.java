/*
 * Checks the navigation path reported with each position. The path is the shortest waypoint route
 * from the current position to the destination that goes around the blocked zone. It disappears
 * after stopNavigation, and there is none when the settings hold no waypoints.
 */
package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void shortestWaypointPathAroundTheBlockedZone() throws Exception {
		Phone.setUp();
		Phone.writeSettings(Phone.SETTINGS);
		Positioner positioner = new Positioner(Phone.context());
		Recorder recorder = new Recorder();
		positioner.bind(recorder);
		positioner.start();

		// from beacon 141 at (15,45) to (80,45): below the zone, not through it
		positioner.startNavigation(new Point(80, 45));
		Phone.scan(141, -60, 142, -90);
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		// The route runs from waypoint w1 to w2 along y = 10, below the zone, and then to the
		// destination itself.
		assertEquals(List.of(new Point(20, 10), new Point(80, 10), new Point(80, 45)), recorder.lastPath());

		// a destination inside the zone is moved onto the nearest path
		positioner.startNavigation(new Point(60, 25));
		Phone.scan(141, -90, 142, -50);
		assertEquals(new Point(85, 45), recorder.last().getPoint());
		// The position is now beacon 142. The destination (60,25) lies in the zone, so it is
		// replaced by (60,10) on the w1-w2 path, which is reached from w2.
		assertEquals(List.of(new Point(80, 10), new Point(60, 10)), recorder.lastPath());

		positioner.stopNavigation();
		Phone.scan(141, -40, 142, -90);
		assertEquals(141, recorder.last().getNearestBeaconId());
		assertNull(recorder.lastPath());
	}

	@Test
	public void noPathWithoutWaypoints() throws Exception {
		Phone.setUp();
		// A legacy beacon file with a single beacon line and no waypoint lines.
		Phone.write("ibeacon.dat", Phone.encrypt("i,141,15,45"));
		Positioner positioner = new Positioner(Phone.context());
		Recorder recorder = new Recorder();
		positioner.bind(recorder);
		positioner.start();
		positioner.startNavigation(new Point(50, 50));
		Phone.scan(141, -60);
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		assertNull(recorder.lastPath());
	}
}
