// Replacement for AQuery's LocationAjaxCallback (not in android-query 0.25.9): async(Context) asks the
// LocationManager's enabled gps and network providers for updates and takes their last known fixes as a start.
// It keeps the best fix (the more accurate one, or a newer one more than tolerance metres away) and calls
// callback(url, fix, status) once: when a fresh fix is within accuracy metres, after iteration fresh fixes, or at
// the timeout with the best fix it has (null if none). Then it removes the updates. The callback runs on the main
// thread if uiCallback is true, else on a thread of its own.
package com.androidquery.callback;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationAjaxCallback extends AbstractAjaxCallback<Location, LocationAjaxCallback> {

	private long timeout = 30000;
	private int iteration = 3;
	private float tolerance = 10;
	private float accuracy = 1000;
	private boolean uiCallback = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager manager;
	private Location best;
	private int fixes = 0;
	private boolean done = false;

	private final LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			fixes++;
			keepBest(location);
			if (location.getAccuracy() <= accuracy || fixes >= iteration)
				finish();
		}
	};

	private final Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	@Override
	public LocationAjaxCallback timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public LocationAjaxCallback iteration(int iteration) {
		this.iteration = iteration;
		return this;
	}

	public LocationAjaxCallback tolerance(float tolerance) {
		this.tolerance = tolerance;
		return this;
	}

	public LocationAjaxCallback accuracy(float accuracy) {
		this.accuracy = accuracy;
		return this;
	}

	@Override
	public LocationAjaxCallback uiCallback(boolean uiCallback) {
		this.uiCallback = uiCallback;
		return this;
	}

	@Override
	public void async(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (String provider : providers) {
					try {
						if (!manager.isProviderEnabled(provider))
							continue;
						keepBest(manager.getLastKnownLocation(provider));
						manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
					} catch (RuntimeException e) {
						// a provider missing or not permitted gives no fixes
					}
				}
				handler.postDelayed(timeoutRunnable, timeout);
			}
		});
	}

	private void keepBest(Location location) {
		if (location == null)
			return;
		if (best == null || location.getAccuracy() < best.getAccuracy()
				|| (location.getTime() > best.getTime() && location.distanceTo(best) > tolerance))
			best = location;
	}

	private void finish() {
		if (done)
			return;
		done = true;
		handler.removeCallbacks(timeoutRunnable);
		manager.removeUpdates(listener);
		final Location result = best;
		final AjaxStatus status = result != null ? new AjaxStatus(200, "OK") : new AjaxStatus(AjaxStatus.NETWORK_ERROR, "no location fix");
		Runnable deliver = new Runnable() {

			@Override
			public void run() {
				callback(getUrl(), result, status);
			}
		};
		if (uiCallback)
			deliver.run();
		else
			new Thread(deliver, "location callback").start();
	}
}
