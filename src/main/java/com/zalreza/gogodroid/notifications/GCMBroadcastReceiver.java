/*
 * Turns incoming Google Cloud Messaging pushes into system notifications. onReceive drops anything
 * that is not a regular message with a "message" extra, and anything from a non-production
 * environment. It then redirects the intent to NotificationsReceiver as a broadcast pending
 * intent. It picks a stacked or single notification according to what NotificationStacker already
 * holds for the push type, and posts it under that type's id.
 */
package com.zalreza.gogodroid.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.Set;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Preference key holding the last pending-intent request code, so the counter survives process
	 * restarts.
	 */
	private static final String GCM_MESSAGE_ID = "num_gcm_messages";
	private static final String ENVIRONMENT_EXTRA = "environment";
	private static final String PRODUCTION_VALUE = "production";
	private static final String MESSAGE_EXTRA = "message";

	/**
	 * Shared with every other user of NotificationStacker.getInstance(), so counts persist across
	 * receiver instances.
	 */
	private static NotificationStacker sStacker = NotificationStacker.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// Ignores delete and send-error events; only real messages continue.
		if(!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			return;
		}
		
		Bundle extras = intent.getExtras();
		// check whether the arguments are valid
		if(extras == null) {
			return;
		}
		String msg = extras.getString(MESSAGE_EXTRA);
		if(msg == null) {
			return;
		}
		
		debugIntentKeys(extras);
		
		// check whether the environment is in production
		String env = extras.getString(ENVIRONMENT_EXTRA);
		// A missing or blank environment passes, as does "Production" in any case; "staging", for
		// example, is dropped.
		if(!StringUtils.isNullOrBlank(env) && !env.equalsIgnoreCase(PRODUCTION_VALUE)) {
			return;
		}

		int pushType = NotificationUtils.getPushType(intent);
		// Retargets the same intent, extras included, so a tap delivers the push data to
		// NotificationsReceiver.
		intent.setClass(context, NotificationsReceiver.class);
		PendingIntent piToBroadcast;
		// A fresh request code keeps this pending intent from being merged with earlier ones that
		// have the same intent.
		int msgId = getNextNotificationId();
		piToBroadcast = PendingIntent.getBroadcast(context, msgId, intent, 0);

		final Notification notification;
		// The count is read before this message is added, so the first push of a type shows singly
		// and the second one stacked.
		if(sStacker.getNotificationsCount(pushType) > 0) {
			notification = NotificationUtils.createStackedNotification(context, context.getString(R.string.app_name), msg, piToBroadcast, sStacker, pushType);				
		} else {
			notification = NotificationUtils.createNotification(context, context.getString(R.string.app_name), msg, piToBroadcast, pushType);
		}
		
		// Stackable types record the message after the notification is built, ready for the next
		// push.
		if(NotificationUtils.shouldStack(pushType)) {
			sStacker.addNotification(pushType, msg);
		}
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Using pushType as the id makes each new push of a type replace the previous notification
		// of that type.
		notificationManager.notify(pushType, notification);
	}
	
	/**
	 * Logs every extra key and the "from" sender at error level, tagged PUSHDEBUG.
	 */
	private void debugIntentKeys(Bundle extras) {
		Set set;
		set = extras.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			Log.e("PUSHDEBUG", "Key="+key);
		}
		
		String from = extras.getString("from");
		if(from != null) Log.e("PUSHDEBUG", "from="+from);
	}
	
	/* next notification id (0..999) */
	private int getNextNotificationId() {
		int msgId;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// Increments the stored value and wraps above 999, so a stored 999 becomes 1000 and then
		// 0, keeping codes in 0..999.
		msgId = app.getIntPreference(GCM_MESSAGE_ID);
		msgId++;
		if(msgId > 999) msgId = 0;
		app.setIntPreference(GCM_MESSAGE_ID, msgId);
		return msgId;
	}
}
