package com.zalreza.utilities.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalreza.gogodroid.GogoDroidApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class)
public class NetworkConnectivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<String>();

    private final NetworkMonitorListener listener = new NetworkMonitorListener() {
        @Override
        public void connectionLost() {
            calls.add("lost");
        }

        @Override
        public void connectionEstablished() {
            calls.add("established");
        }

        @Override
        public void connectionCheckInProgress() {
            calls.add("check");
        }
    };

    private void networkChangesTo(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void forgetListenersOfEarlierTests() throws Exception {
        // the shared instance outlives each test's application, with what earlier screens registered
        java.lang.reflect.Field shared = NetworkConnectivity.class.getDeclaredField("sShared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @Test
    public void listenersHearWhenTheConnectionIsLostAndWhenItComesBack() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        networkChangesTo(wifi);
        NetworkConnectivity connectivity = NetworkConnectivity.sharedNetworkConnectivity();
        connectivity.addNetworkMonitorListener(listener);

        networkChangesTo(null);
        assertEquals("[check, lost]", calls.toString());
        networkChangesTo(wifi);
        assertEquals("[check, lost, check, established]", calls.toString());
        // a broadcast that changes nothing only tells of the check
        networkChangesTo(wifi);
        assertEquals("[check, lost, check, established, check]", calls.toString());

        connectivity.removeNetworkMonitorListener(listener);
        networkChangesTo(null);
        assertEquals(5, calls.size());
    }
}
