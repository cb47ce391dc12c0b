package com.talsanix.client;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Log sink of PlacerLogger. Every line goes to logcat; while enabled and initialised the lines are
 * also kept, with the SDK attributes, until flush() hands them off and starts a new batch. No
 * remote log service is configured (the channel key is a placeholder), so a flush ends at logcat.
 */
class RemoteLogger {
    private static boolean sDebugMode = false;
    private static boolean sEnabled = false;
    private static boolean sCollectLocation = false;
    private static String sSdkVersion = "";
    private static int sBuildNumber = 0;
    private static String sChannelKey = null;
    private static String sHostname = null;
    private static final Map<String, String> sAttributes = new HashMap<>();
    private static StringBuilder sBatch = new StringBuilder();

    static void setDebugMode(boolean debug) { sDebugMode = debug; }
    static void setEnabled(boolean enabled) { sEnabled = enabled; }
    static void setSdkVersion(String version) { sSdkVersion = version; }
    static void setBuildNumber(int build) { sBuildNumber = build; }
    static void setCollectLocation(boolean collect) { sCollectLocation = collect; }

    static synchronized void init(Context context, String channelKey, String hostname) {
        sChannelKey = channelKey;
        sHostname = hostname;
    }

    static synchronized void setCustomAttributes(Map<String, String> attributes) {
        sAttributes.putAll(attributes);
    }

    /** Returns the lines kept since the last flush and starts a new batch. */
    static synchronized String flush() {
        String lines = sBatch.toString();
        sBatch = new StringBuilder();
        if (sDebugMode && lines.length() > 0) {
            Log.d(PlacerLogger.TAG, "RemoteLogger: flush to " + sHostname + " " + sAttributes + " v" + sSdkVersion + "." + sBuildNumber);
        }
        return lines;
    }

    private static synchronized void keep(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        if (sEnabled && sChannelKey != null) {
            sBatch.append(priority).append(' ').append(msg).append('\n');
        }
    }

    static void error(String tag, String msg) { keep(Log.ERROR, tag, msg, null); }
    static void error(String tag, String msg, Throwable tr) { keep(Log.ERROR, tag, msg, tr); }
    static void warn(String tag, String msg) { keep(Log.WARN, tag, msg, null); }
    static void warn(String tag, String msg, Throwable tr) { keep(Log.WARN, tag, msg, tr); }
    static void info(String tag, String msg) { keep(Log.INFO, tag, msg, null); }
    static void info(String tag, String msg, Throwable tr) { keep(Log.INFO, tag, msg, tr); }
    static void debug(String tag, String msg) { keep(Log.DEBUG, tag, msg, null); }
    static void debug(String tag, String msg, Throwable tr) { keep(Log.DEBUG, tag, msg, tr); }
    static void verbose(String tag, String msg) { keep(Log.VERBOSE, tag, msg, null); }
    static void verbose(String tag, String msg, Throwable tr) { keep(Log.VERBOSE, tag, msg, tr); }
}
