package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerJobIntentService;
import com.talsanix.client.PlacerReceiver;
import com.talsanix.server.PlacerApiServer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.foryou.ForYouFragment;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.managers.ForYouRateItManager;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The share and rate-it jobs from the app's start, against the server stand-ins: a photo
 * shared from another app into a postcard, through the hub and the place search; and the places
 * that the location SDK saw the user visit, rated from the Create tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class RateAndShareJobsTest extends SocialTripsBase {
    static final String TRATTORIA_NAME = "Mulberry Street Trattoria";
    static final String MET_NAME = "Metropolitan Museum of Art";
    /** Beside the Met. */
    static final String PARK_NAME = "Central Park";

    PlacerApiServer mPlacer;
    private int mDelivered;
    private long mVisitTime;

    /**
     * The location SDK's server, which tells the app's server of the visits. The SDK's and
     * rate-it's state are process-wide: each test starts from a fresh process, as the SDK's tests do.
     */
    @Before
    public void placerServer() throws Exception {
        ReflectionHelpers.callStaticMethod(Class.forName("com.talsanix.client.SdkHarness"), "resetSdk");
        mPlacer = new PlacerApiServer();
        sApi.visitsFrom(mPlacer::visitsOf);
        ForYouModule.sRateItModuleCards = null;
        ForYouRateItManager.getInstance().resetRateItData();
        mDelivered = 0;
        mVisitTime = 0;
    }

    @After
    public void stopPlacer() {
        mPlacer.stop();
    }

    @Test
    public void rateAVisitedPlaceFromTheCreateTab() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        String id = ada.getString("id");
        startWithTheLocationSdk(ada);
        // She goes to the trattoria and to the Met by the park; the SDK reports where it saw her.
        visit(40.7196, -73.9973);
        visit(40.7794, -73.9632);
        Activity menu = restart(ada, () -> mPlacer.visitsOf(id).size() == 2);

        openCreateTab(menu);
        host.waitUntil("the three places as rate-it cards", () -> card(TRATTORIA_NAME) != null
                && card(MET_NAME) != null && card(PARK_NAME) != null);

        // Four stars on the trattoria: the review reaches the server and the write screen opens on it.
        rate((RatingBar) card(TRATTORIA_NAME).findViewById(R.id.modal_rateit_rating), 4);
        host.waitUntil("the rating kept", () -> myReview(TRATTORIA).optInt("rating") == 4);
        Activity write = host.top();
        host.waitUntil("the review loaded", () -> write.findViewById(R.id.write_review_delete_button).isShown());
        assertEquals(4f, ((RatingBar) write.findViewById(R.id.write_review_rating)).getRating(), 0f);
        // The rate-it screen opens on the text, with Publish in its action bar.
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("Cacio e pepe as in Rome.");
        shadowOf(write).clickMenuItem(7006);
        host.waitUntil("the review published", () -> write.isFinishing()
                && "Cacio e pepe as in Rome.".equals(myReview(TRATTORIA).optString("description")));
        // She leaves the success screen for the hub.
        host.waitUntil("back on the hub", () -> {
            if (host.top() != menu && host.top() != null) {
                host.top().finish();
            }
            return host.top() == menu;
        });
        host.waitUntil("the trattoria's card gone", () -> card(TRATTORIA_NAME) == null);
        assertTrue(card(MET_NAME) != null && card(PARK_NAME) != null);
    }

    @Test
    public void forYouAsksToRateAPlaceSurelyVisitedOnly() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        String id = ada.getString("id");
        startWithTheLocationSdk(ada);
        // Earlier she put off For You's home town and tribe questions, its cards and the postcard prompt.
        com.zalreza.utilities.ModalHelper.setModalShown("create_postcard_upsell_modal");
        app().setBooleanPreference(ForYouFragment.PREF_FORYOU_HOMETOWN_UPSELL, true);
        app().setBooleanPreference(ForYouFragment.PREF_FORYOU_TRIBE_UPSELL, true);
        for (String upsell : new String[] {"1", "2", "3"}) {
            call(cb -> ZalrezaAPI.getInstance().dismissUpsell(aq(), upsell, cb));
        }
        // The SDK sees her a street from the trattoria, between the park and the museum, then
        // at the Met's door.
        visit(40.7210, -73.9990);
        visit(40.7821, -73.9697);
        visit(40.7794, -73.9632);
        restart(ada, () -> mPlacer.visitsOf(id).size() == 3);
        host.tap("foryou_local_mode_button");
        // For You asks how the Met was, where she surely went.
        host.waitUntil("the rate-it widget", () -> count("rateit_upsell_rating") == 1);
        assertTrue(Jobs.showsIn("rateit_upsell_name", MET_NAME));
        // Four stars from For You: the rating reaches the server, and the review's screen opens.
        // (The device plays the widget's sound.)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        rate((RatingBar) Jobs.view("rateit_upsell_rating"), 4);
        host.waitUntil("the rating kept", () -> myReview(MET).optInt("rating") == 4);
        host.waitUntil("the write screen", () -> host.top().findViewById(R.id.write_review_rating) != null);
        Activity write = host.top();
        // The screen has loaded her review (it offers its deletion) before she types.
        host.waitUntil("the review loaded", () -> write.findViewById(R.id.write_review_delete_button).isShown()
                && ((RatingBar) write.findViewById(R.id.write_review_rating)).getRating() == 4f);
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("Arms and armour, then the roof.");
        shadowOf(write).clickMenuItem(7006);
        host.waitUntil("the review published", () -> write.isFinishing()
                && "Arms and armour, then the roof.".equals(myReview(MET).optString("description")));
        // She closes the success screen: the app asks her to rate it, and she goes to the store.
        host.waitUntil("the success screen", () -> count("success_close_button") == 1);
        Jobs.touch(Jobs.view("success_close_button"));
        Jobs.waitForText(host, app().getString(R.string.nudge_prompt));
        Jobs.touch(Jobs.textView(app().getString(R.string.rate_us_title)));
        Intent store = Jobs.nextStarted(host, "the store");
        assertEquals("market://details?id=com.zalreza.gogodroid.cityguide.newyorkcity", store.getDataString());
        assertTrue(app().getBooleanPreference("nudge_rated"));

        // Later the places left to rate are those she may have been at: For You asks of none.
        restart(ada, () -> true);
        // (What the visitor's For You loaded is set aside: the local one loads its own.)
        ForYouRateItManager.getInstance().resetRateItData();
        host.tap("foryou_local_mode_button");
        host.waitUntil("rate-it answered", () -> rateItLoaded() && ForYouModule.sRateItModuleCards != null
                && ForYouModule.sRateItModuleCards.getItemCount() >= 3);
        Host.idle();
        assertEquals(null, ForYouModule.getFirstUpsellCard());
        assertEquals(0, count("rateit_upsell_rating"));
    }

    @Test
    public void noVisitsNoRateItCards() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        startWithTheLocationSdk(ada);
        // The SDK has seen her nowhere yet: For You's rate-it has no place, and the Create tab no card.
        Activity menu = host.top();
        openCreateTab(menu);
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.create_rateit_recycler);
        host.waitUntil("the rate-it list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * A user who turned location suggestions on earlier starts the app: it activates the location
     * SDK, which tells its server (the stand-in) who she is.
     */
    void startWithTheLocationSdk(JSONObject user) throws Exception {
        useTokens(user);
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("mobile_prefs[placer_timeline_data]", "true");
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().updatePushNotificationPrefs(aq(), prefs, cb)).status.getCode());
        ZalrezaAPI.getInstance().removeTokens();
        launchToMenu(user);
        PersistentData.setApiServerBaseUrl(host.app, mPlacer.url());
        host.waitUntil("the SDK told of the user", () -> mPlacer.monitors("info_update").toString()
                .contains("\"gb_user_id\":\"" + user.optString("id") + "\""));
    }

    /**
     * Half an hour later the device is at that point: the system hands the fix to the SDK's
     * receiver, which stores it.
     */
    void visit(double lat, double lng) {
        mVisitTime += 30 * 60 * 1000L;
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis() + mVisitTime);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + mVisitTime * 1000000L);
        shadowOf(lm).simulateLocation(location);
        Host.idle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (; mDelivered < sent.size(); mDelivered++, sent = shadowOf(host.app).getBroadcastIntents()) {
            Intent intent = sent.get(mDelivered);
            if (intent.getComponent() != null && PlacerReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                // The receiver's work goes to a JobIntentService, whose queue Robolectric doesn't keep.
                ServiceController<PlacerJobIntentService> service = Robolectric.buildService(PlacerJobIntentService.class).create();
                ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                service.destroy();
            }
        }
        Host.idle();
    }

    /** The app is closed and started again later, when the SDK's scheduled report has gone out. */
    Activity restart(JSONObject user, BooleanSupplier reported) throws Exception {
        host.close();
        host = new Host(getClass().getSimpleName(), false);
        // A new process: the rate-it state starts empty.
        ForYouModule.sRateItModuleCards = null;
        ForYouRateItManager.getInstance().resetRateItData();
        host.waitUntil("the SDK's report", reported);
        return launchToMenu(user);
    }

    void openCreateTab(Activity menu) {
        host.waitUntil("rate-it answered", () -> rateItLoaded());
        ((BottomNavigationBar) menu.findViewById(R.id.bottom_navigation_bar)).selectTab(ZalrezaMenuActivity.CREATE_TAB);
        host.follow();
    }

    /** The Create tab's rate-it card of that place, or null. */
    View card(String name) {
        View row = viewWithText("modal_rateit_name", name);
        if (row == null) {
            return null;
        }
        while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The user taps that star of the bar. */
    static void rate(RatingBar bar, int stars) {
        float x = bar.getPaddingLeft() + (stars - 0.5f) / bar.getNumStars() * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.idle();
    }

    JSONObject myReview(String placeId) {
        JSONObject result = call(cb -> ZalrezaAPI.getInstance().getMyPlaceReview(aq(), placeId, "Restaurant", cb)).json.optJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    /** For You has its rate-it answer (cards, or a hidden module). */
    static boolean rateItLoaded() {
        return ReflectionHelpers.<Boolean>getField(ForYouRateItManager.getInstance(), "dataLoaded");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the postcard is drawn as the device draws it
    public void shareAPhotoFromAnotherAppIntoAPostcard() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        launchToMenu(ada);
        // Another app shares text only: the hub takes no photo from it and stays.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello"));
        assertEquals(ZalrezaMenuActivity.class, host.top().getClass());

        // A photo from the gallery app: the user picks a nearby place, the postcard screen opens on both.
        java.io.File file = Jobs.photo(host, "lobby.jpg", 400, 300, 0xff3366cc);
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file)));
        // The search offers the places near the device.
        tapText("Midtown Grand Hotel");
        Activity postcard = host.top();
        assertTrue(Host.describe(postcard), postcard.findViewById(com.zalreza.gogodroid.R.id.customize_place_text) != null);
        assertEquals("Midtown Grand Hotel", host.textOf(postcard, "customize_place_text"));
        host.waitUntil("the photo", () -> ((android.widget.ImageView) postcard.findViewById(
                com.zalreza.gogodroid.R.id.customize_image_preview)).getDrawable() != null);
        // A filter, Done, then Publish on the writer: the upload queue sends the postcard, the photo inside its frame.
        Jobs.chooseFilter(host, postcard, "Ultra");
        shadowOf(postcard).clickMenuItem(7011);
        host.follow();
        host.tap("write_review_publish");
        tapText("No, not now");
        Jobs.waitRunningServices(host, "the postcard uploaded", () -> Jobs.postcardPhotos(host, "3000000000008", "Hotel").size() == 1);
        Jobs.assertPhotoInFrame(Jobs.postcardPhotos(host, "3000000000008", "Hotel").get(0), 0x3366cc);
    }

    /** Another app hands the intent to the hub, as the system does with a share. */
    void share(Intent intent) {
        host.app.startActivity(intent.setComponent(new android.content.ComponentName(app(), ZalrezaMenuActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.follow();
    }
}
