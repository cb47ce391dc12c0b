/*
 * Receives connectivity state from ConnectivityMonitor, always on a separate thread.
 */
package com.weldedor.common.net;

import android.content.Context;

public interface IConnectivityObserver
{
	public void onConnectivityChanged(Context context, boolean isAirplaneMode,
			boolean mobileConnected, boolean wifiConnected);	
}
