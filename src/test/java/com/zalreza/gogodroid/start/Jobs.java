package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldedor.stubs.SinServer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.server.BranchStandIn;
import com.zalreza.gogodroid.server.StandInServer;

import io.branch.referral.Branch;
import io.branch.referral.network.BranchRemoteInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * What a user does on the app's screens in the job tests, on top of the Host: taps what a window
 * shows (dialogs included, the front window first), types, waits for texts. The app runs against
 * the server stand-in, signed out unless a test signs in through the app's own API.
 */
final class Jobs {
    /** Times Square: the device's place in the job tests. */
    static final double LAT = 40.758;
    static final double LNG = -73.9855;

    private Jobs() {}

    /** The weldedor SDK's licence server stand-in, which refuses the licence as in the start. */
    private static SinServer sSin;

    /** Points the weldedor SDK at its licence server stand-in, once a test JVM, before the app starts. */
    static void startLicenceServer() throws IOException {
        if (sSin == null) {
            sSin = new SinServer();
            System.setProperty("nanovisor.sin.host", sSin.host());
        }
    }

    static StandInServer startServer() throws Exception {
        startLicenceServer();
        StandInServer server = StandInServer.start();
        System.setProperty(ZalrezaAPI.API_ROOT_PROPERTY, server.root());
        System.setProperty(ZalrezaAPI.WEB_ROOT_PROPERTY, server.root());
        return server;
    }

    static void stopServer(StandInServer server) {
        server.stop();
        System.clearProperty(ZalrezaAPI.API_ROOT_PROPERTY);
        System.clearProperty(ZalrezaAPI.WEB_ROOT_PROPERTY);
    }

    /**
     * Branch's link service stand-in, made the Branch SDK's server through the SDK's own setting
     * for its network layer; links opened from it take the app's scheme.
     */
    static BranchStandIn startBranch() throws Exception {
        restartBranch(GogoDroidApplication.getApp());
        BranchStandIn branch = BranchStandIn.start("zalreza");
        Branch.getInstance().setBranchRemoteInterface(branch.remote());
        return branch;
    }

    /**
     * Robolectric keeps the Branch SDK's singletons (session, request queue, settings) from the
     * applications of earlier tests: the SDK starts anew on this one, as in a new process. The
     * earlier instance's activity observer goes, and the application gets the instance that its
     * onCreate asks for.
     */
    private static void restartBranch(Application app) throws ReflectiveOperationException {
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        synchronized (callbacks.get(app)) {
            ((List<?>) callbacks.get(app)).removeIf(c -> c.getClass().getName().startsWith(Branch.class.getName() + "$"));
        }
        String[][] singletons = { { "io.branch.referral.Branch", "branchReferral_" },
                { "io.branch.referral.PrefHelper", "prefHelper_" },
                { "io.branch.referral.ServerRequestQueue", "SharedInstance" },
                { "io.branch.referral.DeviceInfo", "thisInstance_" } };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field registered = Branch.class.getDeclaredField("isActivityLifeCycleCallbackRegistered_");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        Branch.getAutoInstance(app);
    }

    /** Branch's session outlives the test's application: its network layer is put back. */
    static void stopBranch(BranchStandIn branch) {
        Branch.getInstance().setBranchRemoteInterface(
                BranchRemoteInterface.getDefaultBranchRemoteInterface(GogoDroidApplication.getApp()));
        branch.stop();
    }

    /** The user follows a Branch link in a message: the browser is sent on to the app, which opens. */
    static Activity followBranchLink(Host host, String link) throws IOException {
        String appUri = BranchStandIn.follow(link);
        assertNotNull("no such link " + link, appUri);
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.follow();
    }

