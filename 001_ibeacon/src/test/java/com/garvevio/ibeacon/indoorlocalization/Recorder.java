/*
 * Records every positioner callback so tests can check readiness, start and the stream of
 * positions and paths.
 */
package com.garvevio.ibeacon.indoorlocalization;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/** A consumer that keeps what the positioner reports. */
public class Recorder implements PositionerConsumer {

	public boolean ready;
	public boolean started;
	public final List<IndoorLocation> locations = new ArrayList<IndoorLocation>();
	/**
	 * Holds one entry per update, kept in step with locations. An entry is null when the update
	 * carried no path.
	 */
	public final List<List<Point>> paths = new ArrayList<List<Point>>();

	public void onPositionerStart() {
		started = true;
	}

	public void onPositionerReady() {
		ready = true;
	}

	public void onPositionUpdate(IndoorLocation location, List<Point> path) {
		locations.add(location);
		paths.add(path);
	}

	/**
	 * Throws IndexOutOfBoundsException if no update has arrived yet.
	 */
	public IndoorLocation last() {
		return locations.get(locations.size() - 1);
	}

	public List<Point> lastPath() {
		return paths.get(paths.size() - 1);
	}
}
