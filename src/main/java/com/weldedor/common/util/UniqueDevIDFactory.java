package com.weldedor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Generates a unique device identifier.
 */
public class UniqueDevIDFactory {

    /**
     * Static and volatile so that every instance shares one ID. The double-checked lock in the
     * constructor then computes it at most once per process.
     */
    protected static volatile String devID;
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";

    /**
     * Helps generate unique id for the device.
     * @param context App's context
     */
    public UniqueDevIDFactory(Context context) {
        if (devID == null) {
            synchronized (UniqueDevIDFactory.class) {
                if (devID == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(
                            PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null );

                    // A stored ID takes priority, which keeps the value stable across restarts
                    // even when the sources below would now give a different one.
                    if (id != null) {
                        // Use the ids previously computed and stored in the
                        // prefs file
                        devID = id;

                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        // When ANDROID_ID equals this fixed value it is not used. The telephony ID
                        // is tried next, then a random UUID.
                        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            devID = androidId;
                        } else {
                            // can only work when "READ_PHONE_STATE" permission is requested
                            final TelephonyManager tm = (TelephonyManager) context.getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            final String deviceId = tm != null ? tm.getDeviceId() : null;

                            if (deviceId != null) {
                                devID = deviceId;
                            } else {
                                devID = UUID.randomUUID().toString();
                            }
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, devID).apply();
                    }
                }
            }
        }
    }

    /**
     * returns a unique ID for the Device
     *
     * @return The device id as a String
     */
    public String getDeviceID() {
        return devID;
    }
}
