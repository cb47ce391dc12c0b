package com.zalreza.gogodroid.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a notification's delete intent (extra "pushType") when the user swipes it away, and
 * forgets the messages stacked under that type so the next notification starts a new stack.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int pushType = intent.getIntExtra("pushType", NotificationUtils.NOTIFICATION_UNKNOWN);
        NotificationStacker.getInstance().clearNotifications(pushType);
    }
}
