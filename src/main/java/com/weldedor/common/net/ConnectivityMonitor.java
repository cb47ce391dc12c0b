/*
 * Turns system connectivity and airplane-mode broadcasts into a single observer callback that
 * carries airplane mode, mobile and Wi-Fi flags. onReceive drops the first broadcast after
 * onWillBeRegistered. It then routes by extras: a "state" key means an airplane-mode change, and
 * anything else is treated as a connectivity change. Connectivity changes are filtered so that
 * only radio-off disconnects or a connected default network reach the observer, with Wi-Fi and
 * mobile status then read from ConnectivityManager. Each notification is delivered on a new
 * thread.
 */
package com.weldedor.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.weldedor.common.logging.Log;

public class ConnectivityMonitor extends BroadcastReceiver
{
	private static final String TAG = ConnectivityMonitor.class.getSimpleName();

	/**
	 * May be null, in which case broadcasts are still parsed and logged but no callback is made.
	 */
	private IConnectivityObserver observer;

	/**
	 * Set by onWillBeRegistered and cleared by the next onReceive, which checks and clears it
	 * under the lock on this so only one delivery is skipped.
	 */
	private boolean receiverJustRegistered;

	public ConnectivityMonitor(IConnectivityObserver observer)
	{
		super();
		this.observer = observer;
	}

	/**
	 * Must be called before registering, as ConnectivityMonitorUtil.registerReceiver does;
	 * otherwise the delivery that arrives on registration is handled as a real change.
	 */
	public void onWillBeRegistered()
	{
		receiverJustRegistered = true;
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		//
		// Android will send a notification to the receiver as soon as it's registered
		// We don't care about that notification
		//
		synchronized (this)
		{
			if (receiverJustRegistered)
			{
				receiverJustRegistered = false;

				return;
			}
		}

		Bundle extras = intent.getExtras();

		// Routing depends on the extras bundle, so a broadcast with none is only logged.
		if (extras == null)
		{
			Log.verbose(TAG, "Received notification without extras. Ignoring.");
		}
		else
		{
			// Routing uses the "state" extra rather than intent.getAction(), so any broadcast
			// carrying a "state" key takes the airplane-mode path.
			if (extras.containsKey("state"))
			{
				Log.verbose(TAG, "ConnectivityMonitor received ACTION_AIRPLANE_MODE_CHANGED notification.");

				processAirplaneModeChangeNotification(intent, context);
			}
			else
			{
				Log.verbose(TAG, "ConnectivityMonitor received CONNECTIVITY_ACTION notification.");

				processConnectivityActionNotification(intent, context);
			}
		}
	}

	private void processConnectivityActionNotification(Intent intent, Context context)
	{
		// get the different network states
		boolean isAirplaneMode = false;
		Boolean isNetworkNOTAvailable = null;
		String reason = "";
		boolean isDefault = true;
		boolean isAvailable = false;
		boolean isDisconnected = false;
		final NetworkInfo networkInfo;

		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
		{

			isNetworkNOTAvailable = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			Log.debug(TAG, "onReceive: extras has " + ConnectivityManager.EXTRA_NO_CONNECTIVITY + " key. Value == "
					+ isNetworkNOTAvailable);
		}
		else
		{
			Log.debug(TAG, "onReceive: extras has NO " + ConnectivityManager.EXTRA_NO_CONNECTIVITY + " key");
		}

		reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
		reason = (reason == null) ? "" : reason;

		isDefault = intent.getBooleanExtra("isDefault", true);

		// With no EXTRA_NO_CONNECTIVITY key, both flags start true. A present NetworkInfo then
		// overrides them with its own state, and a state such as CONNECTING makes both false.
		isAvailable = (isNetworkNOTAvailable != null) ? !isNetworkNOTAvailable : true;
		isDisconnected = (isNetworkNOTAvailable != null) ? isNetworkNOTAvailable : true;

		networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null)
		{
			isAvailable = (networkInfo.getState() == NetworkInfo.State.CONNECTED);
			isDisconnected = (networkInfo.getState() == NetworkInfo.State.DISCONNECTED);
		}

		// Example: no NetworkInfo, no EXTRA_NO_CONNECTIVITY and reason "radioTurnedOff" give
		// isDisconnected true, so isAirplaneMode is true and the observer is told airplane mode is
		// on.
		isAirplaneMode = (isDisconnected && reason.equals("radioTurnedOff"));

		boolean defaultNetworkConnected = (isAvailable && isDefault);

		// Example: a CONNECTED NetworkInfo with isDefault false is dropped here. The same
		// broadcast with isDefault true, or with the isDefault extra absent, passes.
		boolean isUsefulNotification = (isAirplaneMode || defaultNetworkConnected);

		if (!isUsefulNotification)
		{
			Log.debug(
					TAG,
					"Got useless network change notification: isAirplaneMode[%b] defaultNetworkConnected[%b] isConnected[%b] isDisconnected[%b] isDefault[%b] reason[%s] "
							+ networkInfo, isAirplaneMode, defaultNetworkConnected, isAvailable, isDisconnected,
					isDefault, reason);
		}
		else
		{
			Log.debug(
					TAG,
					"Got useful network change notification: isAirplaneMode[%b] defaultNetworkConnected[%b] isConnected[%b] isDisconnected[%b] isDefault[%b] reason[%s] "
							+ networkInfo, isAirplaneMode, defaultNetworkConnected, isAvailable, isDisconnected,
					isDefault, reason);

			// get system network status
			ConnectivityManager connMgr = (ConnectivityManager) (context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			// The Wi-Fi and mobile flags come from the current system state, not from the
			// broadcast; a null NetworkInfo for either type counts as not connected.
			NetworkInfo networkInfoWiFi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean connectedWiFi = (networkInfoWiFi != null && networkInfoWiFi.isConnected());
			boolean connectedMobile = (networkInfoMobile != null && networkInfoMobile.isConnected());

			Log.debug(TAG, "Connectivity change: noConnectivity[%b] Wi-Fi[%s] Mobile[%s] NetworkInfo["
					+ networkInfo + "]", isAirplaneMode, networkInfoWiFi, networkInfoMobile);

			notifyObserverAboutConnectivityChange(context, isAirplaneMode, connectedMobile, connectedWiFi);
		}
	}

	private void processAirplaneModeChangeNotification(Intent intent, Context context)
	{
		boolean airplaneModeOn = intent.getBooleanExtra("state", false);

		// Only switching airplane mode on notifies the observer, with mobile and Wi-Fi reported
		// false; switching it off is only logged.
		if (airplaneModeOn)
		{
			Log.verbose(TAG, "Connectivity change: in airplane mode now");

			notifyObserverAboutConnectivityChange(context, true, false, false);
		}
		else
		{
			Log.verbose(TAG, "Connectivity change: not in airplane mode anymore");
		}
	}

	private void notifyObserverAboutConnectivityChange(final Context context, final boolean isAirplaneMode,
			final boolean mobileConnected, final boolean wifiConnected)
	{
		Log.verbose(TAG, "ConnectivityMonitor to notify observer: airplaneMode==" + isAirplaneMode + " mobileConnected=" + mobileConnected 
				+ " wifiConnected=" + wifiConnected);

		if (observer != null)
		{
			//
			// We notify the observer in a separate thread
			//
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					observer.onConnectivityChanged(context, isAirplaneMode, mobileConnected, wifiConnected);
				}
			}).start();
		}
	}
}
