// Stand-in for the Maps API's MarkerOptions (no map service here): a marker's position, title, snippet and icon;
// toString gives the line the map placeholder lists.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	@Override
	public String toString() {
		return "marker " + title + (snippet != null ? " (" + snippet + ")" : "") + " at " + position
				+ (icon != null ? ", " + icon : "");
	}
}
