package com.weldedor.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;

import com.weldedor.common.logging.Log;

import java.util.Arrays;

/**
 * Utility class that handles proxy-related system settings.
 *
 */
public class ProxyInterceptionUtil {
    /**
     * Pipe-separated host patterns that never go through the local proxy. They always come first
     * in the exclusion list built by setSystemProxy.
     */
    private static final String TAG = ProxyInterceptionUtil.class.getSimpleName();
    private static final String LOCAL_EXCLUSIONS = "localhost|127.*|[::1]|*.local";

    /**
     * True between saving the original proxy properties and restoring them (or finding they were
     * changed by someone else). While it is true, the original* fields hold the values to restore.
     */
    private static boolean systemProxySet = false;
    private static String currentHost = null;
    private static int currentPort = 0;
    // Proxy system properties as they were before our proxy was set
    private static String originalHttpProxyHost = null;
    private static String originalHttpsProxyHost = null;
    private static String originalHttpProxyPort = null;
    private static String originalHttpsProxyPort = null;
    private static String originalHttpNonProxyHosts = null;
    private static String originalHttpsNonProxyHosts = null;

    /**
     * Extra pipe-separated patterns appended to every exclusion list. The single value "*" makes
     * setSystemProxy refuse to install the proxy.
     */
    private static String exclusions = "";

    public static void setExclusionList(String exclusionList) {
        exclusions = exclusionList;
    }

    /**
     * Determine whether system has a proxy other than local.
     * @return true if a proxy other than ours is configured
     */
    public static boolean isSystemWideProxyUsed() {
        // Even if no proxy was set by the user, as soon as Interceptor sets up it's proxy
        // we start dealing with "https.proxyHost" prop which is set up as part of system-wide proxy
        // to let the system pass HTTPS URLs through our local proxy.
        // We need to differentiate between the case when the user really has a system-wide proxy
        // to pass and our own proxy.
        // To recognize such situation we need to analyze that the proxy was set up for a LocalHost
        // and also analyze the port number.
        String httpHost = System.getProperty("http.proxyHost");
        String httpsHost = System.getProperty("https.proxyHost");
        int httpPort = 0;
        try {
            httpPort = Integer.valueOf(System.getProperty("http.proxyPort"));
        } catch (NumberFormatException e) {
            // No problem, leave "0".
        }

        boolean wifiProxySet = (httpHost != null && !httpHost.isEmpty()) ||
                (httpsHost != null && !httpsHost.isEmpty());

        // The proxy counts as ours only when it points at loopback and uses exactly the port we
        // last set. A loopback proxy on any other port still counts as a user proxy.
        boolean ourProxy = wifiProxySet &&
                (httpPort != 0 && httpPort == currentPort) &&
                (httpHost.equalsIgnoreCase("localhost") || httpHost.equals("127.0.0.1"));

        boolean result = wifiProxySet && !ourProxy;

        Log.debug(TAG, "isSystemWideProxyUsed: will return %b. wifiProxySet[%b], ourProxy[%b], httpHost[%s], httpsHost[%s], httpPort[%d], currentPort[%d]",
                result, wifiProxySet, ourProxy, httpHost, httpsHost, httpPort, currentPort);

        return result;
    }

