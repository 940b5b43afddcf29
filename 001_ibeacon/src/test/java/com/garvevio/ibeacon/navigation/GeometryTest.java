/*
 * Checks Polygon containment and crossing and Line2D segment intersection on small hand-picked
 * shapes. It also checks that a polygon needs at least three vertices.
 */
package com.garvevio.ibeacon.navigation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	/**
	 * The same rectangle as the blocked zone in Phone.SETTINGS.
	 */
	private static Polygon square() {
		return new Polygon.Builder().addVertex(new PointF(30, 20)).addVertex(new PointF(70, 20))
				.addVertex(new PointF(70, 80)).addVertex(new PointF(30, 80)).build();
	}

	@Test
	public void polygonContainsAndCross() {
		Polygon polygon = square();
		assertTrue(polygon.contains(new PointF(50, 50)));
		assertFalse(polygon.contains(new PointF(10, 50)));
		assertFalse(polygon.contains(new PointF(50, 90)));
		// a concave polygon: the notch is outside
		Polygon u = new Polygon.Builder().addVertex(new PointF(0, 0)).addVertex(new PointF(30, 0))
				.addVertex(new PointF(30, 30)).addVertex(new PointF(20, 30)).addVertex(new PointF(20, 10))
				.addVertex(new PointF(10, 10)).addVertex(new PointF(10, 30)).addVertex(new PointF(0, 30)).build();
		// The U leaves a notch between x 10 and 20, from y 10 up to 30. (15,20) sits in the notch
		// and (25,20) in the right arm.
		assertFalse(u.contains(new PointF(15, 20)));
		assertTrue(u.contains(new PointF(25, 20)));

		assertTrue(polygon.cross(new Line2D(10, 50, 90, 50)));
		// This segment starts below the rectangle and ends at its centre, so it crosses only the
		// bottom edge at y = 20.
		assertTrue(polygon.cross(new Line2D(50, 10, 50, 50)));
		// The line y = 10 passes under the rectangle and x = 80 passes to its right, so neither
		// touches an edge.
		assertFalse(polygon.cross(new Line2D(10, 10, 90, 10)));
		assertFalse(polygon.cross(new Line2D(80, 10, 80, 90)));
	}

	@Test
	public void lineIntersects() {
		Line2D line = new Line2D(0, 0, 10, 10);
		assertTrue(line.intersects(new Line2D(0, 10, 10, 0)));
		// (0,1)-(9,10) runs parallel to the diagonal, one unit above it, so the two never meet.
		assertFalse(line.intersects(new Line2D(0, 1, 9, 10)));
		// touching at an end and overlapping on one line count; collinear but apart does not
		assertTrue(line.intersects(new Line2D(10, 10, 20, 0)));
		assertTrue(line.intersects(new Line2D(5, 5, 15, 15)));
		assertFalse(line.intersects(new Line2D(11, 11, 15, 15)));
	}

	@Test(expected = RuntimeException.class)
	public void polygonNeedsThreePoints() {
		new Polygon.Builder().addVertex(new PointF(0, 0)).addVertex(new PointF(1, 1)).build();
	}
}
