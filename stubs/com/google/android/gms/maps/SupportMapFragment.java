// Stand-in for the Maps API's SupportMapFragment (no map service here): a support Fragment whose view is a
// scrollable text listing what the code put on its GoogleMap; once the view is laid out it tells the map's
// camera-change listener.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		// Never null here, even before the view exists; the real getMap can return null then.
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ScrollView scroll = new ScrollView(getActivity());
		scroll.setBackgroundColor(Color.WHITE);
		TextView text = new TextView(getActivity());
		text.setTextColor(Color.BLACK);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		scroll.addView(text);
		map.setView(text);
		scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				scroll.post(new Runnable() {

					@Override
					public void run() {
						map.cameraChanged();
					}
				});
			}
		});
		return scroll;
	}

	@Override
	public void onDestroyView() {
		map.setView(null);
		super.onDestroyView();
	}
}
