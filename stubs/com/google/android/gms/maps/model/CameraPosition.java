// Stand-in for the Maps API's CameraPosition (no map service here): the point the map view is centred on.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;

	/**
	 * Only the target is kept here; the Maps API's constructor also takes zoom, tilt and bearing.
	 */
	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
