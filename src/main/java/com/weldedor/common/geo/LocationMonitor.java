package com.weldedor.common.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.weldedor.common.logging.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to the passive location provider while it has listeners of its own, and hands each fix
 * to all of them on the main thread.
 */
public class LocationMonitor {
	public static final String TAG = LocationMonitor.class.getSimpleName();
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 100;

	private static LocationMonitor INSTANCE = null;

	public static synchronized LocationMonitor getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new LocationMonitor(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private final LocationManager locationManager;
	private final CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private boolean registered = false;

	private final LocationListener fanOut = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (LocationListener listener : listeners) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationListener listener : listeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			for (LocationListener listener : listeners) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			for (LocationListener listener : listeners) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	private LocationMonitor(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized void addListener(LocationListener listener) {
		listeners.addIfAbsent(listener);
		if (!registered && locationManager != null) {
			try {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
						fanOut, Looper.getMainLooper());
				registered = true;
			} catch (RuntimeException e) {
				// no location permission or provider
				Log.info(TAG, "Location updates not available: %s", e.getMessage());
			}
		}
	}

	public synchronized void removeListener(LocationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && registered) {
			locationManager.removeUpdates(fanOut);
			registered = false;
		}
	}
}
