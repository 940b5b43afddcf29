package com.garvevio.ibeacon.navigation;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for vertices and sides of polygon, plus extra data to speed up
 * calculations.
 * 
 */
public class Polygon {

	static final class Bounds {
		/**
		 * Every field starts at negative infinity, min included. The values mean nothing until the
		 * builder's first vertex overwrites them.
		 */
		public float maxX = Float.NEGATIVE_INFINITY;
		public float minX = Float.NEGATIVE_INFINITY;
		public float maxY = Float.NEGATIVE_INFINITY;
		public float minY = Float.NEGATIVE_INFINITY;

		private Bounds() {
		}
	}

	private final List<Line2D> sides;
	private final Bounds bounds;

	private Polygon(List<Line2D> sides, Bounds bounds) {
		super();
		this.sides = sides;
		this.bounds = bounds;
	}

	/**
	 * The same as new Builder().
	 */
	public static Builder Builder() {
		return new Builder();
	}

	/**
	 * Determine if the point is within this polygon.
	 */
	public boolean contains(PointF point) {

		boolean oddNodes = false;

		// A point is inside a complex polygon if a line from the point to west infinity crosses the polygon an odd number of times.
		// Only test using the intersection checking if the point is within the bounding box.
		// Otherwise, there can't be any intersections, so the point is outside.
		if (point.x < bounds.minX || point.x > bounds.maxX || point.y < bounds.minY || point.y > bounds.maxY) {
			oddNodes = false;
		} else {

			// The test line begins a little west of the bounding box.
			float epsilon = (bounds.maxX - bounds.minX) / 100;
			// For a box 200 wide, epsilon is 2, so the test line runs from (minX-2, minY) to the
			// point.
			PointF infinity = new PointF(bounds.minX - epsilon, bounds.minY);
			Line2D testingLine = new Line2D(infinity, point);
			int intersections = 0;

			for (Line2D polygonPart : sides) {
				// This counts with linesIntersect, not Line2D.intersects. Sides parallel to the
				// test line are never counted.
				if (linesIntersect(testingLine, polygonPart)) {
					++intersections;
				}
			}
			//An odd number of intersections and thus an odd number of polygon sides being crossed means the test point is inside the polygon.
			if ((intersections % 2) == 1) {
				oddNodes = true;
			} else {
				oddNodes = false;
			}
		}
		return oddNodes;
	}

	public List<Line2D> getSides() {
		return sides;
	}

	public boolean cross(Line2D seg) {
		for (Line2D side : getSides())
			if (linesIntersect(seg, side))
				return true;

		return false;
	}

	/**
	 * Solves the two line equations, then keeps the point only if it lies in both segments' boxes.
	 * For y=x and y=-x+2: x=(2-0)/(1+1)=1, y=1.
	 */
	private static boolean linesIntersect(Line2D line1, Line2D line2) {

		// LINE1: y1 = m1x1 + b1, LINE2: y2 = m2x2 + b2;

		float x = Float.NaN, y = Float.NaN;
		PointF intersectionPoint;

		if (!line1.isVertical() && !line2.isVertical()) {
			// Exact float equality. Slopes that differ only by rounding give a far-off point,
			// which the box check rejects.
			if ((line1.getA() - line2.getA()) == 0) {
				// Parallel lines are treated as not intersecting
				return false;
			}

			//Find X
			x = (line2.getB() - line1.getB()) / (line1.getA() - line2.getA());
			//Find Y
			y = (line2.getA() * x) + line2.getB();
			
			intersectionPoint = new PointF(x,y);
		} else if (line1.isVertical() && !line2.isVertical()) {
			// Line1 is vertical
			x = line1.getStart().x;
			y = (line2.getA() * x) + line2.getB();
			
			intersectionPoint = new PointF(x,y);
		} else if (!line1.isVertical() && line2.isVertical()) {
			// Line2 is vertical

			x = line2.getStart().x;
			y = (line1.getA() * x) + line1.getB();
			
			intersectionPoint = new PointF(x,y);
		} else {
			// Both lines are vertical
			return false;
		}

		if (line2.isInside(intersectionPoint) && line1.isInside(intersectionPoint)) {
			return true;
		} else {
			return false;
		}
	}

	public static class Builder {
		private List<PointF> vertices;
		private List<Line2D> sides;
		private Bounds bounds;
		private boolean first;
		private boolean closed;

		public Builder() {
			vertices = new ArrayList<PointF>();
			sides = new ArrayList<Line2D>();
			bounds = null;
			first = true;
			closed = false;
		}

		public Builder addVertex(PointF point) {
			// A vertex added after close() starts a new vertex list. The earlier sides and bounds
			// stay, and bounds keep growing.
			if (closed) {
				vertices = new ArrayList<PointF>();
				closed = false;
			}

			if (first) {
				bounds = new Bounds();
				bounds.maxX = point.x;
				bounds.minX = point.x;
				bounds.maxY = point.y;
				bounds.minY = point.y;

				first = false;
			} else {
				// The else-if is enough because the first vertex set min and max to the same
				// value.
				if (point.x > bounds.maxX) {
					bounds.maxX = point.x;
				} else if (point.x < bounds.minX) {
					bounds.minX = point.x;
				}
				if (point.y > bounds.maxY) {
					bounds.maxY = point.y;
				} else if (point.y < bounds.minY) {
					bounds.minY = point.y;
				}
			}

			vertices.add(point);

			// Every vertex after the first adds the side from the one before it.
			if (vertices.size() > 1) {
				Line2D side = new Line2D(vertices.get(vertices.size() - 2), point);
				sides.add(side);
			}

			return this;
		}

		public Builder close() {
			validate();

			// build() does not add this closing side again once closed is set.
			sides.add(new Line2D(vertices.get(vertices.size() - 1), vertices.get(0)));

			closed = true;

			return this;
		}

		public Polygon build() {
			validate();
			if (!closed)
				sides.add(new Line2D(vertices.get(vertices.size() - 1), vertices.get(0)));
			return new Polygon(sides, bounds);
		}

		private void validate() {
			// Fewer than three vertices throws, from both close() and build().
			if (vertices.size() < 3) {
				throw new RuntimeException("Polygon must have at least 3 points");
			}
		}
	}
}
