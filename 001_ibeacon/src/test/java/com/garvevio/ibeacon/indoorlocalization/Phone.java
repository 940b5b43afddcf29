package com.garvevio.ibeacon.indoorlocalization;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.garvevio.ibeacon.IBeaconLibrary;
import com.garvevio.ibeacon.IBeaconLibraryTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the phone's part for the tests and the example: it mounts external storage, turns Bluetooth
 * on, writes settings files as the settings format wants them, hands iBeacon frames to the LE scan
 * callback and lets time pass on the main looper.
 */
public final class Phone {

	/**
	 * Map 100 x 100 with a blocked zone in its middle, waypoints at its corners and paths around it;
	 * beacon 36 is one that the background service announces.
	 */
	public static final String SETTINGS = "{"
			+ "\"Support\": {\"uuid\": \"1534516467AB3E49F9D6E29000000007\", \"major\": 10,"
			+ " \"minMinor\": 1, \"maxMinor\": 150, \"navigation\": true},"
			+ "\"Map\": {\"mapWidth\": 100, \"mapHeight\": 100},"
			+ "\"Zone\": {\"store\": [0, [30, 20], [70, 20], [70, 80], [30, 80]]},"
			+ "\"iBeacon\": {\"141\": [15, 45], \"142\": [85, 45], \"143\": [50, 90], \"36\": [50, 10]},"
			+ "\"Waypoint\": {\"w1\": [20, 10], \"w2\": [80, 10], \"w3\": [80, 90], \"w4\": [20, 90]},"
			+ "\"Path\": {\"1\": [\"w1\", \"w2\"], \"2\": [\"w2\", \"w3\"], \"3\": [\"w3\", \"w4\"], \"4\": [\"w4\", \"w1\"]}}";

	private Phone() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Mounts external storage, turns Bluetooth on and ends a scan that an earlier run left going. */
	public static void setUp() {
		// Without a mounted state the positioner refuses to load, as PositionerTest checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(adapter()).setEnabled(true);
		IBeaconLibrary library = IBeaconLibrary.getInstance();
		// The library instance outlives each test, so stopping, reset and clearing the scan UUID
		// keep one test's state out of the next.
		if (library.isScanning())
			library.stopScan();
		library.reset();
		library.setScanUUID(null);
	}

	public static void bluetoothOff() {
		shadowOf(adapter()).setEnabled(false);
	}

	/** The settings format: AES/CBC with the SDK's key, then Base64. */
	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key and IV must match what the SDK decrypts with; changing either breaks every settings
		// file the tests write.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("12345678901234567890123456789012".getBytes(), "AES"),
				new IvParameterSpec("1234567890abcdef".getBytes()));
		// NO_WRAP keeps each entry on one line, which the legacy file relies on with one encrypted
		// entry per line.
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static void writeSettings(String json) throws Exception {
		write("positioner.dat", encrypt(json));
	}

	public static File write(String name, String content) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// FileWriter truncates, so an earlier file of the same name is replaced.
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	/** Hands the frame of each beacon, given as minor and RSSI pairs, to the LE scan callback. */
	public static void receive(int... minorAndRssi) {
		BluetoothAdapter adapter = adapter();
		for (int i = 0; i < minorAndRssi.length; i += 2) {
			// The MAC comes from the minor's low byte, so 141 gives 00:00:00:00:00:8D; minors 256
			// apart would share one device.
			String mac = String.format("00:00:00:00:00:%02X", minorAndRssi[i] & 0xFF);
			// Every frame carries the same UUID and major 10, as in SETTINGS; only the minor
			// differs.
			byte[] frame = IBeaconLibraryTest.frame(IBeaconLibraryTest.UUID, 10, minorAndRssi[i], -59);
			// Copied first so a callback that starts or stops a scan does not change the list
			// while it is walked.
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
				callback.onLeScan(adapter.getRemoteDevice(mac), minorAndRssi[i + 1], frame);
		}
	}

	/** One scan: the frames, then the scan period passes. */
	public static void scan(int... minorAndRssi) {
		receive(minorAndRssi);
		// Reads the current period, which setScanPeriod changes, so each scan spans exactly one
		// period.
		idle(IBeaconLibrary.SCANNING_PERIOD);
	}

	public static void idle(long milliseconds) {
		// Runs the main-looper work due within this span, which is how scans end and the next ones
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	public static boolean scanning() {
		return IBeaconLibrary.getInstance().isScanning();
	}
}
