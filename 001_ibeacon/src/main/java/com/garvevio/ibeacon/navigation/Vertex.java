package com.garvevio.ibeacon.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the waypoint graph; Dijkstra orders its queue by minDistance.
 */
public class Vertex implements Comparable<Vertex> {

	public final String name;
	public List<Edge> adjacencies = new ArrayList<Edge>();
	/**
	 * Infinity marks a vertex not yet reached by the search.
	 */
	public double minDistance = Double.POSITIVE_INFINITY;
	public Vertex previous;

	public Vertex(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(Vertex other) {
		// Orders by distance only, so two different vertices at equal distance compare as 0.
		return Double.compare(minDistance, other.minDistance);
	}
}
