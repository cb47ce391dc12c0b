/*
 * Keeps the Placer location SDK's running state in step with the user's location-suggestion
 * setting, and passes it the device id as its user id and the account id as extra user info.
 */
package com.zalreza.utilities;

import android.content.Context;

import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.settings.AccountPrivacyFragment;
import com.talsanix.client.Placer;

import java.util.HashMap;
import java.util.Map;

public final class PlacerHelper {

    private PlacerHelper() {}

    public static void updatePlacerStatus(Context context) {

        // Acts only on a mismatch: stops Placer when it runs with suggestions off, starts it when
        // it is stopped with suggestions on, and otherwise leaves it alone.
        if (Placer.isActive(context) && !AccountPrivacyFragment.areLocationSuggestionsEnabled()) {
            stopPlacer(context);
        } else if (!Placer.isActive(context) && AccountPrivacyFragment.areLocationSuggestionsEnabled()) {
            startPlacer(context);
        }
    }

    private static void startPlacer(Context context) {
        // Placer is never started for this device id
        if ("7275453919310404".equals(ZalrezaAPI.getDeviceId())) {
            return;
        }
        if (!Placer.isActive(context) && AccountPrivacyFragment.areLocationSuggestionsEnabled()) {
            Placer.activate(context);
            // The Placer user id is the device id; the account id goes separately through
            // setZalrezaUserId.
            Placer.setUserId(ZalrezaAPI.getDeviceId());
        }
    }

    private static void stopPlacer(Context context) {

        // Guarded so deactivate is called only while Placer is active.
        if (Placer.isActive(context)) {
            Placer.deactivate(context);
        }
    }

    /**
     * Sends the account id under the "gb_user_id" key; any exception from the SDK is swallowed, so
     * callers never see a failure.
     */
    public static void setZalrezaUserId(String strUserId) {
        Map<String, String> placerParams = new HashMap<String, String>();
        placerParams.put("gb_user_id", strUserId);
        try {
            Placer.sendUserInfo(placerParams);
        } catch (Exception e) {
        }
    }


}
