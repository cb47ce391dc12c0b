package com.zalreza.utilities.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalreza.gogodroid.GogoDroidApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device is online, and tells its listeners when the connection is lost or
 * comes back. It watches the system's connectivity broadcasts while it has listeners.
 */
public class NetworkConnectivity extends BroadcastReceiver {
    private static NetworkConnectivity sShared = null;

    private final List<NetworkMonitorListener> mListeners = new ArrayList<NetworkMonitorListener>();
    private Context mRegisteredOn = null;
    private boolean mConnected = false;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static synchronized NetworkConnectivity sharedNetworkConnectivity() {
        if (sShared == null) {
            sShared = new NetworkConnectivity();
        }
        return sShared;
    }

    public void addNetworkMonitorListener(NetworkMonitorListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (mRegisteredOn == null) {
            Context context = GogoDroidApplication.getApp();
            mConnected = isConnected(context);
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegisteredOn = context;
        }
    }

    public void removeNetworkMonitorListener(NetworkMonitorListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty() && mRegisteredOn != null) {
            mRegisteredOn.unregisterReceiver(this);
            mRegisteredOn = null;
        }
    }

    /**
     * A connectivity broadcast: checks the connection, and tells the listeners if it changed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        List<NetworkMonitorListener> listeners = new ArrayList<NetworkMonitorListener>(mListeners);
        for (NetworkMonitorListener listener : listeners) {
            listener.connectionCheckInProgress();
        }
        boolean connected = isConnected(context);
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;
        for (NetworkMonitorListener listener : listeners) {
            if (connected) {
                listener.connectionEstablished();
            } else {
                listener.connectionLost();
            }
        }
    }
}
