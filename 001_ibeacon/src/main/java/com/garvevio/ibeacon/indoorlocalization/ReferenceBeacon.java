/*
 * Holds a deployed beacon's minor ID and its map location; Positioner returns a list of these from
 * getIBeacons.
 */
package com.garvevio.ibeacon.indoorlocalization;

import android.graphics.Point;

public class ReferenceBeacon {
	
	private int minor;
	private Point location;
	
	public ReferenceBeacon(int minor, int x, int y) {
		this.minor = minor;
		this.location = new Point(x, y);
	}
	
	public int getMinor() {
		return this.minor;
	}
	
	public Point getLocation() {
		return this.location;
	}

}
