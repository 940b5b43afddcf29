package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;

import com.garvevio.ibeacon.indoorlocalization.IndoorLocation;
import com.garvevio.ibeacon.indoorlocalization.Phone;
import com.garvevio.ibeacon.indoorlocalization.Positioner;
import com.garvevio.ibeacon.indoorlocalization.PositionerConsumer;
import com.garvevio.ibeacon.indoorlocalization.PositionerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The SDK as an app runs it, under Robolectric, the phone's stand-in; Phone does the phone's part
 * (storage, settings file, Bluetooth, the beacons' frames, time) and the SDK does the rest.
 * Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Phone.setUp();
		Phone.writeSettings(Phone.SETTINGS);

		// Reads the settings file written above and is ready as soon as it is bound.
		Positioner positioner = new Positioner(Phone.context());
		positioner.bind(new PositionerConsumer() {
			public void onPositionerReady() {
				System.out.println("positioner ready");
			}

			public void onPositionerStart() {
				System.out.println("positioner started");
			}

			public void onPositionUpdate(IndoorLocation location, List<Point> path) {
				System.out.println("position " + location.getPoint() + ", nearest beacon "
						+ location.getNearestBeaconId() + ", path " + path);
			}
		});
		positioner.start();
		// Set before the first scan, so the first update already carries a path.
		positioner.startNavigation(new Point(80, 45));
		Phone.scan(141, -60, 142, -85, 143, -90);
		positioner.stop();
		Phone.scan(); // the scan that was running ends, and no other starts

		// The service reads the same settings file and scans on its own.
		ServiceController<PositionerService> service =
				Robolectric.buildService(PositionerService.class).create().startCommand(0, 1);
		// 36 at -55 beats 141 at -80, so the fix lands on 36 and posts the notification printed
		// below.
		Phone.scan(36, -55, 141, -80);
		NotificationManager notifications =
				(NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			System.out.println("service notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Releases the wake lock the service took on start.
		service.destroy();
	}
}
