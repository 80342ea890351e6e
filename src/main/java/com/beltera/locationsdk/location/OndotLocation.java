/*
 * Immutable latitude and longitude fix, with an accuracy and a creation time taken from the system
 * clock. Equality and hashing use only the two coordinates, so fixes at the same point with
 * different accuracy or time are equal and hash alike.
 */
package com.beltera.locationsdk.location;

public class OndotLocation {

	private final double latitude;
	private final double longitude;
	private final double accuracy;
	private final int status = -1;
	private final long timestamp;

	public OndotLocation(final double latitude, final double longitude,
			final double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timestamp = System.currentTimeMillis();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj == this) {
			equal = true;
		} else if (obj instanceof OndotLocation) {

			OndotLocation loc = (OndotLocation) obj;
			// Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, matching
			// Double.hashCode.
			equal =  !(Double.compare(latitude, loc.getLatitude()) != 0 || Double
					.compare(longitude, loc.getLongitude()) != 0);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + Double.valueOf(latitude).hashCode();
		hash = 31 * hash + Double.valueOf(longitude).hashCode();
		return hash;
	}

	@Override
	public String toString() {
		// Uses six decimals in the default locale, so 1.5, 2.25 gives OndotLocation[
		// 1.500000,2.250000].
		return "OndotLocation[" + String.format(" %.6f,%.6f", latitude, longitude) + "]";
	}
}
