/*
 * Requests fused location updates through a Google Play services GoogleApiClient, which is built
 * and connected lazily. Passive and network requests are registered automatically once onConnected
 * fires, while GPS and immediate requests need a client that is already connected and otherwise
 * only log and return. Each LocationRequest field acts as a registered marker: non-null means the
 * request was sent, so repeat calls are skipped until the matching unregister method sets it back
 * to null. Fixes arrive as broadcasts to PlacerReceiver through PendingIntents, and connection
 * changes are passed on to the optional ConnectionListener.
 */
package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Helper class for accessing Google Play Services
 */
public class PlacerGmsLocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Owner callbacks: onLocationConnected runs after each successful connection, after the
     * passive and network registration has been attempted, and onConnectionLost runs on both
     * suspension and failure.
     */
    public interface ConnectionListener {
        void onLocationConnected();

        void onConnectionLost();

    }

    /**
     * Instances are made only through create, and the listener may be null because every callback
     * checks it first.
     */
    private PlacerGmsLocationHelper(final Context context, final ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static PlacerGmsLocationHelper create(final Context context,
                                                 final ConnectionListener listener) {
        return new PlacerGmsLocationHelper(context, listener);
    }

    /**
     * ConnectionCallback method, the connection is established
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        PlacerLogger.d("PlacerGmsLocationHelper: onConnected: GMS is now connected");
        try {
            // Passive registration runs before network here, the reverse of the order used in
            // requestLocationUpdates.
            if (googleApiClient.isConnected()) {
                requestPassiveLocationUpdates();
                requestNetworkLocationUpdates();
            }
        } catch (final Throwable t) {
            PlacerLogger.e("PlacerGmsLocationHelper: onConnected:" + t.getMessage());
            // Resetting both markers after a failed registration lets the next connected
            // requestLocationUpdates call send them again instead of skipping them as already
            // registered.
            passiveRequest = null;
            networkRequest = null;
        }
        // Kept in its own try so that a failed registration does not block the notification, and
        // so that listener exceptions never propagate back into the Play services callback.
        try {
            if (listener != null) {
                listener.onLocationConnected();
            }
        } catch (final Exception e) {
            PlacerLogger.e("PlacerGmsLocationHelper: onConnected:" + e.getMessage());
        } catch (final Throwable t) {
            PlacerLogger.e("PlacerGmsLocationHelper: onConnected:" + t.getMessage());
        }
    }

    /**
     * ConnectionCallback method, the connection is suspended
     */
    @Override
    public void onConnectionSuspended(final int cause) {
        PlacerLogger.d("PlacerGmsLocationHelper: onConnectionSuspended: GMS Connection suspended");
        if (listener != null) {
            listener.onConnectionLost();
        }
    }

    /**
     * OnConnectionFailedListener method, the connection failed to establish
     */
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        PlacerLogger.d("PlacerGmsLocationHelper: onConnectionFailed: GMS Connection failed");

        if (listener != null) {
            listener.onConnectionLost();
        }

        // Dropping the client makes the next request call build a new one instead of reusing the
        // failed instance, while the request markers keep whatever values they had.
        googleApiClient = null;
    }

    /**
     * Handles four client states: with no client it builds and connects, and onConnected then
     * registers. When connected it registers network and passive directly, each skipped if its
     * marker is already set. While connecting it only logs, since onConnected will register.
     * Otherwise it starts a new connect.
     */
    public void requestLocationUpdates() {
        PlacerLogger.d("PlacerGmsLocationHelper: requestLocationUpdates");

        if (googleApiClient == null) {
            buildGoogleApiClient();
        } else {
            if (googleApiClient.isConnected()) {
                requestNetworkLocationUpdates();
                requestPassiveLocationUpdates();
            } else {
                if (googleApiClient.isConnecting()) {
                    PlacerLogger
                            .d("PlacerGmsLocationHelper: requestLocationUpdates: Requested another location while connecting to play services");
                } else {
                    PlacerLogger
                            .d("PlacerGmsLocationHelper: requestLocationUpdates: Not connected to GoogleAPI, connecting");
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * Does nothing when a client already exists. connect is asynchronous, so the client is not yet
     * connected when this returns and registration waits for onConnected.
     */
    public void buildGoogleApiClient() {
        PlacerLogger.d("PlacerGmsLocationHelper: buildGoogleApiClient");

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
            PlacerLogger.d("PlacerGmsLocationHelper: buildGoogleApiClient: GoogleApiClient.connect()");
        }
    }

    /**
     * Returns true only when a new immediate request was actually sent. A call with no client
     * starts the asynchronous connect but then normally returns false at the isConnected check, so
     * callers retry after onLocationConnected.
     */
    public boolean requestImmediateLocation(final PendingIntent pIntent) {
        final boolean res = false;
        if (googleApiClient == null) {
            buildGoogleApiClient();
            if (googleApiClient == null) {
                PlacerLogger
                        .e("PlacerGmsLocationHelper: requestImmediateLocation: GmsHelper ERROR: mGoogleApiClient is NULL, aborting ");
                return res;
            }
        }
        if (!googleApiClient.isConnected()) {
            PlacerLogger
                    .e("PlacerGmsLocationHelper: requestImmediateLocation: GmsHelper ERROR: mGoogleApiClient is not connected, aborting ");
            return res;
        }

        // While an immediate request is registered, further calls return false and their pIntent
        // is not used.
        if (immediateRequest == null) {
            PlacerLogger
                    .d("PlacerGmsLocationHelper: requestImmediateLocation: registering GMS immediate locations");
            // High accuracy with a displacement of 0, so every fix is delivered, at most one per
            // 500 ms, and the request ends by itself after 60000 ms.
            immediateRequest = LocationRequest.create();
            immediateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            immediateRequest.setInterval(PlacerConstants.TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL);
            immediateRequest.setSmallestDisplacement(0);
            immediateRequest.setFastestInterval(500);
            immediateRequest.setExpirationDuration(60000);

            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, immediateRequest, pIntent);
            return true;
        }
        return res;
    }

    /**
     * Same connection precondition as requestImmediateLocation, but the updates target the
     * PendingIntent from PlacerReceiver.getOwnGpsPendingIntent rather than one built here.
     */
    public void requestGpsLocations() {
        if (googleApiClient == null) {
            buildGoogleApiClient();
            if (googleApiClient == null) {
                PlacerLogger
                        .e("PlacerGmsLocationHelper: requestGpsLocations: GmsHelper ERROR: mGoogleApiClient is NULL, aborting ");
                return;
            }
        }
        if (!googleApiClient.isConnected()) {
            PlacerLogger
                    .e("PlacerGmsLocationHelper: requestGpsLocations: GmsHelper ERROR: mGoogleApiClient is not connected, aborting ");
            return;
        }

        if (gpsRequest == null) {
            PlacerLogger
                    .d("PlacerGmsLocationHelper: requestGpsLocations: registering GMS immediate locations");
            gpsRequest = LocationRequest.create();
            gpsRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            gpsRequest.setInterval(PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL);
            gpsRequest.setSmallestDisplacement(PlacerConstants.GMS_GPS_DISPLACEMENT_METERES);
            gpsRequest.setFastestInterval(PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL);
            gpsRequest.setExpirationDuration(PlacerConstants.TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION);

            // Interval and fastest interval are set to the same constant, so updates are not
            // delivered faster than the requested rate.
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, gpsRequest,
                            PlacerReceiver.getOwnGpsPendingIntent(context));
        } else {
            PlacerLogger
                    .e("PlacerGmsLocationHelper: requestGpsLocations: already registered!");
        }
    }

    /**
     * Removal is keyed by pIntent, so updates stop only if it matches the PendingIntent passed to
     * requestImmediateLocation. The marker is cleared even if removal throws, letting a later
     * request register again.
     */
    public void unregisterImmediateLocations(final PendingIntent pIntent) {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterImmediateLocations");
        if (googleApiClient == null || immediateRequest == null) {
            return;
        }
        try {
            PlacerLogger
                    .d("PlacerGmsLocationHelper: unregisterImmediateLocations: removing GMS immediate requests");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pIntent);
        } catch (Throwable e) {
            PlacerLogger
                    .e("PlacerGmsLocationHelper: unregisterImmediateLocations: exception - " + e
                            .getMessage());
        }
        immediateRequest = null;
    }


    /**
     * Unlike unregisterImmediateLocations, this runs even when gpsRequest is null, and it removes
     * by the given pIntent, which has to match the one from getOwnGpsPendingIntent for GPS updates
     * to stop.
     */
    public void unregisterGpsLocations(final PendingIntent pIntent) {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterGpsLocations");
        if (googleApiClient != null) {
            try {
                PlacerLogger
                        .d("PlacerGmsLocationHelper: unregisterGpsLocations: removing GMS GPS requests");
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(googleApiClient, pIntent);
            } catch (Throwable e) {
                PlacerLogger
                        .e("PlacerGmsLocationHelper: unregisterGpsLocations: exception - " + e
                                .getMessage());
            }
            gpsRequest = null;
        } else {
            PlacerLogger
                    .e("PlacerGmsLocationHelper: unregisterGpsLocations: failed. mGoogleApiClient - " +
                            googleApiClient + ", mGpsLocationRequest - " +
                            gpsRequest);
        }
    }

    /**
     * Removal uses a newly built PendingIntent with the same action, target class and request
     * code, which Android matches to the one used at registration.
     */
    public void unregisterPassiveLocations() {

        if (googleApiClient != null) {
            try {
                PlacerLogger
                        .d("PlacerGmsLocationHelper: unregisterPassiveLocations: removing GMS passive requests");
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(googleApiClient, passivePendingIntent());
            } catch (Throwable e) {
                PlacerLogger
                        .e("PlacerGmsLocationHelper: unregisterPassiveLocations: exception - " + e
                                .getMessage());
            }
            // Cleared even when removal threw, so the next connection or request call registers
            // passive updates again.
            passiveRequest = null;
        }
    }

    public void unregisterNetworkLocations() {

        if (googleApiClient != null) {
            try {
                PlacerLogger
                        .d("PlacerGmsLocationHelper: unregisterNetworkLocations: removing GMS network requests");
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(googleApiClient, networkPendingIntent());
            } catch (Throwable e) {
                PlacerLogger
                        .e("PlacerGmsLocationHelper: unregisterNetworkLocations: exception - " + e
                                .getMessage());
            }
            networkRequest = null;
        }
    }

    /**
     * Calls the fused API without checking the client, so callers must make sure it is connected,
     * as both callers here do. The request delivers a single fix and expires after 5000 ms, but
     * networkRequest stays set afterwards, so later calls skip registration until
     * unregisterNetworkLocations clears it.
     */
    public void requestNetworkLocationUpdates() {

        if (networkRequest == null) {
            PlacerLogger
                    .d("PlacerGmsLocationHelper: requestNetworkLocationUpdates: registering GMS network locations");

            networkRequest = LocationRequest.create();

            networkRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            networkRequest.setInterval(PlacerConstants.TIME_MILLIS_NETWORK_PROVIDER_TIME_INTERVAL);
            networkRequest.setSmallestDisplacement(0);
            networkRequest.setNumUpdates(1);
            networkRequest.setExpirationDuration(5000);

            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, networkRequest, networkPendingIntent());
        }
    }

    /**
     * PRIORITY_NO_POWER only passes on fixes that other requesters cause, and the 10 m smallest
     * displacement drops fixes that moved less than that.
     */
    private void requestPassiveLocationUpdates() {
        if (passiveRequest == null) {
            PlacerLogger
                    .d("PlacerGmsLocationHelper: requestPassiveLocationUpdates: registering GMS passive locations");
            passiveRequest = LocationRequest.create();
            passiveRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            passiveRequest.setInterval(PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL);
            passiveRequest.setFastestInterval(PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL);
            passiveRequest.setSmallestDisplacement(10);
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, passiveRequest, passivePendingIntent());
        }

    }

    private PendingIntent networkPendingIntent() {
        return buildPendingIntent("com.talsanix.action.LOCATION_CHANGE", PlacerConstants.REQUEST_CODE_NETWORK_LOCATION);
    }

    private PendingIntent passivePendingIntent() {
        return buildPendingIntent("com.talsanix.action.LOCATION_CHANGE_PASSIVE", PlacerConstants.REQUEST_CODE_PASSIVE_LOCATION);
    }

    /**
     * Builds an explicit broadcast to PlacerReceiver. FLAG_UPDATE_CURRENT makes repeated calls
     * with the same action and code return the same token with updated extras, and the distinct
     * request codes keep the network and passive tokens separate.
     */
    private PendingIntent buildPendingIntent(final String action, final int code) {
        final Intent intent = new Intent(action);
        intent.setClassName(context, PlacerReceiver.class.getName());

        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Held for building the client and the PendingIntents.
     */
    private Context context;
    /**
     * This and the three request fields below are non-null only between registration and the
     * matching unregister call or failure reset.
     */
    private LocationRequest passiveRequest;

    private LocationRequest networkRequest;
    private LocationRequest gpsRequest;
    private LocationRequest immediateRequest;
    /**
     * May be null, in which case connection changes are only logged.
     */
    private ConnectionListener listener;
}