    /**
     * Sets system's proxy pair to passed one (requires {@link #setExclusionList(String)} for excluding Web Sites).
     * @param context Context that has to be passed from external app (library client) since we cannot get it here.
     * @param host Host to be set
     * @param port Port to be set
     * @param excludedDomains List of domains that are to be excluded from getting through custom proxy
     * @return true if the proxy was set
     */
    public static boolean setSystemProxy(android.content.Context context, String host, int port, String[] excludedDomains) {
        boolean result = false;
        try {
            // An exclusion of "*" would bypass the proxy for every request. Installing it would be
            // pointless, so any previous setting is removed instead.
            if (exclusions != null && exclusions.equals("*")) {
                Log.debug(TAG, "setSystemProxy: Won't set aux interceptor because exclusion \"*\" would exclude all requests");
                unsetSystemProxy(context);
            } else {
                // The originals are captured only on the first call. A repeated call must not
                // record our own values as the ones to restore.
                if (!systemProxySet) {
                    // Remember what was set to have a chance to restore it later
                    originalHttpProxyHost = System.getProperty("http.proxyHost");
                    originalHttpsProxyHost = System.getProperty("https.proxyHost");
                    originalHttpProxyPort = System.getProperty("http.proxyPort");
                    originalHttpsProxyPort = System.getProperty("https.proxyPort");
                    originalHttpNonProxyHosts = System.getProperty("http.nonProxyHosts");
                    originalHttpsNonProxyHosts = System.getProperty("https.nonProxyHosts");
                    systemProxySet = true;
                }
                // For example, excludedDomains {"a.com"} with exclusions "b.com" gives
                // "localhost|127.*|[::1]|*.local|a.com|b.com". Null or empty entries are skipped.
                // A null array throws, lands in the catch, and the method returns false.
                StringBuilder exclusionsLocal = new StringBuilder(LOCAL_EXCLUSIONS);
                for (String d : excludedDomains) {
                    if (d != null && !d.isEmpty()) {
                        exclusionsLocal.append("|");
                        exclusionsLocal.append(d);
                    }
                }
                if (exclusions != null && !exclusions.isEmpty()) {
                    exclusionsLocal.append("|");
                    exclusionsLocal.append(exclusions);
                }
                String exclusionList = exclusionsLocal.toString();
                Log.debug(TAG, "Will set system proxy to " + host + ':' + port + " excluding domains: " + exclusionsLocal);

                // HTTP and HTTPS share the same host, port and exclusions. The port is stored as a
                // string because system properties hold only strings.
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", "" + port);
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", "" + port);
                System.setProperty("http.nonProxyHosts", exclusionList);
                System.setProperty("https.nonProxyHosts", exclusionList);
                currentPort = port;
                currentHost = host;
                // The in-process listener caches proxy settings, so it is notified after the
                // properties change.
                sendProxyChangeBroadcast(context, host, port, exclusionList);

                result = true;
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed to set system proxy to " + host + ':' + port, e);
        }
        return result;
    }

    /**
     * Resets proxy settings to what they were when initialization happened
     * @param context Context that has to be passed from external app (library client) since we cannot get it here.
     * @return true if the original settings were restored
     */
    public static boolean unsetSystemProxy(android.content.Context context) {
        boolean result = false;
        // Without a prior successful setSystemProxy there is nothing to restore, and the method
        // returns false.
        if (systemProxySet) {
            String httpHost = System.getProperty("http.proxyHost");
            int httpPort = 0;
            try {
                httpPort = Integer.valueOf(System.getProperty("http.proxyPort"));
            } catch (NumberFormatException e) {
                // No problem, leave "0".
            }
            // The originals are restored only while the properties still hold the host and port we
            // set. Otherwise another party's change would be overwritten.
            if (currentPort == httpPort && (currentHost == null || currentHost.equalsIgnoreCase(httpHost))) {
                try {
                    // A null original is cleared rather than set, because System.setProperty
                    // rejects a null value.
                    if (originalHttpProxyHost == null) {
                        System.clearProperty("http.proxyHost");
                    } else {
                        System.setProperty("http.proxyHost", originalHttpProxyHost);
                    }
                    if(originalHttpsProxyHost == null) {
                        System.clearProperty("https.proxyHost");
                    } else {
                        System.setProperty("https.proxyHost", originalHttpsProxyHost);
                    }
                    if(originalHttpProxyPort == null) {
                        System.clearProperty("http.proxyPort");
                    } else {
                        System.setProperty("http.proxyPort", originalHttpProxyPort);
                    }
                    if(originalHttpsProxyPort == null) {
                        System.clearProperty("https.proxyPort");
                    } else {
                        System.setProperty("https.proxyPort", originalHttpsProxyPort);
                    }
                    if(originalHttpNonProxyHosts == null) {
                        System.clearProperty("http.nonProxyHosts");
                    } else {
                        System.setProperty("http.nonProxyHosts", originalHttpNonProxyHosts);
                    }
                    if(originalHttpsNonProxyHosts == null) {
                        System.clearProperty("https.nonProxyHosts");
                    } else {
                        System.setProperty("https.nonProxyHosts", originalHttpsNonProxyHosts);
                    }
                    // A null host sends the intent without a proxy extra, meaning no proxy.
                    sendProxyChangeBroadcast(context, null, 0, "");
                    currentPort = 0;
                    systemProxySet = false;
                    result = true;
                } catch (Exception e) {
                    // systemProxySet stays true here, so the saved originals remain available for
                    // another attempt.
                    currentPort = 0;
                    Log.error(TAG, "Failed to unset system proxy", e);
                }
            } else {
                Log.debug(TAG, "unsetSystemProxy: proxy setting was changed by someone else. Will not reset");
                // Our state is dropped without touching the foreign values. A later setSystemProxy
                // will then save those values as the new originals.
                currentPort = 0;
                systemProxySet = false;
            }
        }
        return result;
    }


    /**
     * Delivers a PROXY_CHANGE intent straight to every receiver in this process whose class name
     * contains "ProxyChangeListener". onReceive is called synchronously on the calling thread.
     * Returns true if at least one was called. Any reflection failure is logged and yields false
     * unless a listener was already notified. context must be the Application instance, because
     * the field is read through Application.
     */
    public static boolean sendProxyChangeBroadcast(android.content.Context context, String newProxyHost, int newProxyPort, String noProxyForHosts) {
        boolean result = false;

        try {
            // Some new and fancy broadcast listeners from the system library listen for changes in the system
            // settings (such as proxy) and they do so in a tricky way. They cannot register a broadcast listener
            // because the intent used for that is hidden from 3rd parties in the Android code and there's no
            // reflection way around that. Regular way to dynamically register for system broadcasts is well known.
            // Instead of that they make their own classes and declare them as inner classes in Android.app.Application subclass.
            // Let's send a broadcast message to the listener object for PROXY_CHANGE intent.
            Class<?> applictionClass = Class.forName("android.app.Application");
            java.lang.reflect.Field mLoadedApkField = applictionClass.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(context);

            Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
            java.lang.reflect.Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            // Maps each registering context to a map whose keys are its receivers.
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            // ArrayMap contains registered BroadcastReceiver classes with map of corresponding IntentFilter objects
            for (Object receiverMap : receivers.values()) {
                for (Object receiver: ((ArrayMap)receiverMap).keySet()) {
                    Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener"))
                    {
                        // TODO: Think of ways to replace this problematic method "onReceive" with something more stable (e.g. getResultExtras)
                        java.lang.reflect.Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        if (newProxyHost != null) {
                            String extraName;
                            Object proxyInfo;
                            // Before API 21 the extra is an android.net.ProxyProperties under
                            // "proxy". From API 21 on it is a ProxyInfo under the public
                            // PROXY_INFO extra name.
                            if (Build.VERSION.SDK_INT < 21) {
                                // Use some internals to put "address:port:exclusions" into the proxy intent
                                extraName = "proxy";
                                Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                                java.lang.reflect.Constructor<?> proxyConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
                                proxyConstructor.setAccessible(true);
                                proxyInfo = proxyConstructor.newInstance(newProxyHost, newProxyPort, noProxyForHosts);
                                Log.debug(TAG, "sendProxyChangeBroadcast: <= KitKat. Constructed object: " + proxyInfo);
                            } else {
                                extraName = "android.intent.extra.PROXY_INFO";
                                // The pipe is escaped because split takes a regex.
                                // "localhost|127.*" becomes ["localhost", "127.*"].
                                ProxyInfo p = ProxyInfo.buildDirectProxy(newProxyHost, newProxyPort, Arrays.asList(noProxyForHosts.split("\\|")));
                                proxyInfo = p;
                                Log.debug(TAG, "sendProxyChangeBroadcast: " + p);
                            }
                            intent.putExtra(extraName, (Parcelable)proxyInfo);
                        }
                        Log.debug(TAG, "sendProxyChangeBroadcast: Sending broadcast about proxy chagne");
                        onReceiveMethod.invoke(receiver, context, intent);
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.warning(TAG, "Failed to send ProxyChangeListener broadcast", ex);
        }
        if (result) {
            Log.debug(TAG, "Found listener for ProxyChangeListener and notified him successfully.");
        } else {
            Log.debug(TAG, "Didn't find any ProxyChangeListener in the system. No notification was sent");
        }
        return result;
    }
}
