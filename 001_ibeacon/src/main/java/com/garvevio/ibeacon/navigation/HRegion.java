/*
 * Describes one map region: an id, optional name, room, passage or elevator type, floor,
 * accessibility flag and outline Polygon, plus ids of regions reachable vertically. Plain fields
 * with getters and setters; the constructors differ in which fields they fill.
 */
package com.garvevio.ibeacon.navigation;

import java.util.ArrayList;
import java.util.List;

public class HRegion {
	
	public static final int TYPE_ROOM = 1;
	public static final int TYPE_PASSAGE = 2;
	public static final int TYPE_ELEVATOR = 3;
	
	private String id;
	private String name;
	private boolean accessible;
	private Polygon polygon;
	private int floor;
	private int type;
	private boolean verticalPassThrough;
	private List<String> verticalRegions;
	
	/**
	 * Sets only id, accessibility and outline; type and floor stay 0 and the vertical region list
	 * stays null.
	 */
	public HRegion(String id, boolean accessible, Polygon polygon) {
		this.id = id;
		this.accessible = accessible;
		this.polygon = polygon;
	}
	
	/**
	 * Type-based constructors start on floor 1, not vertically pass-through, with an empty
	 * vertical list; accessible stays false until set.
	 */
	public HRegion(String id, int type, Polygon polygon) {
		this.id = id;
		this.type = type;
		this.polygon = polygon;
		this.floor = 1;
		this.verticalPassThrough = false;
		this.verticalRegions = new ArrayList<String>();
	}
	
	public HRegion(String id, int type, Polygon polygon, int floor) {
		this(id, type, polygon);
		this.floor = floor;
	}
	
	public HRegion(String id, int type, Polygon polygon, int floor, String name) {
		this(id, type, polygon, floor);
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isVerticalPassThrough() {
		return verticalPassThrough;
	}

	public void setVerticalPassThrough(boolean verticalPassThrough) {
		this.verticalPassThrough = verticalPassThrough;
	}

	/**
	 * Returns the stored list itself, so ids added by callers change this region.
	 */
	public List<String> getVerticalHRegion() {
		return verticalRegions;
	}
}
