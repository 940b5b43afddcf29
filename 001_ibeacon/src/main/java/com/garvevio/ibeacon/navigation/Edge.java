package com.garvevio.ibeacon.navigation;

/**
 * A directed edge of the waypoint graph; the weight is changed in place as the current position and
 * the destination move.
 */
public class Edge {

	public final Vertex target;
	/**
	 * Not final because the weight is changed in place as position and destination move, so a
	 * search sees whatever weights are current.
	 */
	public double weight;

	public Edge(Vertex target, double weight) {
		this.target = target;
		this.weight = weight;
	}
}
