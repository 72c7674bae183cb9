// Stand-in for the Maps API's CircleOptions (no map service here): a circle's centre, radius in metres and
// colours; toString gives the line the map placeholder lists.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	private LatLng center;
	private double radius;
	/**
	 * Stroke width and both colours start at 0 here, whereas the Maps API defaults to a 10-pixel
	 * black stroke.
	 */
	private float strokeWidth;
	private int strokeColor;
	private int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public CircleOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	@Override
	public String toString() {
		return "circle at " + center + ", radius " + radius + " m, stroke " + strokeWidth + " #"
				+ Integer.toHexString(strokeColor) + ", fill #" + Integer.toHexString(fillColor);
	}
}
