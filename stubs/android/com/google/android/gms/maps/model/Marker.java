// Stand-in for Google Play services maps' Marker: a pin kept by the stand-in GoogleMap, which
// draws its icon (or a plain red dot) with the icon's anchor on the marker's position.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class Marker {
    private static final int DEFAULT_ICON_SIZE = 24;

    private final View mapView;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;

    /** Made by the map's addMarker; mapView is redrawn when the marker changes. */
    public Marker(MarkerOptions options, View mapView) {
        this.mapView = mapView;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.invalidate();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        mapView.invalidate();
    }

    /** The stand-in map shows no info windows. */
    public void showInfoWindow() {
    }

    /** Map plumbing: the box the icon covers with its anchor at (x, y), drawn when canvas is not null. */
    public RectF draw(Canvas canvas, float x, float y) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap(mapView.getResources());
        int width = bitmap == null ? DEFAULT_ICON_SIZE : bitmap.getWidth();
        int height = bitmap == null ? DEFAULT_ICON_SIZE : bitmap.getHeight();
        RectF box = new RectF(x - anchorU * width, y - anchorV * height, 0, 0);
        box.right = box.left + width;
        box.bottom = box.top + height;
        if (canvas != null) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, box.left, box.top, null);
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                canvas.drawOval(box, paint);
            }
        }
        return box;
    }
}
