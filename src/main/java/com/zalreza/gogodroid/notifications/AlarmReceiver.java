/*
 * Receives broadcasts and ignores them, as onReceive has an empty body.
 */
package com.zalreza.gogodroid.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
