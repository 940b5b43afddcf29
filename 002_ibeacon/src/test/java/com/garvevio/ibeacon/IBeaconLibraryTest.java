/*
 * Tests the iBeacon scanner singleton under Robolectric, with no radio: receive() hands hand-built
 * advertisement frames straight to the LE scan callbacks the library has registered on the shadow
 * adapter. endScanPeriod() then runs the library's end-of-period timer by advancing the main
 * looper. The tests check the listener's calls in order: found, found-list, enter/exit and state
 * events. Because the library is a shared singleton, setUp resets it and clears its UUID filter
 * before each test.
 */
package com.garvevio.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBeaconLibraryTest {

	public static final byte[] UUID = {0x15, 0x34, 0x51, 0x64, 0x67, (byte) 0xAB, 0x3E, 0x49,
			(byte) 0xF9, (byte) 0xD6, (byte) 0xE2, (byte) 0x90, 0, 0, 0, 7};

	/** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor, power. */
	public static byte[] frame(byte[] uuid, int major, int minor, int power) {
		// Layout is 9 header bytes, the 16-byte UUID at 9..24, big-endian major at 25..26, minor
		// at 27..28 and one power byte at 29. For major 0x12F4 this gives data[25]=0x12 and
		// data[26]=0xF4.
		byte[] data = new byte[30];
		byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(uuid, 0, data, 9, 16);
		data[25] = (byte) (major >> 8);
		data[26] = (byte) major;
		data[27] = (byte) (minor >> 8);
		data[28] = (byte) minor;
		data[29] = (byte) power;
		return data;
	}

	/**
	 * Listener calls recorded as text in arrival order, so tests can assert the exact sequence.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Each beaconsFound list is copied, so the snapshot stays as delivered even if the passed list
	 * changes later.
	 */
	private final List<List<IBeacon>> found = new ArrayList<List<IBeacon>>();
	private BluetoothAdapter adapter;
	private IBeaconLibrary library;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		library = IBeaconLibrary.getInstance();
		// Must follow setEnabled(true) so the library binds to an enabled adapter.
		assertTrue(IBeaconLibrary.setBluetoothAdapter(context));
		library.reset();
		library.setScanUUID(null);
		// endScanPeriod idles for exactly this value, so one call ends one period.
		IBeaconLibrary.SCANNING_PERIOD = 1000;
		library.setListener(new IBeaconListener() {
			public void beaconFound(IBeacon b) { events.add("found " + b.getMinor() + " " + b.getRssi()); }
			public void beaconsFound(ArrayList<IBeacon> list) { found.add(new ArrayList<IBeacon>(list)); }
			public void beaconEnter(IBeacon b) { events.add("enter " + b.getMinor()); }
			public void beaconExit(IBeacon b) { events.add("exit " + b.getMinor()); }
			public void scanState(int state) { events.add("state " + state); }
			public void operationError(int error) { events.add("error " + error); }
		});
	}

	private void receive(String mac, int rssi, byte[] frame) {
		// After stopScan there are no callbacks left, so this delivers nothing.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(adapter.getRemoteDevice(mac), rssi, frame);
	}

	private void endScanPeriod() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IBeaconLibrary.SCANNING_PERIOD));
	}

	@Test
	public void scanReportsBeaconsNearestFirstAndFollowsTheNearest() {
		library.startScan();
		assertTrue(library.isScanning());
		receive("00:00:00:00:00:01", -70, frame(UUID, 10, 141, -59));
		// Stronger RSSI than beacon 1, so it sorts first despite arriving second.
		receive("00:00:00:00:00:02", -50, frame(UUID, 0x12F4, 142, -59));
		// Eddystone frame: no iBeacon, ignored
		receive("00:00:00:00:00:03", -40, new byte[] {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x11, 0x16});
		// known beacon reading closer keeps its new RSSI
		receive("00:00:00:00:00:01", -65, frame(UUID, 10, 141, -59));
		// Beacon 1 sent twice yields one found event, but the list entry holds the later RSSI of
		// -65.
		endScanPeriod();

		assertFalse(library.isScanning());
		assertEquals(List.of("state 1", "found 141 -70", "found 142 -50", "state 3", "enter 142"), events);
		assertEquals(1, found.size());
		// The list is ordered by RSSI, strongest first: -50 (142) before -65 (141).
		assertEquals(142, found.get(0).get(0).getMinor());
		assertEquals(141, found.get(0).get(1).getMinor());
		assertEquals(-65, found.get(0).get(1).getRssi());
		assertEquals("00:00:00:00:00:01", found.get(0).get(1).getMacAddress());
		assertEquals(0x12F4, found.get(0).get(0).getMajor());

		// the next scan sees only 141: the nearest changes
		events.clear();
		library.startScan();
		receive("00:00:00:00:00:01", -60, frame(UUID, 10, 141, -59));
		endScanPeriod();
		// With 142 gone, the nearest switches: exit for the old one comes before enter for the new
		// one.
		assertEquals(List.of("state 1", "found 141 -60", "state 3", "exit 142", "enter 141"), events);

		// an empty scan ends empty and leaves the nearest
		events.clear();
		library.startScan();
		endScanPeriod();
		// Ends with state 2 rather than 3 and no found events, yet beaconsFound still fires with
		// an empty list, checked below.
		assertEquals(List.of("state 1", "state 2", "exit 141"), events);
		assertEquals(0, found.get(2).size());
	}

	@Test
	public void scanUuidFilterAndStopScan() {
		byte[] other = UUID.clone();
		other[15] = 8;
		// Frames whose UUID differs in the last byte (8 instead of 7) must be dropped.
		library.setScanUUID(UUID);
		library.startScan();
		receive("00:00:00:00:00:01", -70, frame(other, 10, 141, -59));
		receive("00:00:00:00:00:02", -70, frame(UUID, 10, 142, -59));
		assertEquals(List.of("state 1", "found 142 -70"), events);

		library.stopScan();
		assertFalse(library.isScanning());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		endScanPeriod();
		// Stopping adds only "state 3" and no beaconsFound call.
		assertEquals(List.of("state 1", "found 142 -70", "state 3"), events);
		assertTrue(found.isEmpty());
	}

	@Test
	public void restartedScanRunsItsWholePeriod() {
		library.startScan();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		library.startScan();
		// 1200 ms after the first start but only 600 ms after the restart, so the scan must still
		// be running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(library.isScanning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Ends at 1000 ms after the restart, proving the first start's timer no longer stops it.
		assertFalse(library.isScanning());
		assertEquals(List.of("state 1", "state 1", "state 2"), events);
		assertEquals(1, found.size());
	}
}
