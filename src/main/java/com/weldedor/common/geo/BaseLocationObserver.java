package com.weldedor.common.geo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.weldedor.common.logging.Log;

/**
 * A LocationListener that logs what it receives; subclasses override what they need.
 */
public class BaseLocationObserver implements LocationListener {
	public static final String TAG = BaseLocationObserver.class.getSimpleName();

	@Override
	public void onLocationChanged(Location location) {
		Log.verbose(TAG, "Location changed [%s]", location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
