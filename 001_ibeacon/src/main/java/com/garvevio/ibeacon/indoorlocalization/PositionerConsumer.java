/*
 * Callback contract for positioner start and ready events and for position updates with a list of
 * path points.
 */
package com.garvevio.ibeacon.indoorlocalization;

import android.graphics.Point;

import java.util.List;

public interface PositionerConsumer {	
	public void onPositionerStart();
	public void onPositionerReady();
	public void onPositionUpdate(IndoorLocation indoorLocation, List<Point> path);
}
