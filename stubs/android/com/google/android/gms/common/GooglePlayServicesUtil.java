// Stand-in for Google Play services' GooglePlayServicesUtil: the version the app is built with.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 17000000;

    private GooglePlayServicesUtil() {
    }
}
