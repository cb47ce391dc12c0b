package com.zalreza.utilities.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapStateListenerTest {

    private GoogleMap mMap;
    private int mMoved;
    private int mSettled;

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragSettlesOnceTheCameraStopsAndResetSettleForgetsIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TouchableMapFragment fragment = TouchableMapFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        MapStateListener listener = new MapStateListener(mMap, fragment, 50) {
            @Override
            public void onMapMoved() {
                mMoved++;
            }

            @Override
            public void onMapSettled() {
                mSettled++;
            }
        };
        View wrapper = fragment.getView();

        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_MOVE);
        touch(wrapper, MotionEvent.ACTION_UP);
        // Still moving (a fling) at the first sample: no settle yet.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.7, -74.0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, mMoved);
        assertEquals(0, mSettled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, mSettled);

        // A tap without a drag never settles.
        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, mSettled);

        // resetSettle, called before the app moves the camera itself, drops the pending settle.
        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_MOVE);
        touch(wrapper, MotionEvent.ACTION_UP);
        listener.resetSettle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, mSettled);
    }
}