    /** The page at a web view's address, as the web view loads it (a failure for an error). */
    static String page(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("no page at " + url, e);
        }
    }

    /** From For You, the user searches for the term and opens the result with this name. */
    static Activity search(Host host, String term, String result) {
        tap(host, "sb_toolbar_hint_wrapper");
        type(host, "sb_toolbar_search_text", term);
        host.waitUntil("\"" + result + "\" found", () -> showsIn("sb_search_results", result));
        tapTextIn(host, "sb_search_results", result);
        return host.top();
    }

    /** A returning user (welcome and location steps done) opens the app: the hub on For You. */
    static Activity openForYou(Host host, String... firstTitles) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        // The "what's new" modal was seen on an earlier run.
        app.setBooleanPreference("zalreza_changed_to_trip_modal", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.locateAt(LAT, LNG);
        Activity menu = host.launch();
        for (String title : firstTitles) {
            waitForText(host, title);
        }
        return menu;
    }

    /** The roots of the windows shown, the front one first. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> type = Class.forName("android.view.WindowManagerGlobal");
            Object global = type.getMethod("getInstance").invoke(null);
            Field views = type.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> out = new ArrayList<>();
            for (View view : new ArrayList<>((List<View>) views.get(global))) {
                if (view.isShown()) {
                    out.add(0, view);
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown in all windows, front first. */
    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) {
            collect(root, out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void waitForText(Host host, String text) {
        host.waitUntil("\"" + text + "\" on screen", () -> shows(text));
    }

    /** Waits until the check holds; a check that fails because its view is not on screen yet counts as not yet. */
    static void waitUntilShown(Host host, String what, BooleanSupplier check) {
        host.waitUntil(what, () -> {
            try {
                return check.getAsBoolean();
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    /** The shown view that holds the text, drawn last (on top) in the front window that has one. */
    static TextView textView(String text) {
        for (View root : windows()) {
            List<TextView> found = new ArrayList<>();
            find(root, text, found);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
        }
        throw new AssertionError("no \"" + text + "\" shown in " + texts());
    }

    private static void find(View view, String text, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null
                && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The shown view with this id name, in the front window that has one. */
    static View view(String idName) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : windows()) {
            View found = id == 0 ? null : root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new AssertionError("no " + idName + " shown in " + texts());
    }

    /** The user taps the text where it shows, then the host brings up what the app starts. */
    static void tapText(Host host, String text) {
        touch(textView(text));
        host.follow();
    }

    /** The user taps the view with this id name, then the host brings up what the app starts. */
    static void tap(Host host, String idName) {
        touch(view(idName));
        host.follow();
    }

    /**
     * A tap on the view: its click goes to the nearest parent that takes clicks, a list row's to
     * its list.
     */
    static void touch(View view) {
        Host.idle();
        View clicked = view;
        while (!clicked.hasOnClickListeners()) {
            ViewParent parent = clicked.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(clicked);
                list.performItemClick(clicked, position, list.getItemIdAtPosition(position));
                Host.idle();
                return;
            }
            if (!(parent instanceof View)) {
                throw new AssertionError("nothing takes a tap on " + view);
            }
            clicked = (View) parent;
        }
        clicked.performClick();
        Host.idle();
    }

    /** The user taps, in the item that shows the text, the view with this id name. */
    static void tapIn(Host host, String text, String idName) {
        touch(viewIn(text, idName));
        host.follow();
    }

    /** In the item that shows the text, the view with this id name. */
    static View viewIn(String text, String idName) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View item = textView(text);
        while (item.findViewById(id) == null) {
            if (!(item.getParent() instanceof View)) {
                throw new AssertionError("no " + idName + " around \"" + text + "\"");
            }
            item = (View) item.getParent();
        }
        return item.findViewById(id);
    }

    /** True when the view with this id name shows the text. */
    static boolean showsIn(String idName, String text) {
        List<TextView> found = new ArrayList<>();
        find(view(idName), text, found);
        return !found.isEmpty();
    }

    /** The user taps the text where it shows inside the view with this id name. */
    static void tapTextIn(Host host, String idName, String text) {
        List<TextView> found = new ArrayList<>();
        find(view(idName), text, found);
        if (found.isEmpty()) {
            throw new AssertionError("no \"" + text + "\" in " + idName);
        }
        touch(found.get(0));
        host.follow();
    }

    /** The user types into the field with this id name (replacing what it holds). */
    static void type(Host host, String idName, String text) {
        EditText field = (EditText) view(idName);
        field.requestFocus();
        field.setText(text);
        host.follow();
    }

    /** The next activity the app asked the system for, taken off the queue (for outside apps). */
    static Intent nextStarted(Host host, String what) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(host.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A JPEG on the device in one colour, as a camera or another app leaves it. */
    static File photo(Host host, String name, int width, int height, int color) throws IOException {
        File file = new File(host.app.getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** On the customize screen, the user taps the filter's thumbnail and waits for its preview. */
    static void chooseFilter(Host host, Activity customize, String name) {
        ImageView preview = (ImageView) customize.findViewById(R.id.customize_image_preview);
        Drawable before = preview.getDrawable();
        touch(viewIn(name, "postcard_thumbnail_image_button"));
        host.waitUntil("the " + name + " preview", () -> preview.getDrawable() != before);
    }

    /** Waits until the check holds, running the services that the app starts meanwhile, as the system does. */
    static void waitRunningServices(Host host, String what, BooleanSupplier check) {
        host.waitUntil(what, () -> {
            runServices(host);
            return check.getAsBoolean();
        });
    }

    private static void runServices(Host host) {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The photos of a place's postcards as the server keeps them, newest first (its gallery's list). */
    static List<BufferedImage> postcardPhotos(Host host, String placeId, String placeType) {
        JSONArray medias = ZalrezaAPI.getResult(call(host, cb -> ZalrezaAPI.getInstance().getPlaceExtendedInformation(
                GogoDroidApplication.getApp().getAQuery(), placeId, placeType, null, cb)).json).optJSONArray("medias");
        List<BufferedImage> photos = new ArrayList<>();
        for (int i = 0; i < medias.length(); i++) {
            try {
                photos.add(ImageIO.read(new URL(medias.optJSONObject(i).optString("topic"))));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return photos;
    }

    /** A postcard shows its photo's colour inside the frame, and the frame (not the photo) at its edge. */
    static void assertPhotoInFrame(BufferedImage card, int color) {
        assertTrue("no photo inside the frame", near(card.getRGB(card.getWidth() / 2, card.getHeight() / 2), color));
        assertFalse("no frame", near(card.getRGB(4, 4), color));
    }

    private static boolean near(int rgb, int color) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (color >> shift & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    /** One reply of the app's API, called as the app calls it. */
    static final class Reply extends AjaxCallback<JSONObject> {
        volatile boolean done;
        JSONObject json;
        AjaxStatus status;

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            this.json = object;
            this.status = status;
            done = true;
        }
    }

    interface Request {
        void send(Reply reply);
    }

    static Reply call(Host host, Request request) {
        Reply reply = new Reply();
        request.send(reply);
        host.waitUntil("a reply of the server", () -> reply.done);
        assertNotNull(reply.status);
        return reply;
    }
}
