/*
 * Pairs a map point with the nearest beacon ID, defaulting to (0, 0) and ID -1.
 */
package com.garvevio.ibeacon.indoorlocalization;

import android.graphics.Point;

public class IndoorLocation {
	
	private Point point = new Point(0, 0);
	private int nearestBeaconId = -1;
	
	public IndoorLocation() { }
	
	public IndoorLocation(Point point, int nearestBeaconId) {
		this();
		// Copies the coordinates into this object's own Point instead of keeping the caller's
		// instance.
		this.point.set(point.x, point.y);
		this.nearestBeaconId = nearestBeaconId;
	}
	
	public Point getPoint() {
		return point;
	}
	
	public int getNearestBeaconId() {
		return nearestBeaconId;
	}
	

}
