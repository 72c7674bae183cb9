// Stand-in for the Maps API's BitmapDescriptorFactory (no map service here): default marker icons of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_BLUE = 240f;

	private BitmapDescriptorFactory() {
	}

	/**
	 * Works without the map service being initialised, which the Maps API's factory requires
	 * before it gives out icons.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
