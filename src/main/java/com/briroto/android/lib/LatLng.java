/*
 * A latitude/longitude pair. Equality and hashing both use the coordinates scaled by one million
 * and truncated to int, which keeps the two consistent. Points that differ by less than a
 * millionth of a degree compare equal and hash alike. The no-argument constructor starts both
 * values as NaN.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

class LatLng
	implements GLatLng
{
	//-----------------------------------------------------------------------------------------
	// GLatLong
	//-----------------------------------------------------------------------------------------

	/** {@inheritDoc} */
	public double getLatitude()
	{
		return latitude;
	}

	/** {@inheritDoc} */
	public int getLatitudeE6()
	{
		// The cast truncates toward zero, so 51.5000009 becomes 51500000. Java converts NaN to 0
		// here.
		return (int)(latitude * 1E6);
	}

	/** {@inheritDoc} */
	public double getLongitude()
	{
		return longitude;
	}

	/** {@inheritDoc} */
	public int getLongitudeE6()
	{
		return (int)(longitude * 1E6);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasLocation()
	{
		return Location.isValid(latitude, longitude);
	}

	//-----------------------------------------------------------------------------------------
	// LatLng
	//-----------------------------------------------------------------------------------------

	public LatLng(double lat, double lon)
	{
		latitude = lat;
		longitude = lon;
	}

	@Override
	public int hashCode() {
		// Hashes the same E6 values that equals compares, so equal points always give the same
		// hash.
		HashBuilder builder = new HashBuilder();
		builder.combine(getLatitudeE6());
		builder.combine(getLongitudeE6());

		return builder.getHash();
	}

	@Override
	public boolean equals(Object o) {
		// A non-LatLng argument is not equal.
		if ((null != o) && !(o instanceof LatLng)) {
			// Any object that is not a LatLng is rejected here. A null argument passes this test
			// and is rejected by the null check below.
			return false;
		}
		LatLng other = (LatLng)o;
		if (other == null) {
			return false;
		}

		return (other.getLatitudeE6() == getLatitudeE6() &&
				other.getLongitudeE6() == getLongitudeE6());
	}

	public LatLng()
	{
		// NaN marks the coordinates as unset until the public fields are assigned.
		latitude = Double.NaN;
		longitude = Double.NaN;
	}

	//-----------------------------------------------------------------------------------------
	// Public
	//-----------------------------------------------------------------------------------------

	public double latitude;
	public double longitude;
}
