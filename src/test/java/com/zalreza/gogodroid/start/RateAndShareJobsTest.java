package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 17's share job from the app's start, against the server stand-in: a photo shared from
 * another app into a postcard, through the hub and the place search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class RateAndShareJobsTest extends SocialTripsBase {

    @Test
    public void shareAPhotoFromAnotherAppIntoAPostcard() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        launchToMenu(ada);
        // Another app shares text only: the hub takes no photo from it and stays.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello"));
        assertEquals(ZalrezaMenuActivity.class, host.top().getClass());

        // A photo from the gallery app: the user picks a nearby place, the postcard screen opens on both.
        java.io.File file = new java.io.File(app().getExternalFilesDir(null), "lobby.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file)));
        // The search offers the places near the device.
        tapText("Midtown Grand Hotel");
        Activity postcard = host.top();
        assertTrue(Host.describe(postcard), postcard.findViewById(com.zalreza.gogodroid.R.id.customize_place_text) != null);
        assertEquals("Midtown Grand Hotel", host.textOf(postcard, "customize_place_text"));
        host.waitUntil("the photo", () -> ((android.widget.ImageView) postcard.findViewById(
                com.zalreza.gogodroid.R.id.customize_image_preview)).getDrawable() != null);
    }

    /** Another app hands the intent to the hub, as the system does with a share. */
    void share(Intent intent) {
        host.app.startActivity(intent.setComponent(new android.content.ComponentName(app(), ZalrezaMenuActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.follow();
    }
}
