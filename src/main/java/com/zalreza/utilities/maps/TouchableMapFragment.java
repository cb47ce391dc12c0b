package com.zalreza.utilities.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view sits in a TouchableWrapper, so a listener learns when the user
 * touches, drags and releases the map.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper mWrapper;
    private TouchableWrapper.OnTouchListener mTouchListener;

    public static TouchableMapFragment newInstance() {
        return new TouchableMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        mWrapper = new TouchableWrapper(getActivity());
        mWrapper.setTouchListener(mTouchListener);
        if (mapView != null) {
            mWrapper.addView(mapView);
        }
        return mWrapper;
    }

    /**
     * Replaces the listener; it outlives view re-creation.
     */
    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        mTouchListener = listener;
        if (mWrapper != null) {
            mWrapper.setTouchListener(listener);
        }
    }
}
