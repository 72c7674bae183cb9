// Stand-in for the Maps API's GoogleMap (no map service here): records the markers and circles added and the
// camera moves, and lists them as text in the map fragment's view; the camera-change listener is told by the
// fragment once its view is laid out.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<String> shapes = new ArrayList<String>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0));
	private CameraUpdate lastMove;
	private OnCameraChangeListener cameraListener;
	private TextView view;

	GoogleMap() {
	}

	/**
	 * Returns nothing here; the real map returns the added Marker.
	 */
	public void addMarker(MarkerOptions options) {
		shapes.add(options.toString());
		refresh();
	}

	public void addCircle(CircleOptions options) {
		shapes.add(options.toString());
		refresh();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	/**
	 * Never throws and never tells the camera listener here; the real map throws
	 * IllegalStateException for a bounds move before layout and reports each move.
	 */
	public void moveCamera(CameraUpdate update) {
		lastMove = update;
		camera = new CameraPosition(new LatLng((update.bounds.southwest.latitude + update.bounds.northeast.latitude) / 2,
				(update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2));
		refresh();
	}

	void setView(TextView view) {
		this.view = view;
		refresh();
	}

	void cameraChanged() {
		if (cameraListener != null)
			cameraListener.onCameraChange(camera);
	}

	private void refresh() {
		if (view == null)
			return;
		StringBuilder text = new StringBuilder("map centred on " + camera.target);
		if (lastMove != null)
			text.append("\nshowing " + lastMove);
		for (String shape : shapes)
			text.append("\n" + shape);
		view.setText(text);
	}
}
