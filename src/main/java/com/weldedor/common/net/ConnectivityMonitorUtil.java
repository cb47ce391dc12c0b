/*
 * Registers a ConnectivityMonitor for connectivity and airplane-mode broadcasts, and unregisters
 * it without throwing when it was not registered.
 */
package com.weldedor.common.net;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.weldedor.common.logging.Log;

public class ConnectivityMonitorUtil
{
	private static final String TAG = ConnectivityMonitorUtil.class.getSimpleName(); 
	
	public static void registerReceiver(Context context, ConnectivityMonitor cm)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		
		// Has to come before registerReceiver so the monitor skips the delivery that can arrive as
		// soon as it is registered.
		cm.onWillBeRegistered();
		context.registerReceiver(cm, filter);
	}

	public static void unregisterReceiver(Context context, ConnectivityMonitor cm)
	{
		try
		{
			context.unregisterReceiver(cm);
		}
		catch (RuntimeException x)
		{
			//This is thrown if the receiver wasn't registered first

			Log.warning(TAG, "Could not unregister ConnectivityMonitor receiver");
		}		
	}
}
