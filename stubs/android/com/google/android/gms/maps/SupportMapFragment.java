// Stand-in for Google Play services maps' SupportMapFragment, on the support library's Fragment
// (the served 17.x extends the AndroidX one). Its view shows the stand-in GoogleMap, which is kept
// for the fragment's life; getMapAsync answers on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final GoogleMap map = new GoogleMap();
    private boolean ready;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = map.createView(inflater.getContext());
        ready = true;
        for (OnMapReadyCallback callback : waiting) {
            tell(callback);
        }
        waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            tell(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void tell(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }
}
