package com.garvevio.ibeacon.navigation;

import android.graphics.PointF;

public class Line2D {

	public static final int LINE2D_TYPE_WALL_STRONG = 1;
	public static final int LINE2D_TYPE_WALL_WEAK = 2;
	public static final int LINE2D_TYPE_DOOR = 3;

	public PointF p0;
	public PointF p1;
	/**
	 * Slope and intercept stay NaN for vertical lines. Check isVertical() before using getA() or
	 * getB().
	 */
	private float slope = Float.NaN;
	private float intercept = Float.NaN;
	private boolean vertical = false;
	private int type = 1;

	public Line2D(float startX, float startY, float endX, float endY) {
		p0 = new PointF(startX, startY);
		p1 = new PointF(endX, endY);
		if (p1.x - p0.x != 0) {
			// For example, (0,0) to (2,4) gives slope 2 and intercept 0.
			slope = (p1.y - p0.y) / (p1.x - p0.x);
			intercept = p0.y - (slope * p0.x);
		} else {
			vertical = true;
		}
	}

	public Line2D(PointF p0, PointF p1) {
		// The points are stored, not copied. Moving either PointF later leaves slope and intercept
		// stale.
		this.p0 = p0;
		this.p1 = p1;
		if (p1.x - p0.x != 0) {
			slope = (p1.y - p0.y) / (p1.x - p0.x);
			intercept = p0.y - (slope * p0.x);
		} else {
			vertical = true;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param line
	 *            (Line2D) -- line segment being checked
	 * @return (boolean) -- does line segment intersect
	 */
	public boolean intersects(Line2D line) {
		float o1 = orientation(line.p0, line.p1, p0);
		float o2 = orientation(line.p0, line.p1, p1);
		float o3 = orientation(p0, p1, line.p0);
		float o4 = orientation(p0, p1, line.p1);

		// General case
		if (o1 * o2 < 0 && o3 * o4 < 0) {
			return true;
		}

		// Special Cases: Check for lines on top of each other and connected
		// lines.
		//
		// p1, q1 and p2 are roughly collinear, and p2 lies on segment p1q1
		if (o1 == 0 && onSegment(line.p0, line.p1, p0))
			return true;

		// p1, q1 and p2 are roughly collinear, and q2 lies on segment p1q1
		if (o2 == 0 && onSegment(line.p0, line.p1, p1))
			return true;

		// p2, q2 and p1 are roughly collinear, and p1 lies on segment p2q2
		if (o3 == 0 && onSegment(p0, p1, line.p0))
			return true;

		// p2, q2 and p1 are roughly collinear, and q1 lies on segment p2q2
		if (o4 == 0 && onSegment(p0, p1, line.p1))
			return true;

		// not intersecting
		return false;
	}

	// Checking if point Q lies within the bounding box of segment PR
	private static boolean onSegment(PointF p, PointF r, PointF q) {
		// This only checks the box. It matches the segment only when the caller has already found
		// the three points collinear.
		float minX;
		float maxX;
		float minY;
		float maxY;

		if (p.x < r.x) {
			minX = p.x;
			maxX = r.x;
		} else {
			minX = r.x;
			maxX = p.x;
		}
		if (p.y < r.y) {
			minY = p.y;
			maxY = r.y;
		} else {
			minY = r.y;
			maxY = p.y;
		}

		if (q.x < minX || q.x > maxX || q.y < minY || q.y > maxY) {
			return false;
		}

		return true;
	}

	// Orientation of ordered triplet (p, q, r) as the z of the cross product
	// of pr and pq; 0 if p, q, and r are collinear.
	private static float orientation(PointF p, PointF q, PointF r) {
		// For example, p=(0,0), q=(1,0), r=(0,1) gives 0*0 - 1*1 = -1. Swapping q and r flips the
		// sign.
		PointF vector_pr = new PointF(r.x - p.x, r.y - p.y);
		PointF vector_pq = new PointF(q.x - p.x, q.y - p.y);
		return vector_pr.x * vector_pq.y - vector_pr.y
				* vector_pq.x;
	}

	/**
	 * @param point
	 *            (PointF) -- point
	 * @return (boolean) -- does point lie within the line's bounding box
	 */
	public boolean isInside(PointF point) {
		float maxX = p0.x > p1.x ? p0.x : p1.x;
		float minX = p0.x < p1.x ? p0.x : p1.x;
		float maxY = p0.y > p1.y ? p0.y : p1.y;
		float minY = p0.y < p1.y ? p0.y : p1.y;
		// Edges are inclusive, so a point on an endpoint or on the box border counts as inside.
		if (point.x >= minX && point.x <= maxX && point.y >= minY
				&& point.y <= maxY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isVertical() {
		return vertical;
	}

	public float getA() {
		return slope;
	}

	public float getB() {
		return intercept;
	}

	public PointF getStart() {
		return p0;
	}

	public PointF getEnd() {
		return p1;
	}
}
