/*
 * Holds a named area's accessibility flag and outline Polygon, set once in the constructor with no
 * setters.
 */
package com.garvevio.ibeacon.navigation;

public class Zone {

	private String name;
	private boolean accessible;
	private Polygon polygon;

	public Zone(String name, boolean accessible, Polygon polygon) {
		this.name = name;
		this.accessible = accessible;
		this.polygon = polygon;
	}

	public String getName() {
		return name;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public Polygon getPolygon() {
		return polygon;
	}
}
