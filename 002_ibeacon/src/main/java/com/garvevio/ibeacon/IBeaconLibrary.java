package com.garvevio.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class IBeaconLibrary {

	/**
	 * Sorts nearest first; subtraction is fine here because proximities are small ints.
	 */
	private class IBeaconProximityComparator implements Comparator<IBeacon> {
		@Override
		public int compare(IBeacon b1, IBeacon b2) {
			return b1.getProximity() - b2.getProximity();
		}
	}

	public static final String LOG_TAG = "GarveVio";
	public static int SCANNING_PERIOD = 10000;
	public static final int ADV_PREFIX_LENGTH = 9;
	public static final int ADV_UUID_LENGTH = 16;

	public static final int SCAN_STARTED = 1;
	public static final int SCAN_END_EMPTY = 2;
	public static final int SCAN_END_SUCCESS = 3;
	
	// The singleton of the IBeaconLibray.
	private static IBeaconLibrary iBeaconLibrary = null;

	// Interface for getting information.
	private IBeaconListener iBeaconListener;

	private byte[] uuid = null;

	private BluetoothAdapter bluetoothAdapter;
	private boolean isScanning;

	private IBeacon previousNearestBeacon = null;
	private ArrayList<IBeacon> orderedBeaconList = new ArrayList<IBeacon>();
	private Handler timeoutHandler;

	private IBeaconLibrary() {
	}

	public static IBeaconLibrary getInstance() {
		if (iBeaconLibrary == null) {
			iBeaconLibrary = new IBeaconLibrary();
		}
		return iBeaconLibrary;
	}

	public IBeaconListener getListener() {
		return iBeaconListener;
	}

	public void setListener(IBeaconListener listener) {
		iBeaconListener = listener;
	}

	public ArrayList<IBeacon> getOrderedBeaconList() {
		return orderedBeaconList;
	}

	public void reset() {
		previousNearestBeacon = null;
	}

	public boolean isScanning() {
		return isScanning;
	}

	/**
	 * Must run after getInstance(), because it writes into the singleton; returns false when
	 * Bluetooth is absent or switched off.
	 */
	public static boolean setBluetoothAdapter(Context context) {
		
		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		iBeaconLibrary.bluetoothAdapter = bluetoothManager.getAdapter();
		
		// Ensures Bluetooth is available on the device and it is enabled.
		if (iBeaconLibrary.bluetoothAdapter == null
				|| !iBeaconLibrary.bluetoothAdapter.isEnabled()) {
			return false;
		}
		return true;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				final byte[] scanRecord) {

			// Get the beacon from the advertisement data
			IBeacon newBeacon = parseAdvertisementData(scanRecord);
			// If it is not a beacon return...
			if (newBeacon == null) {
				return;
			}

			newBeacon.setMacAddress(device.getAddress());

			// A known beacon only updates when it reads closer, so each entry keeps the smallest
			// distance seen during this scan.
			if (orderedBeaconList.contains(newBeacon)) {
				int newProximity = (int) calculateProximity(
						newBeacon.getPowerValue(), rssi);

				// Get that beacon from the list
				IBeacon previousIBeaconInfo = findBeaconInList(newBeacon);
				int oldProximity = previousIBeaconInfo.getProximity();
				// If the beacon got closer, update it and reorder the list
				if (newProximity < oldProximity) {
					previousIBeaconInfo.setProximity(newProximity);
					previousIBeaconInfo.setRssi(rssi);
					Collections.sort(orderedBeaconList, new IBeaconProximityComparator());
				}
			} else {
				// Calculate and add the new beacon to the list
				newBeacon.setProximity((int) calculateProximity(
						newBeacon.getPowerValue(), rssi));
				newBeacon.setRssi(rssi);
				// New beacons are sorted in and reported at once, and the timeout restarts, so the
				// scan only ends after SCANNING_PERIOD ms with no new beacon.
				orderedBeaconList.add(newBeacon);
				Collections.sort(orderedBeaconList, new IBeaconProximityComparator());
				
				iBeaconListener.beaconFound(newBeacon);
				timeoutHandler.removeCallbacks(timeoutTask);
				timeoutHandler.postDelayed(timeoutTask, SCANNING_PERIOD);

				Log.i(LOG_TAG, device.getName() + " " + device.getAddress() + " "
						+ newBeacon.getPowerValue() + " " + rssi);
			}
		}
	};

	// Finds a beacon in a list, based on UUID, Major, Minor and MAC address
	private IBeacon findBeaconInList(IBeacon b) {
		IBeacon ibeacon;
		for (int i = 0; i < orderedBeaconList.size(); i++) {
			ibeacon = orderedBeaconList.get(i);
			if (ibeacon.equals(b)) {
				return ibeacon;
			}
		}
		return null;
	}

	private void notifyListener() {

		IBeacon newNearestBeacon = null;
		// Get the nearest beacon from the list
		if (orderedBeaconList.size() > 0) {
			newNearestBeacon = orderedBeaconList.get(0);
		}

		// Enter and exit events follow only the nearest beacon; a change of nearest gives an exit
		// for the old one before the enter for the new one.
		if (previousNearestBeacon == null && newNearestBeacon != null) {
			iBeaconListener.beaconEnter(newNearestBeacon);
			previousNearestBeacon = newNearestBeacon;
		} else if (previousNearestBeacon != null && newNearestBeacon != null
				&& previousNearestBeacon.equals(newNearestBeacon)) {
			previousNearestBeacon = newNearestBeacon;
		} else if (previousNearestBeacon != null && newNearestBeacon != null
				&& !previousNearestBeacon.equals(newNearestBeacon)) {
			iBeaconListener.beaconExit(previousNearestBeacon);
			iBeaconListener.beaconEnter(newNearestBeacon);
			previousNearestBeacon = newNearestBeacon;
		} else if (previousNearestBeacon != null && newNearestBeacon == null) {
			iBeaconListener.beaconExit(previousNearestBeacon);
			previousNearestBeacon = null;
		}
	}

	public BluetoothDevice getDevice(String macAddr) {
		return bluetoothAdapter.getRemoteDevice(macAddr);
	}

	public void setScanUUID(byte [] uuid){
		this.uuid = uuid;
	}
	
	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			// Runs when the scan period ends; scanState is reported before the nearest-beacon
			// events, and the ordered list last.
			isScanning = false;
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			if(orderedBeaconList.size() == 0){
				iBeaconListener.scanState(SCAN_END_EMPTY);
			} else {
				iBeaconListener.scanState(SCAN_END_SUCCESS);
			}
			notifyListener();
			iBeaconListener.beaconsFound(orderedBeaconList);
		}
	};

	/**
	 * Starting a scan clears the list but keeps previousNearestBeacon, so an unchanged nearest
	 * beacon across scans fires no enter; reset() clears it.
	 */
	public void scanBeacons(final boolean enable) {
		// A stopped or restarted scan must not end again, or end the next one, when its old
		// period runs out.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
		}
		if (enable) {
			// Stops scanning after SCANNING_PERIOD milliseconds.
			timeoutHandler = new Handler();
			timeoutHandler.postDelayed(timeoutTask, SCANNING_PERIOD);
			isScanning = true;
			orderedBeaconList.clear();
			bluetoothAdapter.startLeScan(mLeScanCallback);
			iBeaconListener.scanState(SCAN_STARTED);
		} else {
			isScanning = false;
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			iBeaconListener.scanState(SCAN_END_SUCCESS);
		}
		
		Log.i(LOG_TAG, "The status:"
				+ bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT));
	}

	public void startScan() {
		if (bluetoothAdapter != null) {
			scanBeacons(true);
		}
	}

	public void stopScan() {
		if (bluetoothAdapter != null) {
			scanBeacons(false);
		}
	}

	/**
	 * Expects the flags structure first and a manufacturer data structure at offset 4; the UUID is
	 * at bytes 9 to 24, major at 25-26 and minor at 27-28, both big-endian, and the signed power
	 * byte at 29.
	 */
	private IBeacon parseAdvertisementData(byte[] scanData) {
		IBeacon ibeacon;
		byte [] uuid;
		final int ALL_FILTERS_OFFSET = 4;
		final int UUID_FILTER_OFFSET = 7;

		Log.i(LOG_TAG, Arrays.toString(scanData));

		// Filter the manufacturer ID and content of filters
		if (scanData[0] == (byte)0x02 && scanData[1] == (byte)0x01
				&& scanData[ALL_FILTERS_OFFSET] == (byte)0xFF
				&& scanData[UUID_FILTER_OFFSET] == (byte)0x02) {
			
			// Get the UUID from the scanData
			uuid = Arrays.copyOfRange(scanData, ADV_PREFIX_LENGTH,
					ADV_PREFIX_LENGTH + ADV_UUID_LENGTH);
			// A null filter UUID accepts every beacon.
			if (this.uuid == null || Arrays.equals(uuid, this.uuid)) {

				int start = ADV_PREFIX_LENGTH + ADV_UUID_LENGTH;
				ibeacon = new IBeacon(); 

				ibeacon.setUuid(uuid);
				
				// Masks undo sign extension, e.g. bytes 0x12 and 0xF4 give 0x12F4 = 4852, not a
				// negative number.
				int major = ((scanData[start] << 8) & 0xFF00) | (scanData[start + 1] & 0xFF); 
				ibeacon.setMajor(major);
				
				int minor = ((scanData[start + 2] << 8) & 0xFF00) | (scanData[start + 3] & 0xFF); 
				ibeacon.setMinor(minor);
				
				ibeacon.setPowerValue(scanData[start + 4]);
			} else {
				return null;
			}
		} else {
			ibeacon = null;
		}

		return ibeacon;
	}

	/**
	 * Method for calculating the proximity between the device and a beacon
	 */
	private double calculateProximity(int txPower, double rssi) {
		double accuracy;

		// An RSSI of 0 means no reading, so the result is -1.
		if (rssi == 0) {
			return -1.0; // if we cannot determine accuracy, return -1.
		}

		// Both values are negative dBm, so a weaker signal gives a ratio above 1; e.g. rssi -59
		// and txPower -59 give ratio 1, about 1.01.
		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			accuracy = Math.pow(ratio, 10);
		} else {
			accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
		}

		return accuracy;
	}
}
