package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.google.gson.JsonObject;
import com.talsanix.client.Placer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.MainActivity;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.branch.WelcomeBranchActivity;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.gogodroid.server.BranchStandIn;
import com.zalreza.gogodroid.server.FacebookGraphStandIn;
import com.zalreza.gogodroid.server.ServerState;
import com.zalreza.gogodroid.server.ShadowGraphRequest;
import com.zalreza.gogodroid.settings.AccountPrivacyFragment;
import com.zalreza.gogodroid.signin.ForgotPasswordActivity;
import com.zalreza.gogodroid.signin.SignInWithActivity;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.welcome.Welcome2Activity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.app.ProcessPhoenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Links into the app, sign-in, tribes and the settings screens, each from the start as
 * the user reaches it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobsBase {

    private Activity openLink(String uri) {
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.follow();
    }

    private void waitForText(Activity activity, String text) {
        host.waitUntil("\"" + text + "\" on screen", () -> Host.texts(activity).contains(text));
    }

    private Activity openSettings() {
        tapInDrawer("drawer_settings_button_layout");
        return host.top();
    }

    @Test
    public void linksOpenWhatTheyName() throws Exception {
        account("Grace", "Hopper", "grace.h@example.com", "compiler");
        String graceId = ServerState.user(sApi, "grace.h@example.com").get("id").getAsString();
        // A link without the user's id is a normal launch.
        Activity first = openLink("zalreza://showUserProfile");
        assertEquals(Welcome2Activity.class, first.getClass());

        Activity profile = openLink("zalreza://showUserProfile?UserId=" + graceId);
        host.waitUntil("the user's profile", () -> Host.texts(profile).contains("Grace Hopper")
                || Host.texts(profile).contains("Grace H."));

        Activity menu = openLink("https://www.zalreza.com/topics_Region_2000000061201");
        assertEquals(ZalrezaMenuActivity.class, menu.getClass());
        waitForText(menu, "Boston");
    }

    /**
     * An invite link that Branch keeps for a user (made on Branch's web invite page) opens, on a
     * first run, the invite's welcome naming the inviter; signing up from there goes on into the app.
     * A click on a link that Branch doesn't know opens the first run's welcome.
     */
    @Test
    public void openAnInviteFromABranchLink() throws Exception {
        account("Grace", "Hopper", "grace.b@example.com", "compiler");
        ZalrezaAPI.getInstance().removeTokens();
        JsonObject data = new JsonObject();
        data.addProperty("inviting_user_id", ServerState.user(sApi, "grace.b@example.com").get("id").getAsString());
        data.addProperty("inviting_user_name", "Grace H.");
        data.addProperty("inviting_user_first_name", "Grace");
        data.addProperty("inviting_source", "sms");
        JsonObject invite = new JsonObject();
        invite.addProperty("channel", "sms");
        invite.addProperty("feature", "invite");
        invite.add("data", data);
        BranchStandIn branch = Jobs.startBranch();
        try {
            String link = branch.createLink(invite);
            Jobs.followBranchLink(host, link);
            host.waitUntil("the invite's welcome", () -> host.top() instanceof WelcomeBranchActivity);
            Activity welcome = host.top();
            waitForText(welcome, "Grace H. invited you to join");
            assertTrue(Host.texts(welcome).contains("Join Grace and find great places"));

            host.tap("signup_button");
            Activity signIn = host.top();
            assertEquals(SignInWithActivity.class, signIn.getClass());
            type("dialog_sign_up_fn_edit_text", "Ada");
            type("dialog_sign_up_ln_edit_text", "Byron");
            type("dialog_sign_up_email_edit_text", "ada.b@example.com");
            type("dialog_sign_up_password_edit_text", "invited42");
            type("dialog_sign_up_hometown_edit_text", "New York City");
            host.tap("dialog_sign_up_button");
            host.waitUntil("the app gone on from the invite's welcome", () -> welcome.isDestroyed());
            assertTrue(ProfileManager.isLoggedIn());
            assertEquals("Ada Byron", ServerState.user(sApi, "ada.b@example.com").get("full_name").getAsString());

            host.close();
            host = new Host("unknown link", false);
            app().setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, false);
            ZalrezaAPI.getInstance().removeTokens();
            openLink("zalreza://open?link_click_id=404");
            host.waitUntil("the first run's welcome", () -> host.top() instanceof Welcome2Activity);
        } finally {
            Jobs.stopBranch(branch);
        }
    }

    @Test
    public void signUpAndSignInWithEmail() throws Exception {
        Activity first = launchToMenu(null);
        // Signed out, the side menu offers the sign-in and nothing of a signed-in user's.
        openDrawer(first);
        assertFalse(view(first, "drawer_notifications_button_layout").isShown());
        tapInDrawer("drawer_sign_in_with");
        Activity signIn = host.top();
        assertEquals(SignInWithActivity.class, signIn.getClass());

        host.tap("dialog_sign_up_button");
        assertNotNull(((TextView) view(signIn, "dialog_sign_up_fn_edit_text")).getError());
        assertNull(ServerState.user(sApi, "ada@example.com"));

        type("dialog_sign_up_fn_edit_text", "Ada");
        type("dialog_sign_up_ln_edit_text", "Lovelace");
        type("dialog_sign_up_email_edit_text", "ada@example.com");
        type("dialog_sign_up_password_edit_text", "engine1843");
        AutoCompleteTextView town = (AutoCompleteTextView) view(signIn, "dialog_sign_up_hometown_edit_text");
        // Each keystroke looks up what the field holds, and the field narrows the list to what is typed;
        // the user picks Boston, first of the narrowed list.
        type("dialog_sign_up_hometown_edit_text", "Bos");
        host.waitUntil("the list of all cities", () -> town.getAdapter() != null);
        ListAdapter all = town.getAdapter();
        ((android.widget.Filterable) all).getFilter().filter("Bos");
        host.waitUntil("the suggestions", () -> all.getCount() == 1 && String.valueOf(all.getItem(0)).startsWith("Boston"));
        pickSuggestion(town, 0);
        host.tap("dialog_sign_up_button");
        host.waitUntil("the sign-up", () -> signIn.isFinishing() || signIn.isDestroyed());
        returnResult(signIn, first, 4010);
        host.waitUntil("the user in the drawer", () -> "Ada L.".equals(host.textOf(first, "drawer_user_name")));
        assertEquals("Ada Lovelace", ServerState.user(sApi, "ada@example.com").get("full_name").getAsString());
        // The app pushes the home town with the first profile it loads. A second load sent before that push
        // may reply after it and drop the app's copy, so the app's home town is checked at the next sign-in.
        host.waitUntil("the home town on the server", () -> String.valueOf(ServerState.user(sApi, "ada@example.com")
                .get("hometown_name")).contains("Boston"));

        // Signed out, the same user signs in again; a wrong password is refused.
        app().logout();
        host.close();
        host = new Host("sign-in", false);
        Activity menu = launchToMenu(null);
        ShadowToast.reset();
        tapInDrawer("drawer_sign_in_with");
        Activity again = host.top();
        host.tap("dialog_sign_up_has_account_button");
        host.waitUntil("the sign-in form", () -> view(again, "dialog_sign_in_email_edit_text").isShown());
        type("dialog_sign_in_email_edit_text", "ada@example.com");
        type("dialog_sign_in_password_edit_text", "wrong-one");
        host.tap("dialog_sign_in_button");
        host.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertFalse(ProfileManager.isLoggedIn());
        type("dialog_sign_in_password_edit_text", "engine1843");
        host.tap("dialog_sign_in_button");
        host.waitUntil("the sign-in", () -> again.isFinishing() || again.isDestroyed());
        returnResult(again, menu, 4010);
        host.waitUntil("the user in the drawer", () -> "Ada L.".equals(host.textOf(menu, "drawer_user_name")));
        assertEquals(2, ServerState.user(sApi, "ada@example.com").get("logins").getAsInt());
        host.waitUntil("the home town in the app", () -> "Boston, MA, United States".equals(ProfileManager.getHomeTownName()));
    }

    @Test
    public void forgottenPasswordIsResetByMail() throws Exception {
        account("Grace", "Hopper", "grace@example.com", "cobol1959");
        ZalrezaAPI.getInstance().removeTokens();
        launchToMenu(null);
        tapInDrawer("drawer_sign_in_with");
        Activity signIn = host.top();
        host.tap("dialog_sign_up_has_account_button");
        host.waitUntil("the forgot-password link", () -> view(signIn, "dialog_sign_up_forgot_password").isShown());
        host.tap("dialog_sign_up_forgot_password");
        Activity forgot = host.top();
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());

        host.tap("account_password_reset");
        assertEquals(forgot.getString(com.zalreza.gogodroid.R.string.email_not_valid), dialogMessage());
        type("account_password_forgot_email", "nobody@example.com");
        host.tap("account_password_reset");
        host.waitUntil("the unknown address", () -> forgot.getString(com.zalreza.gogodroid.R.string.email_not_found)
                .equals(dialogMessage()));

        type("account_password_forgot_email", "grace@example.com");
        host.tap("account_password_reset");
        host.waitUntil("the reset", () -> forgot.getString(com.zalreza.gogodroid.R.string.please_check_inbox)
                .equals(dialogMessage()));
        assertTrue(ServerState.user(sApi, "grace@example.com").has("reset_password_token"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.follow();
        assertEquals(SignInWithActivity.class, host.top().getClass());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void signInWithGoogleFromTheDrawer() throws Exception {
        Account google = new Account("kay@example.com", "com.google");
        shadowOf(AccountManager.get(host.app)).addAccount(google);
        AccountManager.get(host.app).setAuthToken(google, "oauth2:profile email", "google-token-1");
        Activity menu = launchToMenu(null);

        // The user backs out of Google's screen: nothing is signed in.
        openDrawer(menu);
        view(menu, "drawer_google_button").performClick();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", takeStartedIntent().getAction());
        shadowOf(menu).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertFalse(ProfileManager.isLoggedIn());

        openDrawer(menu);
        view(menu, "drawer_google_button").performClick();
        assertNotNull(takeStartedIntent());
        shadowOf(menu).callOnActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("id", "g-42")
                .putExtra("email", "kay@example.com").putExtra("displayName", "Kay A.")
                .putExtra("givenName", "Kay").putExtra("familyName", "Allen"));
        host.waitUntil("the Google sign-in", () -> "Kay A.".equals(host.textOf(menu, "drawer_user_name")));
        assertEquals("g-42", ServerState.user(sApi, "kay@example.com").get("google_uid").getAsString());
    }

    /**
     * Facebook's login screen answers through the SDK's own result path; the name that the app
     * then asks Facebook's Graph API for comes from the Graph stand-in.
     */
    @Test
    @Config(shadows = ShadowGraphRequest.class)
    public void signInWithFacebookFromTheDrawer() throws Exception {
        FacebookGraphStandIn graph = FacebookGraphStandIn.start();
        try {
            graph.addAccount("fb-token-7", "fb-7", "Frances Allen");
            signInWithFacebook();
        } finally {
            graph.stop();
        }
    }

    private void signInWithFacebook() throws Exception {
        Activity menu = launchToMenu(null);
        ShadowToast.reset();
        openDrawer(menu);
        view(menu, "drawer_facebook_button").performClick();
        Intent login = takeStartedIntent();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-7", FacebookSdk.getApplicationId(), "fb-7",
                Arrays.asList("public_profile", "email"), null, null, null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(menu).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        host.waitUntil("the Facebook sign-in and name", () -> ProfileManager.isLoggedIn()
                && "Frances Allen".equals(FacebookManager.getFbUserName()));
        JsonObject user = ServerState.userWith(sApi, "fb_uid", "fb-7");
        assertNotNull(user);
        assertEquals("fb-token-7", user.get("fb_oauth_token").getAsString());
        // The server named the newcomer from their Facebook account.
        host.waitUntil("the name in the side menu", () -> "Frances Allen".equals(host.textOf(menu, "drawer_user_name")));
        host.follow();
        waitForText(openSettings(), "Frances Allen");
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * The sign-in screen opened to connect with Facebook goes straight to Facebook's login; when the
     * user backs out of it, the sign-in screen stays with its please-wait dialog gone.
     */
    @Test
    public void theSignInScreenOpenedForFacebookGoesToFacebooksLogin() throws Exception {
        Activity menu = launchToMenu(null);
        AccountHelper.logInUpsellForResult((FragmentActivity) menu, AccountHelper.FACEBOOK_CONNECT, 4010);
        // Facebook's screen comes up and ends at once with no answer, as when the user backs out of it.
        host.follow();
        assertEquals(SignInWithActivity.class, host.top().getClass());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ProfileManager.isLoggedIn());
    }

    @Test
    public void chooseTribes() throws Exception {
        JSONObject tokens = account("Ida", "Tarbell", "ida@example.com", "standard1904");
        launchToMenu(tokens);
        openSettings();
        host.tap("account_tribes_button");
        Activity tribes = host.top();
        assertEquals(SelectTribesActivity.class, tribes.getClass());
        GridView grid = (GridView) view(tribes, "tribes_gridview");
        host.waitUntil("the tribes", () -> grid.getChildCount() > 2);
        grid.getChildAt(0).findViewById(host.app.getResources().getIdentifier("tribe_toggle_button", "id",
                host.app.getPackageName())).performClick();
        grid.getChildAt(2).findViewById(host.app.getResources().getIdentifier("tribe_toggle_button", "id",
                host.app.getPackageName())).performClick();
        tribes.onBackPressed();
        host.follow();
        // The server stores the tribes before its reply reaches the app, which then keeps them.
        host.waitUntil("the tribes on the server and in the app",
                () -> ServerState.user(sApi, "ida@example.com").getAsJsonArray("tribe_ids").size() == 2
                        && ProfileManager.getUserTribes().size() == 2);
    }

    @Test
    public void signOutAndDeactivate() throws Exception {
        JSONObject tokens = account("Lise", "Meitner", "lise@example.com", "fission1938");
        launchToMenu(tokens);
        openSettings();
        host.tap("account_signout_button");
        assertEquals(Welcome2Activity.class, host.top().getClass());
        assertFalse(ProfileManager.isLoggedIn());
        AQuery aq = new AQuery(host.app);
        useTokens(tokens);
        host.waitUntil("the revoked token", () -> call(cb -> ZalrezaAPI.getInstance().getCurrentUserDetails(aq, cb))
                .status.getCode() != 200);
        host.close();

        host = new Host("deactivate", false);
        launchToMenu(account("Emmy", "Noether", "emmy@example.com", "rings1921"));
        Activity settings = openSettings();
        view(settings, "account_deactivate").performClick();
        Intent mail = host.leaveAndReturn();
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("deactivate@app.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Welcome2Activity.class, host.top().getClass());
        assertFalse(ProfileManager.isLoggedIn());
    }

    @Test
    public void editProfileAndChangePassword() throws Exception {
        launchToMenu(account("Mary", "Somerville", "mary@example.com", "tides1831"));
        Activity menu = host.top();
        openSettings();
        host.tap("account_account_button");
        Activity update = host.top();
        host.waitUntil("the private data", () -> "mary@example.com".equals(host.textOf(update, "account_update_email")));

        type("account_update_email", "");
        host.tap("actionbar_done");
        assertNotNull(((TextView) view(update, "account_update_email")).getError());

        type("account_update_full_name", "Mary Fairfax");
        type("account_update_display_name", "Mary F.");
        type("account_update_email", "mary.fairfax@example.com");
        host.tap("actionbar_done");
        host.waitUntil("the saved profile", () -> update.isFinishing() || update.isDestroyed());
        JsonObject user = ServerState.user(sApi, "mary.fairfax@example.com");
        assertEquals("Mary Fairfax", user.get("full_name").getAsString());
        host.waitUntil("the new name in the drawer", () -> "Mary F.".equals(host.textOf(menu, "drawer_user_name")));

        // A photo from the gallery is sent at once; the screen stays open.
        host.tap("account_account_button");
        Activity photoScreen = host.top();
        host.waitUntil("the private data", () -> "Mary F.".equals(host.textOf(photoScreen, "account_update_display_name")));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view(photoScreen, "account_update_change_photo").performClick();
        assertEquals(Intent.ACTION_CHOOSER, takeStartedIntent().getAction());
        File photo = new File(host.app.getCacheDir(), "portrait.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photoScreen).callOnActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.waitUntil("the photo on the server", () -> ServerState.user(sApi, "mary.fairfax@example.com").has("picture_large"));
        assertFalse(photoScreen.isFinishing());
        photoScreen.finish();
        host.follow();

        host.tap("account_change_password_button");
        Activity password = host.top();
        type("account_password_new", "mechanism1");
        type("account_password_retype", "mechanism2");
        host.tap("actionbar_done");
        assertFalse(password.isFinishing());
        type("account_password_new", "mechanism1");
        type("account_password_retype", "mechanism1");
        host.tap("actionbar_done");
        host.waitUntil("the new password", () -> password.isFinishing() || password.isDestroyed());
        AQuery aq = new AQuery(host.app);
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().loginWithEmail(aq, "mary.fairfax@example.com",
                "mechanism1", cb)).status.getCode());
        assertEquals(400, call(cb -> ZalrezaAPI.getInstance().loginWithEmail(aq, "mary.fairfax@example.com",
                "tides1831", cb)).status.getCode());
    }

    @Test
    public void setPushEmailPostcardAndPrivacyPreferences() throws Exception {
        launchToMenu(account("Rosalind", "Franklin", "rosalind@example.com", "photo51x"));
        Activity settings = openSettings();

        host.tap("account_notifications_button");
        Activity push = host.top();
        assertTrue(((CompoundButton) view(push, "account_notifications_zalreza_announce")).isChecked());
        host.tap("account_notifications_zalreza_announce");
        host.tap("account_notifications_poke");
        host.tap("actionbar_done");
        host.waitUntil("the push preferences", () -> push.isDestroyed());
        String prefs = ServerState.user(sApi, "rosalind@example.com").getAsJsonArray("mobile_prefs").toString();
        assertTrue(prefs, prefs.contains("push_poke") && !prefs.contains("push_marketing"));

        host.tap("account_email_button");
        Activity email = host.top();
        LinearLayout rows = (LinearLayout) view(email, "email_switch_row_holder");
        host.waitUntil("the e-mail preferences", () -> rows.getChildCount() == 3);
        rows.getChildAt(2).findViewById(host.app.getResources().getIdentifier("account_switch", "id",
                host.app.getPackageName())).performClick();
        AQuery aq = new AQuery(host.app);
        host.waitUntil("the e-mail preference", () -> {
            JSONArray list = call(cb -> ZalrezaAPI.getInstance().getEmailPrefs(aq, cb)).json.optJSONArray("result");
            return list != null && list.optJSONObject(2).optBoolean("status", true) == false;
        });
        email.finish();
        host.follow();

        host.tap("account_postcard_button");
        boolean saving = PostcardUtils.getSavePostcard();
        host.tap("account_postcard_save_postcard");
        assertEquals(!saving, PostcardUtils.getSavePostcard());
        host.top().finish();
        host.follow();

        host.tap("account_privacy_button");
        boolean before = AccountPrivacyFragment.areLocationSuggestionsEnabled();
        host.tap("privacy_location_suggestions_switch");
        host.waitUntil("the privacy preference", () -> ServerState.user(sApi, "rosalind@example.com")
                .getAsJsonArray("mobile_prefs").toString().contains("placer_timeline_data") == !before
                && AccountPrivacyFragment.areLocationSuggestionsEnabled() == !before);
        host.waitUntil("the location SDK switched", () -> Placer.isActive(host.app) == !before);
    }

    /** Picks a suggestion of the field as its drop-down list does, the list holding the field's adapter. */
    private static void pickSuggestion(AutoCompleteTextView field, int position) {
        android.widget.ListView list = new android.widget.ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, position, 0);
    }

    @Test
    public void setHomeCity() throws Exception {
        launchToMenu(account("Nellie", "Bly", "nellie@example.com", "seventy2d"));
        openSettings();
        host.tap("account_home_city_button");
        host.tap("home_city_wrapper");
        Activity picker = host.top();
        // The device's place is looked up first: New York City.
        host.waitUntil("the city of the device", () -> host.textOf(picker, "home_city_new_city").startsWith("New York City"));
        // Each keystroke looks up what the field holds.
        AutoCompleteTextView field = (AutoCompleteTextView) view(picker, "home_city_new_city");
        type("home_city_new_city", "Bos");
        // Its reply comes before the next keystroke's, as a user waits to see the list.
        host.waitUntil("the first suggestions", () -> field.getAdapter() != null);
        type("home_city_new_city", "Bost");
        host.waitUntil("the suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() == 1
                && String.valueOf(field.getAdapter().getItem(0)).startsWith("Boston"));
        pickSuggestion(field, 0);
        assertTrue(shadowOf(picker).clickMenuItem(7011));
        host.follow();
        host.waitUntil("the home city on the server", () -> ServerState.user(sApi, "nellie@example.com")
                .has("hometown_name") && ServerState.user(sApi, "nellie@example.com")
                .get("hometown_name").getAsString().startsWith("Boston"));
        assertTrue(ProfileManager.getHomeTownName().startsWith("Boston"));
    }

    @Test
    public void setUnitsCurrencyAndLanguage() throws Exception {
        Activity menu = launchToMenu(account("Mae", "Jemison", "mae@example.com", "endeavour92"));
        Activity settings = openSettings();
        boolean km = MeasureUnitsManager.isDistanceInKm();
        host.tap("account_km_switch");
        assertEquals(!km, MeasureUnitsManager.isDistanceInKm());
        boolean celsius = MeasureUnitsManager.isTemperatureInCelsius();
        host.tap("account_temperature_switch");
        assertEquals(!celsius, MeasureUnitsManager.isTemperatureInCelsius());

        Spinner currency = (Spinner) view(settings, "account_currency_spinner");
        host.waitUntil("the currencies", () -> currency.getAdapter() != null && currency.getAdapter().getCount() == 3);
        currency.setSelection(1);
        host.waitUntil("the currency", () -> "EUR".equals(MeasureUnitsManager.getCurrencyCode()));

        Spinner language = (Spinner) view(settings, "account_language_spinner");
        language.setSelection(1);
        host.waitUntil("the language change", () -> settings.isFinishing());
        // The app restarts in a new process (once the hub has the settings' result, which the host
        // may hand back as it follows): the test stops the JVM's exit.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.follow();
            returnResult(settings, menu, 4029);
        } catch (SecurityException expected) {
            // ProcessPhoenix ended the old process.
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("en", LanguageManager.getLanguageCode());
        Intent rebirth = takeStartedIntent();
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        Intent restart = rebirth.getParcelableExtra("restart_intent");
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void unlinkFacebook() throws Exception {
        JSONObject tokens = account("Hedy", "Lamarr", "hedy@example.com", "hopping42");
        useTokens(tokens);
        AQuery aq = new AQuery(host.app);
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().loginWithFacebook(aq, "fb-1914", "fb-token", cb))
                .status.getCode());
        Activity settings;
        launchToMenu(tokens);
        settings = openSettings();
        assertEquals(settings.getString(com.zalreza.gogodroid.R.string.unlink),
                host.textOf(settings, "account_connect_facebook"));
        host.tap("account_connect_facebook");
        assertEquals(settings.getString(com.zalreza.gogodroid.R.string.connect),
                host.textOf(settings, "account_connect_facebook"));
        host.waitUntil("the unlink on the server", () -> !ServerState.user(sApi, "hedy@example.com").has("fb_uid"));
    }

    @Test
    public void aboutPrivacyFeedbackRateAndGlobalApp() throws Exception {
        launchToMenu(account("Ada", "Yonath", "yonath@example.com", "ribosome09"));
        Activity settings = openSettings();
        host.tap("account_about_button");
        assertTrue(loadedUrl(host.top()), loadedUrl(host.top()).contains("/about?locale="));
        assertTrue(Jobs.page(loadedUrl(host.top())).contains("<title>About the app</title>"));
        host.top().finish();
        host.follow();
        host.tap("account_privacy_policy_button");
        assertTrue(loadedUrl(host.top()), loadedUrl(host.top()).contains("/privacy?locale="));
        assertTrue(Jobs.page(loadedUrl(host.top())).contains("<title>Privacy policy</title>"));
        host.top().finish();
        host.follow();

        view(settings, "account_feedback_button").performClick();
        Intent feedback = host.leaveAndReturn().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mobilefeedback@app.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains("5.2.2 (656)"));

        view(settings, "account_rate_me_button").performClick();
        assertEquals("market://details?id=com.zalreza.gogodroid.cityguide.newyorkcity",
                host.leaveAndReturn().getDataString());
        view(settings, "account_global_upsell_button").performClick();
        assertEquals("market://details?id=com.zalreza.gogodroid", host.leaveAndReturn().getDataString());
        assertTrue(app().getBooleanPreference("skip_upsell_screen"));
    }

    private static String loadedUrl(Activity activity) {
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull(Host.describe(activity), web);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
