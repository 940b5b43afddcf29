/*
 * Runs PositionerService through Robolectric's ServiceController: create, startCommand, then
 * destroy. The first test checks that the service holds a wake lock while it runs, reports
 * positions to its consumer, posts a notification when beacon 36 is nearest and lengthens the idle
 * period after empty scans. The second test covers a missing settings file and a legacy file
 * without waypoints.
 */
package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PositionerServiceTest {

	@Test
	public void serviceScansReportsNotifiesAndBacksOff() throws Exception {
		Phone.setUp();
		Phone.writeSettings(Phone.SETTINGS);
		ServiceController<PositionerService> controller = Robolectric.buildService(PositionerService.class).create();
		PositionerService service = controller.get();
		Recorder recorder = new Recorder();
		service.setPositionerConsumer(recorder);
		controller.startCommand(0, 1);
		// The wake lock is taken on startCommand, and the end of the test checks that destroy
		// releases it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(4, service.getIBeacons().size());

		Phone.scan(141, -60);
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		assertEquals(141, recorder.last().getNearestBeaconId());
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Beacon 141 alone posts no notification; only beacon 36 from Phone.SETTINGS does.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		Phone.scan(36, -50, 141, -90);
		assertEquals(new Point(50, 10), recorder.last().getPoint());
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("抵達卸貨區", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// nothing seen: the idle period backs off, 1 s, then 3 s
		Phone.scan();
		// The first empty scan sets the idle period to 1000 ms, and no scan runs during it. After
		// that second has passed, a further empty scan raises the period to 3000 ms.
		assertEquals(1000, service.getIdlePeriod());
		assertFalse(Phone.scanning());
		Phone.idle(1000);
		Phone.scan();
		assertEquals(3000, service.getIdlePeriod());

		controller.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void serviceWithoutSettingsOrWaypoints() throws Exception {
		Phone.setUp();
		// no settings file: the service does not scan
		ServiceController<PositionerService> controller = Robolectric.buildService(PositionerService.class).create();
		controller.startCommand(0, 1);
		// With no settings file the service does not start scanning, and a scan afterwards must
		// not throw.
		assertFalse(Phone.scanning());
		Phone.scan(141, -60);
		controller.destroy();

		// a legacy beacon file without waypoints: no path to navigate
		Phone.write("ibeacon.dat", Phone.encrypt("i,141,15,45"));
		controller = Robolectric.buildService(PositionerService.class).create();
		Recorder recorder = new Recorder();
		controller.get().setPositionerConsumer(recorder);
		controller.startCommand(0, 1);
		// Navigation is requested, but with no waypoints the reported path is null, while the
		// position still comes from beacon 141.
		controller.get().startNavigation(new Point(50, 50));
		Phone.scan(141, -60);
		assertEquals(new Point(15, 45), recorder.last().getPoint());
		assertNull(recorder.lastPath());
		controller.destroy();
	}
}
