// Stand-in for Google Play services' fused location provider: hands each request on to
// android.location.LocationManager. The priority picks the provider (high accuracy: GPS, balanced:
// network, no power: passive, each falling back to what the device has); the interval and smallest
// displacement pass on; the number of updates and the expiration duration are kept here.
// PendingIntents get the location under LocationManager.KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered =
            Collections.synchronizedMap(new HashMap<LocationListener, android.location.LocationListener>());
    // Timed removals for requests with an expiration duration, by listener or PendingIntent.
    private final Map<Object, Runnable> expiries = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    /** The newest last-known fix among the providers this app may use, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = manager(client);
        forget(manager, listener);
        final int[] left = {request.numUpdates};
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (--left[0] <= 0) {
                    forget(manager, listener);
                }
                if (left[0] >= 0) {
                    listener.onLocationChanged(location);
                }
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
        };
        registered.put(listener, forward);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        manager.requestLocationUpdates(provider(manager, request), request.interval, request.smallestDisplacement, forward, looper);
        expire(request, listener, () -> forget(manager, listener));
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
        final LocationManager manager = manager(client);
        forget(manager, intent);
        String provider = provider(manager, request);
        if (request.numUpdates == 1) {
            manager.requestSingleUpdate(provider, intent);
        } else {
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, intent);
        }
        expire(request, intent, () -> forget(manager, intent));
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        forget(manager(client), listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        forget(manager(client), intent);
    }

    private void expire(LocationRequest request, Object key, Runnable removal) {
        if (request.expirationDuration < Long.MAX_VALUE / 2) {
            synchronized (expiries) {
                expiries.put(key, removal);
            }
            handler.postDelayed(removal, request.expirationDuration);
        }
    }

    private void cancelExpiry(Object key) {
        Runnable removal;
        synchronized (expiries) {
            removal = expiries.remove(key);
        }
        if (removal != null) {
            handler.removeCallbacks(removal);
        }
    }

    private void forget(LocationManager manager, LocationListener listener) {
        cancelExpiry(listener);
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }

    private void forget(LocationManager manager, PendingIntent intent) {
        cancelExpiry(intent);
        manager.removeUpdates(intent);
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(LocationManager manager, LocationRequest request) {
        List<String> providers = manager.getAllProviders();
        String[] choices;
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            choices = new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        } else if (request.priority == LocationRequest.PRIORITY_NO_POWER) {
            choices = new String[] {LocationManager.PASSIVE_PROVIDER};
        } else {
            choices = new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
        for (String choice : choices) {
            if (providers.contains(choice)) {
                return choice;
            }
        }
        return LocationManager.PASSIVE_PROVIDER;
    }
}
