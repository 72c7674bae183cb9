// Stand-in for the Maps API's CameraUpdateFactory (no map service here): makes the camera move that shows bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Needs no maps initialization, unlike the real factory.
		return new CameraUpdate(bounds, padding);
	}
}
