/*
 * Gives every marker the same info window: one view, inflated from a layout once when the adapter
 * is built, and returned in place of the map's default frame and contents.
 */
package com.zalreza.utilities.maps;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import com.zalreza.gogodroid.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class BlankInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View mBlankInfoWindow = null;

    @SuppressLint("InflateParams")
    public BlankInfoWindowAdapter(LayoutInflater inflater) {
        mBlankInfoWindow = inflater.inflate(R.layout.no_info_window, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Not reached while getInfoWindow returns a view, since the map asks for contents only
        // when it returns null.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return mBlankInfoWindow;
    }
}
