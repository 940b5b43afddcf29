package com.garvevio.ibeacon.indoorlocalization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IBeaconSortTest {

	@Test
	public void averagesSkipMissingReadingsAndForgetOldRows() {
		// Minor 11 falls outside the range given here, while minor 0 counts, as shown below.
		IBeaconSort sort = new IBeaconSort(3, 10);
		sort.addRssi(1, -60);
		sort.addRssi(2, -50);
		sort.addRssi(11, -10); // out of range: ignored
		sort.shift();
		sort.addRssi(1, -70);
		// 1 averages -65 over its two rows, 2 keeps -50 from its single row
		assertEquals(2, sort.sortRssi());
		// The result holds the two minors, then their averages: {first, second, rssi1, rssi2}.
		assertArrayEquals(new int[] {2, 1, -50, -65}, sort.getTop2());

		// two rows later the window has dropped 2's reading and 1's first one
		sort.shift();
		sort.shift();
		sort.addRssi(3, -80);
		assertArrayEquals(new int[] {1, 3, -70, -80}, sort.getTop2());

		// minor 0 the strongest, or all equal: the second is another beacon
		assertArrayEquals(new int[] {0, 1, -105, -105}, new IBeaconSort(3, 10).getTop2());
		sort.addRssi(0, -50);
		assertArrayEquals(new int[] {0, 1, -50, -70}, sort.getTop2());
	}

	@Test
	public void occurrencesVoteAndTiesGoToTheLowestMinor() {
		IBeaconSort sort = new IBeaconSort(3, 10);
		sort.addOccurrence(4);
		sort.addOccurrence(4);
		sort.addOccurrence(7);
		assertEquals(4, sort.sort());
		sort.addOccurrence(7);
		sort.addOccurrence(7);
		assertEquals(7, sort.sort());
		// With no readings at all, the result is minor 0.
		assertEquals(0, new IBeaconSort().sortRssi());
	}
}
