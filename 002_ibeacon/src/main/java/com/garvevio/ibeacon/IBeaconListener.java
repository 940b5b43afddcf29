/*
 * Callbacks a scanner uses to report found beacons, nearest-beacon enter and exit, scan state and
 * errors.
 */
package com.garvevio.ibeacon;

import java.util.ArrayList;

public interface IBeaconListener {
	void beaconFound(IBeacon ibeacon);
	void beaconsFound(ArrayList<IBeacon> ibeacons);
	void beaconEnter(IBeacon ibeacon);
	void beaconExit(IBeacon ibeacon);
	void scanState(int state);
	void operationError(int errorCode);
}
