// Stand-in for the Maps API's BitmapDescriptor (no map service here): a marker icon, described by its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/**
	 * Only the hue is kept, whereas the Maps API's descriptor is an opaque handle to an image.
	 */
	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	@Override
	public String toString() {
		return "marker hue " + hue;
	}
}
