/*
 * Finds shortest paths over Vertex objects linked by weighted Edges; computePaths stores each
 * reached vertex's distance and predecessor on the vertex itself, which getShortestPathTo later
 * follows, so it must run first.
 */
package com.garvevio.ibeacon.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public class Dijkstra {

	public static void computePaths(Vertex source) {
		source.minDistance = 0.;
		PriorityQueue<Vertex> vertexQueue = new PriorityQueue<Vertex>();
		vertexQueue.add(source);

		while (!vertexQueue.isEmpty()) {
			Vertex u = vertexQueue.poll();

			// Visit each edge exiting u
			for (Edge e : u.adjacencies) {
				Vertex v = e.target;
				double weight = e.weight;
				double distanceThroughU = u.minDistance + weight;
				// Only a strictly shorter route updates v, so every other vertex must start with a
				// larger minDistance.
				if (distanceThroughU < v.minDistance) {
					// Removing and re-adding lets the queue reorder v by its new distance.
					vertexQueue.remove(v);
					v.minDistance = distanceThroughU;
					v.previous = u;
					vertexQueue.add(v);
				}
			}
		}
	}

	public static List<Vertex> getShortestPathTo(Vertex target) {
		List<Vertex> path = new ArrayList<Vertex>();
		for (Vertex vertex = target; vertex != null; vertex = vertex.previous)
			path.add(vertex);
		Collections.reverse(path);
		return path;
	}
}
