/*
 * Opens a postcard when its success notification is tapped. It first removes the success
 * notification and its stacked count. It then fetches the postcard by the id passed in the intent
 * extras and, on a successful response, hands the JSON to the moment screen.
 */
package com.zalreza.gogodroid.postcards;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.gogodroid.notifications.NotificationStacker;
import com.zalreza.gogodroid.notifications.NotificationUtils;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONObject;

public class PostcardNotificationActivity extends GogoActivity
{
    @Override
    protected void onStart() {
        super.onStart();

        Bundle bundle = getIntent().getExtras();

        // 3775: postcard success notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_SUCCESS);
        // Clearing the stacker restarts the success count, so the next success notification counts
        // from one again.
        NotificationStacker.getInstance().clearNotifications(NotificationUtils.NOTIFICATION_LOCAL_POSTCARD_SUCCESS);

        // Without extras there is no postcard id to load, so the activity closes at once.
        if (bundle == null) {
            finish();
        }
        else {
            AQuery aq = new AQuery(this);

            String postcardId = bundle.getString("postcardId");
            ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, postcardId, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String method, JSONObject json, AjaxStatus status) {
                    // Only a 200 response opens the moment screen. On any other status the
                    // activity just closes.
                    if (status.getCode() == 200) {
                        MomentActivityHelper.startMomentActivityFromPostcardNotification(json, null);
                    }
                    // The activity finishes inside the callback, so it stays open until the
                    // request returns, whatever the result.
                    PostcardNotificationActivity.this.finish();
                    super.callback(method, json, status);
                }
            });
        }
    }
}
