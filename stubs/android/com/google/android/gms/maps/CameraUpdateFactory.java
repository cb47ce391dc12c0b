// Stand-in for Google Play services maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    /** Centres the bounds and takes the highest zoom at which they fit inside the padded view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double world = Projection.WORLD_DP * density;
            double zoomX = log2(Math.max(1, width - 2 * padding) / ((east - west) * world));
            double zoomY = log2(Math.max(1, height - 2 * padding) / ((south - north) * world));
            LatLng center = new LatLng(Projection.latitudeAt((north + south) / 2), (west + east) / 2 * 360 - 180);
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
