package com.weldedor.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.weldedor.common.logging.Log;
import com.weldedor.common.net.NetworkInterface;
import com.weldedor.common.net.NetworkType;
import com.weldedor.common.net.ProxySetting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Static helpers that query connectivity and read or change Wi-Fi proxy settings through hidden
 * platform APIs found by reflection.
 */
public class NetworkUtil {

	private NetworkUtil() { /* Prevent instantiation */ }

	private static final String TAG = NetworkUtil.class.getSimpleName();

	/**
	 * Bounds given to the random generator for each IPv4 octet and for the port.
	 */
	public static final int IPV4_PART_MIN = 0;
	public static final int IPV4_PART_MAX = 255;
	public static final int MIN_PORT_NUMBER = 1;
	public static final int MAX_PORT_NUMBER = 65535;

	/**
	 * Checks network connectivity. Returns true if either mobile or wifi is connected
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo(); 
		boolean isConnected = info != null && info.isConnected();  
		// If the active network is mobile and not connected, fall back to checking Wi-Fi
		if(!isConnected && info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isConnected = info != null && info.isConnected();
		}
		return isConnected; 
	}

	/**
	 * Returns the currently active network type or NONE if there is no active network
	 */
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkType type = NetworkType.NONE;

		NetworkInfo info = conMan.getActiveNetworkInfo(); 
		// A connecting network counts as active here, unlike in isConnected. A connected network
		// whose type is not listed below leaves the result at NONE.
		if(info != null && info.isConnectedOrConnecting()) {
			Log.verbose(TAG, "Active network type is [%s]", info.getTypeName());
			switch (info.getType()) {
			case ConnectivityManager.TYPE_ETHERNET:
				type = NetworkType.ETHERNET;
				break;
			case ConnectivityManager.TYPE_BLUETOOTH: 
				type = NetworkType.BLUETOOTH;
				break;
			case ConnectivityManager.TYPE_WIFI:
				type = NetworkType.WIFI;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				type = NetworkType.CELL;
				break;
			case 6: // ConnectivityManager.TYPE_WIMAX
				type = NetworkType.WIMAX;
				break;
			}     
		} else {
			Log.verbose(TAG, "There is no active network");
		}
		return type;
	}

	/**
	 * Returns the technology of current network. Technology type can be determined even if no active network
	 * connection exists. This is because, currently enabled network technology can be determined via TelephonyManager regardless
	 * of the active network
	 */
	public static NetworkType getNetworkTechnology(Context context) {
		NetworkType netType = getNetworkType(context);

		// If current active connection is RADIO-based or there is none then try to use the radio technology (if avail)
		if(netType.isRadioNetwork() || netType == NetworkType.NONE) {
			NetworkType radioType = getRadioType(context);
			if(radioType != null && radioType != NetworkType.UNKNOWN) {
				netType = radioType;
			} 
		}
		Log.verbose(TAG, "Network technology is " + netType);
		return netType;
	}

	/**
	 * Returns the currently enabled cellular radio technology, or UNKNOWN if it cannot be mapped.
	 * The return value of this method need not correspond to currently active Internet connectivity type
	 */
	public static NetworkType getRadioType(Context context) {
		TelephonyManager teleMan = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the telephony network type whether or not cellular is the active connection. Codes
		// that cannot be mapped become UNKNOWN.
		int type = teleMan.getNetworkType();
		return NetworkType.valueOf(type, NetworkType.UNKNOWN); 
	}

	/**
	 * Returns the active network name. For cellular if OS supports multiple Internet connections
	 * then it returns name of default connection
	 * @param context Application context
	 * @return Active network name
	 */
	public static String getNetworkName(Context context) {
		// Null when there is no network or no stored Wi-Fi configuration matches. Every connected
		// type other than Wi-Fi reports the cellular operator name, including Ethernet and
		// Bluetooth.
		String networkName = null;
		NetworkType netType = getNetworkType(context);
		if(netType == NetworkType.WIFI) {
			WifiConfiguration config = getWifiConfiguration(context);
			if(config != null) {
				networkName = config.SSID;
			}
		}
		else if(netType != NetworkType.NONE) {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);	
			networkName = telephonyManager.getNetworkOperatorName();
		}
		return networkName;
	}

	/**
	 * Returns if currently active network, if any, is roaming or not.
	 */
	public static boolean isRoaming(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		return (info != null) ? info.isRoaming(): false;
	}

	public static boolean isWifiNetwork(Context context) {
		return getNetworkType(context) == NetworkType.WIFI;
	}

	/**
	 * Returns Wi-Fi configuration for currently connected Wi-Fi network (if any). Method will return null if Wi-Fi
	 * is disabled or if active network is not Wi-Fi
	 */
	public static WifiConfiguration getWifiConfiguration(Context context) {
		WifiConfiguration activeConfig = null;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// First check whether Wi-Fi is enabled. If not then we do not have any active connection
		if(wifiManager.isWifiEnabled()) {		   
			WifiInfo activeInfo = wifiManager.getConnectionInfo();
			if(activeInfo != null) {
				int activeNetworkID = activeInfo.getNetworkId();
				// We've got network ID of current connection. Now iterate over all configured networks and check which one matches
				// the active network
				List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
				if(wifiConfigs != null) {
					for(WifiConfiguration config : wifiConfigs) {
						// The first configured network with the matching ID wins.
						if(config.networkId == activeNetworkID) {
							activeConfig = config;
							break;
						}
					}
				}
			}
		}		
		return activeConfig;
	}

	/**
	 * Returns Wi-Fi configuration for the Wi-Fi network identified by given SSID. If Wi-Fi is not enabled, or does
	 * not have a configuration for SSID id, method will return null
	 */
	public static WifiConfiguration getWifiConfiguration(Context context, String SSID) {
		// A null or empty SSID is an error here, not a not-found result.
		if(SSID == null || SSID.length() == 0) {
			throw new IllegalArgumentException("Invalid SSID: " + SSID);
		}
		WifiConfiguration activeConfig = null;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()) {
			List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
			if(wifiConfigs != null) {
				for(WifiConfiguration config : wifiConfigs) {
					// Compared verbatim with config.SSID, so the caller must pass the same form
					// the OS stores, including any surrounding quotes.
					if(SSID.equals(config.SSID)) {
						activeConfig = config;
						break;
					}
				}
			}
		}
		return activeConfig;
	}

	/**
	 * Gets Wi-Fi configuration of the network identified by given networkId. If Wi-Fi is not enabled or does
	 * not have given network id, null will be returned
	 */
	public static WifiConfiguration getWifiConfiguration(Context context, int networkId) {
		WifiConfiguration activeConfig = null;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()) {
			List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
			if(wifiConfigs != null) {
				for(WifiConfiguration config : wifiConfigs) {
					if(config.networkId == networkId) {
						activeConfig = config;
						break;
					}
				}
			}
		}
		return activeConfig;
	}

	/**
	 * Saves Wi-Fi configuration in the OS using the private save API if available, otherwise
	 * using the standard API
	 */
	public static void updateWifiConfiguration(Context context, WifiConfiguration existingConfig, boolean waitForUpdate) {

		// The hidden save method is tried first. If it is absent, takes another number of
		// parameters, or throws, the standard update path runs instead.
		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		boolean updated = false;
		try {
			Method save = ReflectionUtil.findMethod(WifiManager.class, "save");
			if(save != null) {
				Class<?> types[] = save.getParameterTypes();
				if(types.length == 2) {
					// Variant with an additional listener argument, none is passed
					save.invoke(wifiMan, existingConfig, null);
					updated = true;
				} else if(types.length == 1) {
					// Variant taking only the configuration
					save.invoke(wifiMan, existingConfig);
					updated = true;
				}
			}
		} catch (Exception e) {
			Log.warning(TAG, "Failed to update Wi-Fi configuration using private API", e);
		}
		// Fall back to standard API if failed to update using reflection
		if(!updated) { 
			Log.debug(TAG, "Falling back to use the standard API");
			// On the standard path the network is dropped and reconnected around the update.
			// Reconnect runs even when updateNetwork reports -1.
			wifiMan.disconnect();
			if(wifiMan.updateNetwork(existingConfig) == -1) {
				Log.warning(TAG, "Failed to update Wi-Fi configuration using standard API");
			}
			wifiMan.reconnect();
		}
	}

	// Lazily initialized holder of the random generator
	private static class Lazy {

		// Will be used for generating random values, e.g. IP address, port number, etc
		public static final Random GENERATOR = new Random();
	}

	// Reflection handles for the hidden proxy related android APIs
	private static Constructor<?> proxyPropertiesCtor;
	/**
	 * These handles stay null when the static lookup below fails. Lookups run in order, so a
	 * failure leaves earlier handles set and later ones null. canReadWifiProxy and
	 * canChangeWifiProxy each check only the subset they need.
	 */
	private static Method getHttpProxyMethod;
	private static Method setHttpProxyMethod;

	// Get references to proxy related Java reflection APIs we will need later
	private static Method getSocketAddressMethod;
	private static Method getExclusionListMethod;

	// Wi-Fi proxy support is implemented via undocumented APIs:
	//   * android.net.LinkProperties (WifiConfiguration.linkProperties).
	//   * android.net.ProxyProperties (LinkProperties.setHttpProxy(ProxyProperties), LinkProperties.getHttpProxy())
	// Since the above APIs are not part of official android SDK, they can be changed in new OS versions. So
	// our NetworkUtils class calls those APIs only if current runtime supports them
	// and gracefully skips / fails otherwise.

	// Get references to well-known proxy related android methods we might need later
	static {
		// Any failure stops the lookup at that point. The constructor is looked up last, so it is
		// set only when every other handle is.
		try {
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
			getSocketAddressMethod = proxyPropertiesClass.getDeclaredMethod("getSocketAddress");
			getSocketAddressMethod.setAccessible(true);
			getExclusionListMethod = proxyPropertiesClass.getDeclaredMethod("getExclusionList");
			getExclusionListMethod.setAccessible(true);

			Class<?> linkPropertiesClass = Class.forName("android.net.LinkProperties");
			getHttpProxyMethod = linkPropertiesClass.getDeclaredMethod("getHttpProxy");
			getHttpProxyMethod.setAccessible(true);
			setHttpProxyMethod = linkPropertiesClass.getDeclaredMethod("setHttpProxy", proxyPropertiesClass);
			setHttpProxyMethod.setAccessible(true);

			proxyPropertiesCtor = proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);
		} catch (Exception ex) {
			Log.warning(TAG, "Host does not support reading/changing Wifi proxy properties");
		}
	}

	/**
	 * Checks whether host supports reading Wi-Fi proxy settings
	 */
	public static boolean canReadWifiProxy() {
		// Reading needs only the getters, so it stays available when only the setter or
		// constructor lookup failed.
		return getHttpProxyMethod != null && getSocketAddressMethod != null && getExclusionListMethod != null;
	}

	/**
	 * Checks whether host supports changing Wi-Fi proxy settings
	 */
	public static boolean canChangeWifiProxy() {
		// A set constructor implies that every handle was found.
		return proxyPropertiesCtor != null && setHttpProxyMethod != null;
	}

	/**
	 * Returns current Wi-Fi proxy address and exclusion list represented by {@link ProxySetting}. If there is no
	 * active Wi-Fi configuration then null is returned.
	 *
	 * @throws Exception If current host does not support reading Wi-Fi proxy settings, or if calling reflection
	 * API to read current proxy settings fails.
	 */
	public static ProxySetting getWiFiProxy(Context context) throws Exception {
		// Null means there is no active Wi-Fi configuration. NO_PROXY means a configuration exists
		// but has no proxy.
		WifiConfiguration config = getWifiConfiguration(context);
		ProxySetting proxy = null;
		if(config == null) {
			Log.warning(TAG, "Could not detect current WiFi proxy: no active WiFi configuration");
		} else {
			proxy = getWiFiProxy(context, config);
		}
		return proxy;
	}

	/**
	 * Returns Wi-Fi proxy address and exclusion list represented by {@link ProxySetting} from given
	 * Wi-Fi settings
	 *
	 * @throws Exception If current host does not support reading Wi-Fi proxy settings, or if calling reflection
	 * API to read current proxy settings fails.
	 */
	public static ProxySetting getWiFiProxy(Context context, WifiConfiguration config) throws Exception {
		if(!canReadWifiProxy()) {
			throw new Exception("Host does not support reading Wifi proxy properties");
		}
		// NO_PROXY is returned when linkProperties is null or no HTTP proxy is set on it.
		ProxySetting setting = ProxySetting.NO_PROXY;
		try {
			Object linkProps = ReflectionUtil.getFieldValue(config, "linkProperties");
			if(linkProps != null) {
				// A null result means no proxy is configured
				@SuppressWarnings("null")
				Object proxyProps = getHttpProxyMethod.invoke(linkProps);
				if(proxyProps != null) {
					@SuppressWarnings("null")
					InetSocketAddress address = (InetSocketAddress)getSocketAddressMethod.invoke(proxyProps);
					@SuppressWarnings("null")
					String exclusionList = (String)getExclusionListMethod.invoke(proxyProps);
					setting = new ProxySetting(address, exclusionList);
				}
			}
		}
		catch (Exception ex) {
			// Every reflection failure, including a failed cast, is rewrapped with the SSID.
			throw new Exception("Failed to read proxy settings for WiFi network [" + config.SSID + "]", ex);
		}
		Log.debug(TAG, "Proxy for WiFi network[%s] is %s", config.SSID, setting);
		return setting;
	}

	/**
	 * Updates Wi-Fi network proxy setting to given <code>proxy</code>. Setting a null ProxySetting (or ProxySetting
	 * containing a zero/null proxy address) means removing the setting proxy. This method updates Wi-Fi settings using
	 * several hidden/private APIs. If these APIs are not available (if they have been changed, for example) then method
	 * will throw an exception
	 *
	 * @param restartNetwork passed on to {@link #updateWifiConfiguration(Context, WifiConfiguration, boolean)}
	 *
	 * @throws Exception If current host does not support configuring Wi-Fi proxy settings or if an error occurs
	 * while updating Wi-Fi configuration
	 */
	public static void setWiFiProxy(Context context, WifiConfiguration config, ProxySetting proxy, boolean restartNetwork) throws Exception {
		// Checked before the configuration is touched, so an unsupported host fails without
		// partial changes.
		if(!canChangeWifiProxy()) {
			throw new Exception("Host does not support changing Wifi proxy properties");
		}

		try {
			//start update proxy settings
			Object linkProps = ReflectionUtil.getFieldValue(config, "linkProperties");
			if(linkProps != null) {
				Object proxyProps = null;
				// A null proxy, NO_PROXY, a null address or a null host name all clear the proxy.
				// getHostName may do a reverse lookup when the address was built from a bare IP.
				if(proxy != null && proxy != ProxySetting.NO_PROXY && proxy.address != null && proxy.address.getHostName() != null) {
					proxyProps = proxyPropertiesCtor.newInstance(proxy.address.getHostName(), proxy.address.getPort(), proxy.exclusionList);
				}
				// The cast passes null as one argument. A bare null would be taken as the whole
				// varargs array.
				setHttpProxyMethod.invoke(linkProps, (Object)proxyProps); //Suppressing warning about NULL
				// proxySettings follows the link proxy: STATIC when one is set, NONE when it is
				// cleared. Only then is the configuration saved. When linkProperties is null,
				// nothing changes and no exception is raised.
				ReflectionUtil.setFieldValueWithEnum(config, "proxySettings", proxyProps == null ? "NONE" : "STATIC");
				updateWifiConfiguration(context, config, restartNetwork);
				Log.debug(TAG, "Changed proxy for WiFi network[%s] to %s", config.SSID, proxy);
			}
		}
		catch (Exception ex) {
			throw new Exception("Failed to update proxy settings for WiFi network [" + config.SSID + "]", ex);
		}
	}

	/**
	 * Updates Wi-Fi network proxy
	 *
	 * @param networkId Id of network to update
	 * @param proxy Proxy configuration
	 *
	 * @return <code>true</code> if proxy was set, or <code>false</code> if an error occurs or no Wi-Fi
	 * configuration exists for given network id
	 */
	public static boolean setWiFiProxy(Context context, int networkId, ProxySetting proxy, boolean restartNetwork) {
		// Returns false when no configuration has this ID. Failures are logged, not thrown.
		boolean updated = false;
		WifiConfiguration config = getWifiConfiguration(context, networkId);
		if(config != null) {
			try {
				setWiFiProxy(context, config, proxy, restartNetwork);
				updated = true;
			} catch (Exception e) {
				Log.error(TAG, "Failed to change proxy settings", e);
			}
		}
		return updated;
	}

	/**
	 * Updates Wi-Fi network proxy
	 *
	 * @param SSID SSID of network to update
	 * @param proxy Proxy configuration
	 *
	 * @return <code>true</code> if proxy was set
	 * or <code>false</code> if an error occurs or no Wi-Fi configuration
	 * exists for given SSID
	 */
	public static boolean setWiFiProxy(Context context, String SSID, ProxySetting proxy, boolean restartNetwork) {
		boolean updated = false;
		// A null or empty SSID throws IllegalArgumentException here, outside the catch below,
		// instead of returning false.
		WifiConfiguration config = getWifiConfiguration(context, SSID);
		if(config != null) {
			try {
				setWiFiProxy(context, config, proxy, restartNetwork);
				updated = true;
			} catch (Exception e) {
				Log.error(TAG, "Failed to change proxy settings", e);
			}
		}
		return updated;
	}

	/**
	 * Generates a random IPv4 address
	 */
	public static String pickRandomIpv4Address() {
		// Pick a random IP
		return String.format("%d.%d.%d.%d", 
				Lazy.GENERATOR.nextInt(IPV4_PART_MIN, IPV4_PART_MAX), 
				Lazy.GENERATOR.nextInt(IPV4_PART_MIN, IPV4_PART_MAX), 
				Lazy.GENERATOR.nextInt(IPV4_PART_MIN, IPV4_PART_MAX), 
				Lazy.GENERATOR.nextInt(IPV4_PART_MIN, IPV4_PART_MAX));
	}

	/**
	 * Generates a random port number
	 */
	public static int pickRandomPort() {
		return Lazy.GENERATOR.nextInt(MIN_PORT_NUMBER, MAX_PORT_NUMBER);
	}

	/**
	 * Returns list of active network interfaces on device
	 */
	public static List<NetworkInterface> getAllNetworkInterfaces() { 
		return NetworkInterface.getAllNetworkInterfaces();
	}

}
