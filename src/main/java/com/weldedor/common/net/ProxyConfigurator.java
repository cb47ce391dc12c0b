package com.weldedor.common.net;

import android.content.Context;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.NetworkUtil;

import java.net.InetSocketAddress;

/**
 * Points the current Wi-Fi network's proxy at the given address, remembering the network's own
 * setting and putting it back when the override is cleared.
 */
public class ProxyConfigurator {
	public static final String TAG = ProxyConfigurator.class.getSimpleName();

	private static ProxyConfigurator INSTANCE = null;

	public static synchronized ProxyConfigurator getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ProxyConfigurator(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private final Context context;
	private ProxySetting original = null;

	private ProxyConfigurator(Context context) {
		this.context = context;
	}

	public synchronized void setProxyOverride(InetSocketAddress address, String exclusionList) {
		try {
			if (original == null) {
				original = NetworkUtil.getWiFiProxy(context);
				if (original == null) {
					return;
				}
			}
			NetworkUtil.setWiFiProxy(context, NetworkUtil.getWifiConfiguration(context),
					new ProxySetting(address, exclusionList), false);
		} catch (Exception e) {
			Log.warning(TAG, "Failed to override WiFi proxy: %s", e.getMessage());
		}
	}

	/**
	 * With null, restores the proxy the network had before the override.
	 */
	public synchronized void setProxyOverride(ProxySetting setting) {
		try {
			ProxySetting target = setting != null ? setting : original;
			if (target != null) {
				NetworkUtil.setWiFiProxy(context, NetworkUtil.getWifiConfiguration(context), target, false);
			}
			if (setting == null) {
				original = null;
			}
		} catch (Exception e) {
			Log.warning(TAG, "Failed to restore WiFi proxy: %s", e.getMessage());
		}
	}
}
