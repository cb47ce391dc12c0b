// Stand-in for Google Play services maps' Projection: a Web Mercator view of the camera at the
// time it was taken (bearing and tilt are not drawn by the stand-in map), 256 dp per world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double WORLD_DP = 256;
    private static final double MAX_MERCATOR_LATITUDE = 85.0511287798;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = WORLD_DP * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * worldSize;
        // The nearest copy of the world, since the map repeats east and west.
        dx -= Math.rint(dx / worldSize) * worldSize;
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitudeAt(y), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = width >= worldSize
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farLeft.latitude, 180 - 1e-9))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** 0 at 180 degrees west, 1 at 180 degrees east. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the top of the Mercator square, 1 at its bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeAt(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
