// Stand-in for Crashlytics (not served): logs, keys, user data and exceptions go to
// android.util.Log under the tag "Crashlytics"; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier = " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name = " + name);
    }
}
