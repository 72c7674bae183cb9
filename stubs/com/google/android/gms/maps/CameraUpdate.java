// Stand-in for the Maps API's CameraUpdate (no map service here): the bounds a camera move should show, with the
// padding in pixels around them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	@Override
	public String toString() {
		return bounds + " (padding " + padding + " px)";
	}
}
