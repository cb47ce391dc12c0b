package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.gson.JsonObject;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.notifications.NotificationStacker;
import com.zalreza.gogodroid.notifications.NotificationUtils;
import com.zalreza.gogodroid.notifications.NotificationsFragment;
import com.zalreza.gogodroid.server.ServerState;
import com.zalreza.gogodroid.terminator.TerminatorGenericUpsellFragment;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.topic.TopicListFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app and push notifications, the install referrer, the daily location report and the
 * admin tools, from the start as the user reaches them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends JobsBase {
    /** The stacker is a process-wide singleton that Robolectric keeps between tests. */
    @Before
    public void emptyStacks() {
        for (int type = NotificationUtils.NOTIFICATION_POSTCARD_LIKE; type <= NotificationUtils.NOTIFICATION_WRITE_REVIEW; type++) {
            NotificationStacker.getInstance().clearNotifications(type);
        }
    }

    @Test
    public void inAppNotificationsOpenTheirScreens() throws Exception {
        JSONObject ada = account("Ada", "Byron", "ada@example.com", "analytical");
        JSONObject grace = account("Grace", "Hopper", "grace@example.com", "compiler");
        AQuery aq = new AQuery(host.app);
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        String adaId = ServerState.user(sApi, "ada@example.com").get("id").getAsString();
        useTokens(grace);
        assertEquals(200, call(cb -> api.toggleFollow(aq, adaId, true, cb)).status.getCode());
        // Ada's phone reported her in Midtown from the background: the server suggests places near her.
        useTokens(ada);
        Location midtown = new Location("gps");
        midtown.setLatitude(40.758);
        midtown.setLongitude(-73.9855);
        assertEquals(200, call(cb -> api.reportLocation(aq, midtown, true, cb)).status.getCode());
        List<JsonObject> notes = ServerState.notifications(sApi, "ada@example.com");

        Activity menu = launchToMenu(ada);
        // Admin tools are for admins only.
        openDrawer(menu);
        assertFalse(view(menu, "drawer_terminator_button_layout").isShown());
        host.waitUntil("the unread count", () -> String.valueOf(notes.size())
                .equals(host.textOf(menu, "drawer_notifications_count")));
        tapInDrawer("drawer_notifications_button_layout");
        NotificationsFragment list = fragment(menu, NotificationsFragment.class);
        assertNotNull(list);
        host.waitUntil("the notifications marked read", () -> {
            for (JsonObject note : ServerState.notifications(sApi, "ada@example.com")) {
                if (note.get("unread").getAsBoolean()) {
                    return false;
                }
            }
            return true;
        });

        open(list, position(notes, "User"));
        Activity profile = host.top();
        host.waitUntil("the follower's profile", () -> Host.texts(profile).contains("Grace Hopper")
                || Host.texts(profile).contains("Grace H."));
        // Grace is a Pro user: her profile says so.
        host.waitUntil("the Pro line", () -> Host.texts(profile).contains(proLine()));
        profile.finish();
        host.follow();

        open(list, position(notes, "Module"));
        host.waitUntil("the places near the user", () -> fragment(host.top(), TopicListFragment.class) != null);
    }

    /** The admin picks the radio button with this label. */
    private void pick(String label) {
        Jobs.textView(label).performClick();
        host.follow();
    }

    /** The line that a Pro user's profile shows. */
    private static String proLine() {
        return app().getString(R.string.pro_year, Calendar.getInstance().get(Calendar.YEAR));
    }

    private static int position(List<JsonObject> notes, String type) {
        for (int i = 0; i < notes.size(); i++) {
            if (type.equals(notes.get(i).get("type").getAsString())) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " notification in " + notes);
    }

    private void open(NotificationsFragment fragment, int position) {
        ListView lv = fragment.getListView();
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        host.follow();
    }

    /** GCM (the system, holding the permission that the receiver asks of its sender) hands the app a data message. */
    private void deliverPush(Intent message) {
        host.app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(host.app.getPackageName()));
        Host.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushNotificationsStackOpenAndDismiss() throws Exception {
        account("Grace", "Hopper", "grace2@example.com", "compiler");
        account("Alan", "Turing", "alan@example.com", "enigma1936");
        String grace = ServerState.user(sApi, "grace2@example.com").get("id").getAsString();
        String alan = ServerState.user(sApi, "alan@example.com").get("id").getAsString();
        launchToMenu(account("Katherine", "Johnson", "katherine@example.com", "orbit1962"));

        // A message for another environment is dropped.
        int shown = shadowOf(notifications()).size();
        deliverPush(new Intent().putExtra("message", "test").putExtra("environment", "staging").putExtra("user", grace));
        assertEquals(shown, shadowOf(notifications()).size());

        deliverPush(new Intent().putExtra("message", "Grace H. is now following you").putExtra("user", grace));
        deliverPush(new Intent().putExtra("message", "Alan T. is now following you").putExtra("user", alan));
        Notification stacked = shadowOf(notifications()).getNotification(NotificationUtils.NOTIFICATION_USER);
        assertNotNull(stacked);
        CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("Alan T. is now following you", lines[0].toString());

        stacked.contentIntent.send();
        Host.idle();
        Activity profile = host.follow();
        host.waitUntil("the follower's profile", () -> Host.texts(profile).contains("Alan Turing")
                || Host.texts(profile).contains("Alan T."));
        assertFalse(Host.texts(profile).contains(proLine()));
        assertEquals(0, NotificationStacker.getInstance().getNotificationsCount(NotificationUtils.NOTIFICATION_USER));
        profile.finish();
        host.follow();

        // A poke that the user swipes away starts a new stack next time.
        deliverPush(new Intent().putExtra("message", "Alan T. poked you").putExtra("type", "leaderboard"));
        deliverPush(new Intent().putExtra("message", "Grace H. poked you").putExtra("type", "leaderboard"));
        assertEquals(2, NotificationStacker.getInstance().getNotificationsCount(NotificationUtils.NOTIFICATION_POKE));
        shadowOf(notifications()).getNotification(NotificationUtils.NOTIFICATION_POKE).deleteIntent.send();
        Host.idle();
        assertEquals(0, NotificationStacker.getInstance().getNotificationsCount(NotificationUtils.NOTIFICATION_POKE));

        // A write-review push asks the menu to open the review of the place it names.
        deliverPush(new Intent().putExtra("message", "How was Central Park?").putExtra("type", "write_review")
                .putExtra("place_id", "3000000000005").putExtra("place_type", "Attraction")
                .putExtra("place_name", "Central Park"));
        shadowOf(notifications()).getNotification(NotificationUtils.NOTIFICATION_WRITE_REVIEW).contentIntent.send();
        Intent review = takeStartedIntent();
        assertEquals(ZalrezaMenuActivity.ACTION_WRITE_REVIEW, review.getAction());
        assertEquals("Attraction", review.getStringExtra("place_type"));
        assertEquals("Central Park", review.getStringExtra("place_name"));

        // A topic push that names the place but not its type, which the place's page needs, opens the menu.
        deliverPush(new Intent().putExtra("message", "See what's new at Central Park").putExtra("type", "topic_page")
                .putExtra("place_id", "3000000000005"));
        shadowOf(notifications()).getNotification(NotificationUtils.NOTIFICATION_TOPIC).contentIntent.send();
        assertEquals(ZalrezaMenuActivity.class.getName(), takeStartedIntent().getComponent().getClassName());
    }

    @Test
    public void installReferrerCampaignIsReported() throws Exception {
        launchToMenu(null);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(host.app.getPackageName());
        host.app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=google&utm_medium=cpc"));
        host.app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=news&utm_campaign=spring_sale"));
        Host.idle();
        host.waitUntil("the campaign event", () -> mixpanelEvents().contains("\"source\":\"spring_sale\""));
        assertEquals(1, count(mixpanelEvents(), "Mobile campaign referral"));
    }

    /** The analytics events that Mixpanel keeps on the device until it sends them. */
    private String mixpanelEvents() {
        File db = host.app.getDatabasePath("mixpanel");
        if (!db.exists()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = sql.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append('\n');
            }
        } finally {
            sql.close();
        }
        return out.toString();
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void locationIsReportedAtMostOnceADay() throws Exception {
        JSONObject tokens = account("Amelia", "Earhart", "amelia@example.com", "electra37");
        useTokens(tokens);
        AQuery aq = new AQuery(host.app);
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("mobile_prefs[push_location]", "true");
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().updatePushNotificationPrefs(aq, prefs, cb)).status.getCode());

        Activity menu = launchToMenu(tokens);
        // The user walks over to Union Square: the new place is reported, and the menu notes the
        // server's reply.
        moveTo(40.7359, -73.9911);
        Field reported = ZalrezaMenuActivity.class.getDeclaredField("mLastOpenReport");
        reported.setAccessible(true);
        host.waitUntil("the server's reply", () -> {
            try {
                return reported.getLong(menu) != 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        JsonObject first = ServerState.user(sApi, "amelia@example.com").getAsJsonObject("last_location");
        assertEquals(40.7359, first.get("lat").getAsDouble(), 0.001);

        // Later that day the user is in Brooklyn: nothing more is reported.
        moveTo(40.6782, -73.9442);
        assertEquals(first, ServerState.user(sApi, "amelia@example.com").getAsJsonObject("last_location"));
    }

    /** Time passes and the device is somewhere else; the app hears of it. */
    private void moveTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.locateAt(lat, lng);
        host.waitUntil("the device at " + lat + "," + lng, () -> app().mCurrentLocation != null
                && Math.abs(app().mCurrentLocation.getLatitude() - lat) < 0.001);
    }

    @Test
    public void adminToolsForAnAdmin() throws Exception {
        Activity menu = launchToMenu(account("Ann", "Admin", "admin@example.com", "terminator1"));
        openDrawer(menu);
        host.waitUntil("the admin item", () -> view(menu, "drawer_terminator_button_layout").isShown());
        tapInDrawer("drawer_terminator_button_layout");
        Jobs.tapText(host, app().getString(R.string.terminator_info));
        assertEquals(ZalrezaAPI.getDeviceId(), host.textOf(host.top(), "terminator_info_device_id"));
        host.top().finish();
        host.follow();
        Jobs.tapText(host, app().getString(R.string.terminator_force_generic_upsell));
        pick("write_review");
        assertEquals("write_review", app().getStringPreference("terminator_mode_force_upsell"));
        assertFalse(((android.widget.Checkable) view(host.top(), "terminator_upsell_none")).isChecked());
        assertNotNull(fragment(host.top(), TerminatorGenericUpsellFragment.class));
        host.top().finish();
        host.follow();
        // The rate-it variant picked is kept.
        Jobs.tapText(host, app().getString(R.string.terminator_rateit_upsell));
        pick("modal");
        assertEquals(1, app().getIntPreference("terminator_rateit_upsell_variant", -1));
    }
}
