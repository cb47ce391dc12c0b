package com.zalreza.gogodroid.start;

import com.zalreza.gogodroid.start.Jobs.Reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.reviews.TopicReviewsFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.writereview.Success2Fragment;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reviews, postcards and rating, run as a signed-in user reaches them, against the server
 * stand-in: the place's reviews (TopicReviewsFragment, opened as the place page and For You's
 * "why go" open it), a helpful vote, a flag, the write screen (WriteReviewFragment) that writes,
 * edits and deletes the user's own review, and the postcards it sends through PostcardService's
 * upload queue. The test plays the device: it grants permissions, answers the photo picker and
 * runs the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class ReviewJobsTest extends JobsBase {
    static final String TRATTORIA = "3000000000001";
    static final String DELI = "3000000000002";
    static final String BRUNCH = "3000000000003";
    private static int sUsers = 0;

    /** No writer draft left over from another test. */
    @org.junit.Before
    public void noDraft() {
        for (String key : new String[] {"savedReviewId", "savedReviewLocation", "savedReviewRating", "savedReviewText", "savedReviewTribes"}) {
            app().removeSharedPreference(key);
        }
    }

    @Test
    public void readVoteFlagAndEditOwnReviewOfAPlace() throws Exception {
        JSONObject grace = signUp("Grace");
        review(grace, TRATTORIA, "5", "Fresh pasta and a kind waiter.", "3");
        JSONObject alan = signUp("Alan");
        review(alan, TRATTORIA, "2", "Loud and slow.", "-1 ");
        JSONObject ada = signUp("Ada");
        review(ada, TRATTORIA, "4", "Good gnocchi.", "3");
        signIn(ada);

        // The place page's review summary opens all its reviews.
        host.app.startActivity(TopicActivity.newIntent(host.app, TRATTORIA, "Restaurant")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity place = host.follow();
        host.waitUntil("the review summary", () -> place.findViewById(R.id.topic_review_summary_wrapper).isShown());
        host.tap("topic_review_summary_wrapper");
        Activity list = host.top();
        host.waitUntil("three reviews", () -> rows(list).size() == 3);
        assertTrue(Host.texts(list).contains("Fresh pasta and a kind waiter."));
        assertTrue(Host.texts(list).contains("Loud and slow."));
        assertEquals(host.app.getString(R.string.edit_your_review), host.textOf(list, "write_review"));

        // Helpful on Grace's review: the count shows and the server keeps Ada's vote.
        row(list, "Fresh pasta and a kind waiter.").findViewById(R.id.review_row_helpful_button).performClick();
        host.waitUntil("the vote kept", () -> reviewBy(TRATTORIA, "Fresh pasta and a kind waiter.").optInt("helpful_votes") == 1);
        assertTrue(reviewBy(TRATTORIA, "Fresh pasta and a kind waiter.").optBoolean("marked_by_user"));
        assertEquals("1", ((TextView) row(list, "Fresh pasta and a kind waiter.").findViewById(R.id.review_row_helpful_count)).getText().toString());

        // Flag Alan's review from its menu, after the confirmation.
        menu(row(list, "Loud and slow."), host.app.getString(R.string.report_this_post));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil("the flag", () -> host.app.getString(R.string.review_flagged).equals(ShadowToast.getTextOfLatestToast()));

        // Edit her own review from its menu: the write screen opens on it.
        menu(row(list, "Good gnocchi."), host.app.getString(R.string.edit_review));
        Activity write = host.top();
        assertTrue(Host.describe(write), Host.texts(write).contains("Good gnocchi."));
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("Good gnocchi, better tiramisu.");
        rate(write, 5);
        host.tap("write_review_publish");
        host.waitUntil("the edit kept", () -> myReview(TRATTORIA).optInt("rating") == 5);
        host.waitUntil("the list updated", () -> Host.texts(list).contains("Good gnocchi, better tiramisu."));
        // Past the success screen and the list, back to the place page, which took the new rating without a crash.
        host.top().finish();
        list.finish();
        assertSame(place, host.follow());
    }

    @Test
    public void writeAReviewWithRatingAndTribesThenDeleteIt() throws Exception {
        JSONObject grace = signUp("Grace");
        review(grace, DELI, "3", "Pastrami as it should be.", "-1 ");
        signIn(signUp("Ada"));
        Activity list = openReviews(DELI, "Lower East Side Deli");
        host.waitUntil("the deli's review", () -> rows(list).size() == 1);

        host.tap("write_review");
        Activity write = host.top();
        host.waitUntil("the writer's tribes", () -> button(write, "Foodie") != null);
        EditText text = (EditText) write.findViewById(R.id.write_review_edit_text);
        // Text without a rating is refused.
        text.setText("Rye bread, huge sandwiches.");
        host.tap("write_review_publish");
        assertEquals(host.app.getString(R.string.rating_missing), ShadowToast.getTextOfLatestToast());
        assertNull(myReview(DELI).optString("id", null));

        rate(write, 4);
        button(write, "Foodie").performClick();
        button(write, "Budget").performClick();
        host.tap("write_review_publish");
        host.waitUntil("the success screen", () -> host.top() != write && write.isFinishing());
        JSONObject mine = myReview(DELI);
        assertEquals(4, mine.optInt("rating"));
        assertEquals("Rye bread, huge sandwiches.", mine.optString("description"));
        assertEquals(2, mine.optJSONArray("tribes").length());

        host.top().finish();
        host.follow();
        host.waitUntil("the edit button", () -> host.app.getString(R.string.edit_your_review).equals(host.textOf(list, "write_review")));
        host.tap("write_review");
        Activity edit = host.top();
        assertTrue(Host.describe(edit), Host.texts(edit).contains("Rye bread, huge sandwiches."));
        host.tap("write_review_delete_button");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil("the review deleted", () -> edit.isFinishing());
        assertNull(myReview(DELI).optString("id", null));
        host.follow();
        assertEquals(1, reviewsOf(DELI).length());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the postcard is drawn as the device draws it
    public void postcardsOfAReviewGoThroughTheUploadQueueAndAFailedOneIsResent() throws Exception {
        Activity menu = launchToMenu(signUp("Ada"));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Create tab, Postcard: a teal portrait and an orange landscape photo picked in the gallery, then the place.
        ((com.ashokvarma.bottomnavigation.BottomNavigationBar) menu.findViewById(R.id.bottom_navigation_bar))
                .selectTab(com.zalreza.gogodroid.ZalrezaMenuActivity.CREATE_TAB);
        host.follow();
        host.tap("pill_postcard");
        Activity gallery = host.top();
        pick(gallery, Jobs.photo(host, "teal.jpg", 300, 400, 0xff008080));
        pick(gallery, Jobs.photo(host, "orange.jpg", 400, 300, 0xffff8000));
        host.tap("next_button");
        Jobs.tapText(host, "Chelsea Brunch House");
        Activity write = host.top();
        RecyclerView photos = (RecyclerView) write.findViewById(R.id.review_photos_recyclerview);
        host.waitUntil("two photos on the review", () -> photos.getAdapter().getItemCount() >= 2);
        // A filter for the first photo on the customize screen.
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photo_cell_customize).performClick();
        Activity customize = host.follow();
        Jobs.chooseFilter(host, customize, "Autumn");
        shadowOf(customize).clickMenuItem(7011);
        host.follow();
        rate(write, 5);
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("Best pickles in town.");
        // The device goes offline while the photos wait in the queue.
        setOnline(false);
        host.tap("write_review_publish");
        host.waitUntil("the review published", () -> write.isFinishing());
        assertEquals(5, myReview(BRUNCH).optInt("rating"));
        android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The send fails offline: the sending notification gives way to the failed one.
        Jobs.waitRunningServices(host, "the failed upload", () -> shadowOf(nm).getNotification(3777) != null);
        host.waitUntil("the failed upload notification", () -> shadowOf(nm).getNotification(3777) == null
                && shadowOf(nm).getNotification(3776) != null);
        assertEquals(0, postcardsCount());

        // Back online, the user resends from the notification: both postcards reach the server.
        setOnline(true);
        android.app.Notification failed = shadowOf(nm).getNotification(3776);
        android.content.Intent resend = shadowOf(failed.actions[1].actionIntent).getSavedIntent();
        host.app.startService(resend);
        Jobs.waitRunningServices(host, "both postcards uploaded", () -> postcardsCount() == 2);
        java.util.List<java.awt.image.BufferedImage> cards = Jobs.postcardPhotos(host, BRUNCH, "Restaurant");
        assertEquals(2, cards.size());
        for (java.awt.image.BufferedImage card : cards) {
            Jobs.assertPhotoInFrame(card, card.getWidth() < card.getHeight() ? 0x008080 : 0xff8000);
        }
        Jobs.waitRunningServices(host, "the sent notification", () -> shadowOf(nm).getNotification(3775) != null);
        assertNull(shadowOf(nm).getNotification(3776));
    }

    @Test
    public void viewAPostcardFullScreenLikeAndShareIt() throws Exception {
        useTokens(signUp("Grace"));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        AQuery aq = GogoDroidApplication.getApp().getAQuery();
        Reply upload = call(cb -> ZalrezaAPI.getInstance().uploadPostcard(aq, TRATTORIA, "Restaurant", jpeg.toByteArray(),
                "Postcard", null, false, true, false, cb));
        String postcardId = ZalrezaAPI.getResult(upload.json).getJSONObject("postcard").getString("id");
        signIn(signUp("Ada"));

        // A feed row opens its postcard full screen.
        JSONObject item = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, postcardId, cb)).json)
                .getJSONArray("combined").getJSONObject(0);
        host.app.startActivity(com.zalreza.gogodroid.postcardgallery.GalleryFragment.getSinglePhotoIntent(host.app, TRATTORIA,
                item, item.getJSONObject("media"), "Grace T.", 0, 3).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity gallery = host.follow();
        host.waitUntil("the photo's page", () -> gallery.findViewById(R.id.gallery_liked) != null);
        View liked = gallery.findViewById(R.id.gallery_liked);
        assertEquals("Grace T.", host.textOf(gallery, "gallery_attribution_user"));

        liked.performClick();
        assertEquals("1", host.textOf(gallery, "gallery_likes"));
        host.waitUntil("the like kept", () -> likers(postcardId) == 1);

        gallery.findViewById(R.id.gallery_share).performClick();
        android.content.Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains(item.getString("url")));

        // A second tap takes the like back.
        liked.performClick();
        host.waitUntil("the like taken back", () -> likers(postcardId) == 0);
    }

    @Test
    public void aDraftLeftInTheWriterComesBackOnTheNextStartForItsPlaceOnly() throws Exception {
        JSONObject ada = signUp("Ada");
        launchToMenu(ada);
        Activity write = openWriter(TRATTORIA, "Mulberry Street Trattoria");
        rate(write, 4);
        button(write, "Foodie").performClick();
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("The ragù, the bread, the");
        // Back asks first; the user keeps writing, then leaves the app and the system ends it.
        write.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(write.isFinishing());
        host.close();
        host = new Host(getClass().getSimpleName(), false);

        // The next start opens the writer on the draft: text, rating and tribe.
        host.locateAt(40.758, -73.9855);
        Activity again = host.launch();
        host.waitUntil("the draft", () -> button(again, "Foodie") != null
                && "The ragù, the bread, the".equals(((EditText) again.findViewById(R.id.write_review_edit_text)).getText().toString()));
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.write_review_rating)).getRating(), 0f);
        assertTrue(button(again, "Foodie").isSelected());

        // Another place's writer doesn't show it.
        Activity deli = openWriter(DELI, "Lower East Side Deli");
        assertEquals("", ((EditText) deli.findViewById(R.id.write_review_edit_text)).getText().toString());
        assertEquals(0f, ((RatingBar) deli.findViewById(R.id.write_review_rating)).getRating(), 0f);
        assertFalse(button(deli, "Foodie").isSelected());
        assertTrue(com.zalreza.gogodroid.writereview.WriteReviewFragment.getSavedLocationInfo().contains(TRATTORIA));
        assertNull(myReview(TRATTORIA).optString("id", null));

        // Nor does it take the draft away: the first place's writer, opened again, still has its text.
        Activity back = openWriter(TRATTORIA, "Mulberry Street Trattoria");
        host.waitUntil("the draft's tribe", () -> button(back, "Foodie").isSelected());
        assertEquals("The ragù, the bread, the", ((EditText) back.findViewById(R.id.write_review_edit_text)).getText().toString());
    }

    /** The app asks its server to share; the server posts on Facebook with the user's token. */
    @Test
    @Config(shadows = com.zalreza.gogodroid.server.ShadowGraphRequest.class)
    public void aReviewWithPhotosIsSharedOnFacebookByTheServer() throws Exception {
        com.zalreza.gogodroid.server.FacebookGraphStandIn graph = com.zalreza.gogodroid.server.FacebookGraphStandIn.start();
        try {
            graph.addAccount("fb-token-31", "fb-31", "Ada Tester");
            shareOnFacebook();
        } finally {
            graph.stop();
        }
    }

    private void shareOnFacebook() throws Exception {
        JSONObject ada = signUp("Ada");
        useTokens(ada);
        AQuery aq = GogoDroidApplication.getApp().getAQuery();
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().loginWithFacebook(aq, "fb-31", "fb-token-31", cb)).status.getCode());
        com.facebook.AccessToken.setCurrentAccessToken(facebookToken("public_profile"));
        launchToMenu(ada);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity write = openWriter(TRATTORIA, "Mulberry Street Trattoria");
        write.findViewById(R.id.lower_add_photo_wrapper).findViewById(R.id.write_review_add_photo).performClick();
        Activity gallery = host.follow();
        pick(gallery, Jobs.photo(host, "pasta.jpg", 400, 300, 0xff3366cc));
        pick(gallery, Jobs.photo(host, "terrace.jpg", 400, 300, 0xff3366cc));
        host.tap("next_button");
        host.waitUntil("the photos on the review", () -> gallery.isFinishing()
                && ((RecyclerView) write.findViewById(R.id.review_photos_recyclerview)).getAdapter().getItemCount() >= 2);
        android.widget.CheckBox facebook = (android.widget.CheckBox) write.findViewById(R.id.write_review_share_on_facebook);
        assertTrue(facebook.isShown());
        assertFalse(facebook.isChecked());
        // Without publish rights, Facebook's screen asks for them; a cancel leaves the box unchecked.
        facebook.performClick();
        android.content.Intent ask = facebookScreen();
        shadowOf(write).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertFalse(facebook.isChecked());
        facebook.performClick();
        ask = facebookScreen();
        android.os.Parcelable request = ask.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        java.lang.reflect.Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), com.facebook.AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(write).receiveResult(ask, Activity.RESULT_OK, new android.content.Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) tokenResult.invoke(null, request, facebookToken("public_profile", "publish_actions"))));
        host.waitUntil("the publish rights", () -> facebook.isChecked() && com.zalreza.gogodroid.managers.FacebookManager.hasPublishPermission());
        rate(write, 5);
        ((EditText) write.findViewById(R.id.write_review_edit_text)).setText("Cacio e pepe on the terrace.");
        host.tap("write_review_publish");
        Jobs.waitRunningServices(host, "the review and both postcards on Facebook", () -> sApi.facebookPosts().size() == 3);
        JSONObject review = myReview(TRATTORIA);
        JSONObject post = new JSONObject(sApi.facebookPosts().get(0).toString());
        assertEquals("fb-token-31", post.getString("access_token"));
        assertEquals("Cacio e pepe on the terrace.", post.getString("message"));
        assertTrue(post.getString("link").endsWith(review.getString("id")));
        assertTrue(sApi.facebookPosts().get(2).get("link").getAsString().contains("postcards/"));
    }

    static com.facebook.AccessToken facebookToken(String... permissions) {
        return new com.facebook.AccessToken("fb-token-31", com.facebook.FacebookSdk.getApplicationId(), "fb-31",
                java.util.Arrays.asList(permissions), null, null, null, null);
    }

    /** The Facebook SDK's own screen that the app started. */
    android.content.Intent facebookScreen() {
        Host.idle();
        android.content.Intent screen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(com.facebook.FacebookActivity.class.getName(), screen.getComponent().getClassName());
        return screen;
    }

    /** Opens a place's writer as a search result or a write-review notification does; waits for its tribes. */
    Activity openWriter(String placeId, String name) {
        host.app.startActivity(WriteReviewFragment.newIntent(host.app, placeId, "Restaurant", name)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity write = host.follow();
        host.waitUntil("the writer's tribes", () -> button(write, "Foodie") != null);
        return write;
    }

    int likers(String postcardId) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getLikers(GogoDroidApplication.getApp().getAQuery(), postcardId, "Postcard", cb));
        return reply.json.optJSONArray("result").length();
    }

    // _____________________________________________________________________________________
    // helpers

    /** Opens the place's reviews as the place page does. */
    Activity openReviews(String placeId, String name) throws Exception {
        JSONObject place = new JSONObject().put("id", placeId).put("type", "Restaurant").put("name", name);
        host.app.startActivity(TopicReviewsFragment.newIntent(host.app, place.toString(), name)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.follow();
    }

    /** The user picks a photo from another album ("Other"): the system picker answers with it. */
    void pick(Activity gallery, java.io.File file) {
        android.widget.Spinner albums = (android.widget.Spinner) gallery.getWindow().getDecorView().findViewById(R.id.toolbar_spinner);
        albums.setSelection(albums.getCount() - 1);
        Host.idle();
        android.content.Intent picker = shadowOf(host.app).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        Host.idle();
    }

    void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                online ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                online ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
    }

    int postcardsCount() {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getCurrentUserDetails(GogoDroidApplication.getApp().getAQuery(), cb));
        return ZalrezaAPI.getResult(reply.json).optInt("postcards_count");
    }

    /** The user taps the star of this rating on the write screen's bar. */
    static void rate(Activity write, int stars) {
        RatingBar bar = (RatingBar) write.findViewById(R.id.write_review_rating);
        float x = bar.getPaddingLeft() + (stars - 0.5f) / bar.getNumStars() * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.idle();
    }

    static Button button(Activity activity, String text) {
        ViewGroup tribes = (ViewGroup) activity.findViewById(R.id.write_review_tribes_wrapper);
        for (int i = 0; tribes != null && i < tribes.getChildCount(); i++) {
            Button b = (Button) tribes.getChildAt(i).findViewById(R.id.tribe_btn);
            if (text.equals(b.getText().toString())) {
                return b;
            }
        }
        return null;
    }

    JSONArray reviewsOf(String placeId) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getPlaceReviewsAsync(GogoDroidApplication.getApp().getAQuery(),
                placeId, "Restaurant", 1, 20, null, cb));
        return ZalrezaAPI.getResult(reply.json).optJSONArray("reviews");
    }

    static java.util.List<View> rows(Activity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycleView);
        java.util.List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(R.id.review_row_helpful_button) != null) {
                out.add(rv.getChildAt(i));
            }
        }
        return out;
    }

    static View row(Activity activity, String text) {
        for (View row : rows(activity)) {
            if (((TextView) row.findViewById(R.id.review_text)).getText().toString().trim().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no review row " + text);
    }

    /** Opens the row's overflow menu and picks the item. */
    void menu(View row, String item) {
        row.findViewById(R.id.review_row_overflow_menu).performClick();
        Host.idle();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? (ListView) popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                host.follow();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    JSONObject signUp(String name) throws Exception {
        int n = ++sUsers;
        String email = name.toLowerCase() + n + "@example.com";
        AQuery aq = GogoDroidApplication.getApp().getAQuery();
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        assertEquals(200, call(cb -> api.signupWithEmail(aq, name, "Tester", email, "secret" + n, cb)).status.getCode());
        Reply login = call(cb -> api.loginWithEmail(aq, email, "secret" + n, cb));
        assertEquals(200, login.status.getCode());
        return login.json;
    }

    /** The user signs in on this device: tokens kept, their details loaded as the hub loads them. */
    void signIn(JSONObject tokens) throws Exception {
        useTokens(tokens);
        Reply details = new Reply();
        GogoDroidApplication.getApp().downloadUserInfo(details);
        host.waitUntil("the user's details", () -> details.done);
    }

    void review(JSONObject tokens, String placeId, String rating, String text, String tribes) throws Exception {
        useTokens(tokens);
        AQuery aq = GogoDroidApplication.getApp().getAQuery();
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().createMoment(aq, placeId, "Restaurant", rating, text,
                false, tribes, 0, cb)).status.getCode());
    }

    JSONObject myReview(String placeId) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getMyPlaceReview(GogoDroidApplication.getApp().getAQuery(),
                placeId, "Restaurant", cb));
        JSONObject result = reply.json.optJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    JSONObject reviewBy(String placeId, String text) {
        JSONArray reviews = reviewsOf(placeId);
        for (int i = 0; i < reviews.length(); i++) {
            if (text.equals(reviews.optJSONObject(i).optString("description"))) {
                return reviews.optJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
