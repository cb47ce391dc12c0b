package com.zalreza.gogodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the install referrer's campaign to Mixpanel, then always hands the same intent to
 * Adjust.
 */
public class CampaignReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /* Begin mixpanel report of install referral */
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String referrer = extras.getString("referrer");
            if (referrer != null) {
                // The referrer is parsed as a URL query string. Only utm_campaign is reported, and
                // nothing is tracked when it is absent.
                Map<?, ?> params = ZalrezaAPI.getMapFromQueryString(referrer);
                String referrerCampaign = (String) params.get("utm_campaign");
                if (referrerCampaign != null) {
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    JSONObject sourceReferrer = new JSONObject();
                    // If put throws, the event is still tracked, just without a source.
                    try {
                        sourceReferrer.put("source", referrerCampaign);
                    } catch (JSONException e) {
                    }
                    app.mMixpanel.track("Mobile campaign referral", sourceReferrer);
                }
            }
        }
        /* End mixpanel report of install referral */

        /* Begin Adjust referral processing */
        AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
        // Runs for every broadcast, including ones with no extras or no campaign, so Adjust does
        // not depend on the Mixpanel branch above.
        adjustReceiver.onReceive(context, intent);
        /* End Adjust referral processing */
    }
}
