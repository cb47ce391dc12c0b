/*
 * Turns a geofence hit into a user notification: the hit's id, tag and push text go into a Bundle
 * that is passed, with the trigger-fired action, to PlatformUtils.sendNotificationToUser on the
 * application context, while a null hit is only logged.
 */
package com.talsanix.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talsanix.client.comm.GeofenceResponse;

public class GeofenceBroadcaster {
    public static void broadcastGeofenceHit(Context context, GeofenceResponse.GeofenceHit hit) {
        Log.d("PlacerSDK", "Broadcasting geofence trigger event");

        if (hit != null) {
            Bundle data = new Bundle();
            data.putString("id", hit.id);
            data.putString("tag", hit.tag);
            data.putString("message", hit.push_text);

            PlatformUtils.sendNotificationToUser(context.getApplicationContext(),
                    "com.talsanix.action.TRIGGER_FIRED", hit.push_text, data);
        } else {
            Log.e("PlacerSDK", "Unable to retrieve geofence hit from response");
        }

    }
}
