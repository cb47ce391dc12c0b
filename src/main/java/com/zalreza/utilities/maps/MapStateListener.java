package com.zalreza.utilities.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Follows the user's gestures on a TouchableMapFragment: touch and release, movement while
 * dragging, and the moment the camera has come to rest. After a drag the camera is sampled every
 * settle delay; once two samples match (a fling has stopped) the map counts as settled.
 * The listener owns the fragment's touch listener; resetTouchListener takes it back after a
 * caller installed its own.
 */
public abstract class MapStateListener {

    private final GoogleMap mMap;
    private final TouchableMapFragment mMapFragment;
    private final int mSettleDelay;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mTouched = false;
    private boolean mMoved = false;
    private CameraPosition mLastPosition;

    private final Runnable mSettleCheck = new Runnable() {
        @Override
        public void run() {
            CameraPosition position = mMap.getCameraPosition();
            if (position != null && !position.equals(mLastPosition)) {
                mLastPosition = position;
                mHandler.postDelayed(this, mSettleDelay);
            } else {
                mMoved = false;
                onMapSettled();
            }
        }
    };

    public MapStateListener(GoogleMap map, TouchableMapFragment mapFragment, int settleDelay) {
        mMap = map;
        mMapFragment = mapFragment;
        mSettleDelay = settleDelay;
        resetTouchListener();
    }

    public void resetTouchListener() {
        mMapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mTouched = true;
                mHandler.removeCallbacks(mSettleCheck);
                onMapTouched();
            }

            @Override
            public void onRelease() {
                mTouched = false;
                onMapReleased();
                if (mMoved) {
                    mLastPosition = mMap.getCameraPosition();
                    mHandler.postDelayed(mSettleCheck, mSettleDelay);
                }
            }

            @Override
            public void onMove() {
                if (mTouched) {
                    mMoved = true;
                    onMapMoved();
                }
            }
        });
    }

    /**
     * Forgets a pending settle, e.g. before the app moves the camera itself.
     */
    public void resetSettle() {
        mHandler.removeCallbacks(mSettleCheck);
        mMoved = false;
    }

    public void onMapTouched() {
    }

    public void onMapReleased() {
    }

    public abstract void onMapMoved();

    public abstract void onMapSettled();
}
