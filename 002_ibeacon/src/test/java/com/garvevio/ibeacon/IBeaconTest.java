/*
 * Checks IBeacon's UUID formatting, toString and equality. Equality and hashing rest on UUID,
 * major, minor and MAC address, but not proximity.
 */
package com.garvevio.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class IBeaconTest {

	private static IBeacon beacon(int minor, String mac, int proximity) {
		// Cloned so the mutation in valueAndIdentity leaves the shared constant intact.
		IBeacon beacon = new IBeacon(IBeaconLibraryTest.UUID.clone(), 10, minor, proximity);
		beacon.setMacAddress(mac);
		return beacon;
	}

	@Test
	public void valueAndIdentity() {
		IBeacon beacon = beacon(141, "00:00:00:00:00:01", 2);
		assertEquals("1534516467AB3E49F9D6E29000000007", beacon.getUuidHexString());
		// Same 32 hex digits, grouped 8-4-4-4-12.
		assertEquals("15345164-67AB-3E49-F9D6-E29000000007", beacon.getUuidHexStringDashed());
		assertEquals("UUID:15345164-67AB-3E49-F9D6-E29000000007 Major:10 Minor:141 Proximity:2",
				beacon.toString());

		// proximity is no part of identity; UUID, major, minor and MAC are
		assertEquals(beacon, beacon(141, "00:00:00:00:00:01", 5));
		// The two equal beacons collapse to one set entry, so hashCode agrees with equals.
		assertEquals(1, new HashSet<IBeacon>(List.of(beacon, beacon(141, "00:00:00:00:00:01", 5))).size());
		assertNotEquals(beacon, beacon(142, "00:00:00:00:00:01", 2));
		assertNotEquals(beacon, beacon(141, "00:00:00:00:00:02", 2));
		IBeacon otherMajor = beacon(141, "00:00:00:00:00:01", 2);
		otherMajor.setMajor(11);
		assertNotEquals(beacon, otherMajor);
		IBeacon otherUuid = beacon(141, "00:00:00:00:00:01", 2);
		// Writes into the array getUuid returns; the test expects this to make the beacons
		// unequal.
		otherUuid.getUuid()[15] = 8;
		assertNotEquals(beacon, otherUuid);
		assertNotEquals(beacon, null);
	}
}
