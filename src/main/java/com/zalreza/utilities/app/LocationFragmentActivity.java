/*
 * Obtains a device location for subclasses and stores it in the shared mApp.mCurrentLocation.
 * upsellCurrentLocation is the entry point. It first makes sure location permission is held and
 * location services are on, prompting through a permission request or a settings dialog when they
 * are not. It then sets up and connects a Google Play services location client and polls until a
 * location is known, telling the GogoLocationListener when one is found. Permission results and
 * returns from settings screens come back through onRequestPermissionsResult and onActivityResult,
 * which call upsellCurrentLocation again. onDestroy stops updates and disconnects the client.
 */
package com.zalreza.utilities.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoLocationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationFragmentActivity extends SimpleFragmentActivity {
    // GPS Location
    GogoLocationListener mGogoLocationListener;
    /**
     * Upper bound on how many times upsellCurrentLocation reschedules itself while no location is
     * known; with the 200 ms delay this waits about one second in total.
     */
    private static final int    MAX_LOCATION_RETRIES = 5;
    /**
     * Counts consecutive checks that found no location; reset to 0 when a location is found or
     * when the limit is passed.
     */
    private int                 mLocationRetries = 0;
    /**
     * Set on the first setupLocationServices call, so the request and client are built at most
     * once per activity and later calls do nothing, even if Play services was unavailable the
     * first time.
     */
    private boolean             mLocationSetup = false;
    LocationRequest mLocationRequest = null;
    GoogleApiClient             mLocationClient = null;
    private Handler mHandler = new Handler();
    /**
     * Re-enters upsellCurrentLocation with the listener stored by the last call; used for the
     * delayed retries.
     */
    private Runnable upsellCurrentLocationRunnable = new Runnable() {
        @Override
        public void run() {
            upsellCurrentLocation(mGogoLocationListener);
        }
    };

    /**
     * When the client connects, copies the last known location into the shared
     * mApp.mCurrentLocation; only when none is known does it subscribe locationListener for
     * updates.
     */
    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // A missing location permission throws SecurityException, which is swallowed, leaving
            // mCurrentLocation as it was.
            try {
                mApp.mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } catch (SecurityException se) {}

            if (mApp.mCurrentLocation == null) {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, locationListener);
                } catch (SecurityException se) {}
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }
    };

    /**
     * Overwrites the shared location with each update, which the polling in upsellCurrentLocation
     * then picks up.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mApp.mCurrentLocation = location;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes return here from a system settings screen: the location settings opened by
        // requestLocationServices, or the app details screen opened after a permission denial; the
        // flow resumes only if the setting or permission is now in place.
        switch (requestCode) {
            case GogoGlobals.LOCATION_SERVICES_REQUEST: // location services settings
                if (PermissionUtils.locationServicesEnabled(this)) {
                    upsellCurrentLocation(mGogoLocationListener);
                }
                break;
            case GogoGlobals.PERM_REQUEST_LOCATION: // location permission
                if (PermissionUtils.haveLocationPermission(this)) {
                    setupLocationServices();
                    upsellCurrentLocation(mGogoLocationListener);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == GogoGlobals.PERM_REQUEST_LOCATION) {
            // Only the first grant result is checked; coarse location is requested first, so
            // coarse granted with fine denied still counts as granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupLocationServices();
                upsellCurrentLocation(mGogoLocationListener);

                mApp.registerMixpanelSuperProperties();
            } else {
                // On denial, asks the user to reconsider: if
                // PermissionUtils.askForLocationPermission allows it the permission is requested
                // again, otherwise the app details screen opens and its return is handled in
                // onActivityResult; choosing not now just closes the dialog.
                new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.location_permission_message)
                .setPositiveButton(R.string.update_permissions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (PermissionUtils.askForLocationPermission(LocationFragmentActivity.this)) {
                            ActivityCompat.requestPermissions(LocationFragmentActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, GogoGlobals.PERM_REQUEST_LOCATION);
                        } else {
                            // Open app details so user can manually enable permissions
                            String strPackageName = mApp.getPackageName();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + strPackageName));
                            startActivityForResult(intent, GogoGlobals.PERM_REQUEST_LOCATION);
                        }
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            }
        }
    }

    /**
     * Builds a high-accuracy LocationRequest from the GogoGlobals interval, fastest-interval and
     * displacement values, plus a client wired to the callbacks above, then starts connecting; the
     * location arrives later through onConnected. If Play services reports anything but SUCCESS
     * nothing is built and mLocationClient stays null.
     */
    private void setupLocationServices() {
        if (!mLocationSetup) {
            mLocationSetup = true;
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int resultCode = api.isGooglePlayServicesAvailable(this);
            if (resultCode == ConnectionResult.SUCCESS) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(GogoGlobals.LOCATION_UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(GogoGlobals.LOCATION_UPDATE_FASTEST);
                mLocationRequest.setSmallestDisplacement(GogoGlobals.LOCATION_DISPLACEMENT);

                mLocationClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(connectionFailedListener)
                        .build();
                if (!mLocationClient.isConnected()) {
                    mLocationClient.connect();
                }
            }
        }
    }

    /**
     * Remembers the listener, and when permission and services are present ensures setup and
     * checks the shared location. If a location is known the listener is told and the retry count
     * is reset; if not, the method checks again after 200 ms. Example: misses 1 to 5 each schedule
     * another check, and the sixth miss finds 6 > 5, resets the count to 0 and stops, so the
     * listener is not called for that attempt.
     */
    public void upsellCurrentLocation(GogoLocationListener locationListener) {
        mGogoLocationListener = locationListener;
        // False while a permission request or settings dialog is pending; their results call this
        // method again.
        boolean bLocationAvailable = requestLocationServices();

        if (bLocationAvailable) {
            setupLocationServices();
            // Use the most recently determined location
            Location currentLocation = mApp.mCurrentLocation;
            if (currentLocation != null) {
                if (mGogoLocationListener != null) {
                    mGogoLocationListener.currentLocationAvailable();
                }
                mLocationRetries = 0;
            } else {
                // Couldn't get a fix yet, try again later
                mLocationRetries++;
                if (mLocationRetries <= MAX_LOCATION_RETRIES) {
                    mHandler.postDelayed(upsellCurrentLocationRunnable, 200);
                } else {
                    mLocationRetries = 0;
                }
            }
        }
    }

    /**
     * Returns true only when location permission is held and location services are on. Otherwise
     * it starts the step the user must take (a dialog leading to the location settings, or the
     * runtime permission request) and returns false; the outcome arrives later in onActivityResult
     * or onRequestPermissionsResult.
     */
    private boolean requestLocationServices() {
        boolean bGotServices = false;
        if (PermissionUtils.haveLocationPermission(this)) {
            if (PermissionUtils.locationServicesEnabled(this)) {
                bGotServices = true;
            } else {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.location_services_off)
                    .setMessage(R.string.location_services_message)
                    .setPositiveButton(R.string.update_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(viewIntent, GogoGlobals.LOCATION_SERVICES_REQUEST);
                        }
                    })
                    .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                   }).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, GogoGlobals.PERM_REQUEST_LOCATION);
        }
        return bGotServices;
    }


    @Override
    protected void onDestroy() {
        // The client is null when setup never ran or Play services was unavailable; removing
        // updates is only attempted on a connected client.
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
            }
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Builds intents that open this activity hosting the given fragment class.
     */
    public static class IntentBuilder extends SimpleFragmentActivity.IntentBuilder {
        public IntentBuilder(Context context, Class<?> fragmentClass) {
            super(context, LocationFragmentActivity.class, fragmentClass);
        }
    }
}
