package com.zalreza.gogodroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of a start, what the device does around the app under Robolectric: it grants the
 * install-time permissions, launches the manifest's launcher activity as the launcher does, then
 * brings up each activity that the app starts (an activity that finishes in onCreate is destroyed
 * without being shown, and the one that started it is paused, then stopped or destroyed), answers
 * permission requests, runs the jobs that the app schedules, gives the device a location and lets
 * time pass while the app waits for its servers. It knows no app class: names come from the
 * manifest and the started intents.
 */
final class Host {
    /**
     * How long a start may wait, in real time, for the app's servers; it includes Robolectric's
     * first loading of the classes that the screens use, which takes tens of seconds.
     */
    private static final long TIMEOUT_MS = 120000;

    final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> mTask = new ArrayList<>();
    private final Set<Integer> mJobsRun = new HashSet<>();
    private final List<JobService> mJobServices = new ArrayList<>();
    private final String mName;
    private final boolean mPrint;
    private int mShots = 0;

    /** print: print and draw each screen that shows() is given, and the report's lines. */
    Host(String name, boolean print) {
        mName = name;
        mPrint = print;
        grantInstallTimePermissions();
    }

    /**
     * The app is installed: the system grants the permissions that its manifest asks for and that
     * the platform's manifest declares normal (the default protection level).
     */
    private void grantInstallTimePermissions() {
        String android = "http://schemas.android.com/apk/res/android";
        Set<String> normal = new HashSet<>();
        try (XmlResourceParser platform = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event = platform.next(); event != XmlResourceParser.END_DOCUMENT; event = platform.next()) {
                if (event == XmlResourceParser.START_TAG && "permission".equals(platform.getName())
                        && (platform.getAttributeIntValue(android, "protectionLevel", PermissionInfo.PROTECTION_NORMAL)
                                & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    normal.add(platform.getAttributeValue(android, "name"));
                }
            }
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (normal.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's position (both providers), as its location hardware would give it. */
    void locateAt(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(20);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** Taps the launcher icon: the MAIN/LAUNCHER activity of the manifest in a new task. */
    Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        main.setPackage(null);
        main.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        start(main);
        return follow();
    }

    /** An activity of the task and how far it is up: resumed, paused or stopped. */
    private static final class Entry {
        static final int STOPPED = 0;
        static final int PAUSED = 1;
        static final int RESUMED = 2;

        final ActivityController<? extends Activity> controller;
        int state = STOPPED;
        /** Who asked for this activity's result and with which code, when it was started for one. */
        Object forResult;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }

        /** Takes the activity down to stopped. */
        void stop() {
            if (state == RESUMED) {
                controller.pause();
            }
            if (state != STOPPED) {
                controller.stop();
            }
            state = STOPPED;
        }
    }

    /** The activity in front, or null when the task is empty. */
    Activity top() {
        Entry front = front();
        return front == null ? null : front.activity();
    }

    /** The front activity that hasn't finished. */
    private Entry front() {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            if (!mTask.get(i).activity().isFinishing()) {
                return mTask.get(i);
            }
        }
        return null;
    }

    /** Brings up the activity that an intent names, as the system would. */
    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                throw new AssertionError("no activity for " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class " + component.getClassName(), e);
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, new Intent(intent).setComponent(component)));
        entry.forResult = requestCodes().get(new Intent.FilterComparison(entry.activity().getIntent()));
        shadowOf(entry.activity()).setIsTaskRoot(front() == null);
        Entry shown = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        if (shown != null && shown.state == Entry.RESUMED) {
            shown.controller.pause();
            shown.state = Entry.PAUSED;
        }
        mTask.add(entry);
        entry.controller.create();
        if (entry.activity().isFinishing()) {
            // finish() in onCreate: the system goes straight to onDestroy.
            entry.controller.destroy();
            mTask.remove(entry);
            if (shown != null && !shown.activity().isFinishing()) {
                shown.controller.resume();
                shown.state = Entry.RESUMED;
            }
        } else {
            entry.controller.start().postCreate(null).resume().visible();
            entry.state = Entry.RESUMED;
            if (shown != null) {
                shown.stop();
            }
        }
        idle();
    }

    /**
     * Brings up each activity that the app starts, and takes down those that finish. The system's
     * permission dialog is not brought up: grantRequestedPermissions answers it.
     */
    Activity follow() {
        for (int step = 0; step < 50; step++) {
            idle();
            // Robolectric hands back the last started first; the system starts them in the order
            // asked (a TaskStackBuilder's parent before its child).
            List<Intent> started = new ArrayList<>();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                    next = shadowOf(app).getNextStartedActivity()) {
                started.add(0, next);
            }
            for (Intent next : started) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    start(next);
                }
            }
            reap();
            if (started.isEmpty()) {
                break;
            }
        }
        return top();
    }

    /**
     * The front activity starts another app's activity (mail, store, sign-in): it covers the
     * front one, which stops, and the user comes back to it. Returns the intent it was started with.
     */
    Intent leaveAndReturn() {
        idle();
        Intent away = shadowOf(app).getNextStartedActivity();
        Entry front = front();
        if (front != null) {
            front.stop();
            front.controller.restart().resume();
            front.state = Entry.RESUMED;
        }
        follow();
        return away;
    }

    /** Destroys the activities that have finished, bringing the one below back to the front. */
    private void reap() {
        boolean changed = false;
        for (int i = mTask.size() - 1; i >= 0; i--) {
            Entry entry = mTask.get(i);
            if (entry.activity().isFinishing()) {
                if (i > 0) {
                    if (entry.forResult != null) {
                        requestCodes().put(new Intent.FilterComparison(entry.activity().getIntent()), entry.forResult);
                    }
                    returnResult(entry.activity(), mTask.get(i - 1).activity());
                }
                entry.stop();
                entry.controller.destroy();
                mTask.remove(i);
                changed = true;
            }
        }
        Entry front = front();
        if (changed && front != null && front.state != Entry.RESUMED) {
            shadowOf(front.activity()).setIsTaskRoot(mTask.indexOf(front) == 0);
            if (front.state == Entry.STOPPED) {
                front.controller.restart();
            }
            front.controller.resume();
            front.state = Entry.RESUMED;
        }
        idle();
    }

    /**
     * Robolectric's record of the activities started for a result, keyed by intent alone: an
     * activity that the one started for a result starts with an equal intent (another screen of
     * the same host activity) takes the record over, so each entry keeps its own.
     */
    @SuppressWarnings("unchecked")
    private static java.util.Map<Object, Object> requestCodes() {
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(
                    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            java.lang.reflect.Field map = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("intentRequestCodeMap");
            map.setAccessible(true);
            return (java.util.Map<Object, Object>) map.get(shadow);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the caller the result of an activity that it started for one, as the system does. */
    private static void returnResult(Activity finished, Activity caller) {
        try {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result goes back
        }
    }

    /** The user taps the view with this id name in the front activity. */
    void tap(String idName) {
        Activity activity = top();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no " + idName + " shown on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        follow();
    }

    /** The user allows the permissions that the front activity asked for; false if it asked for none. */
    boolean grantRequestedPermissions() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        report(activity.getClass().getName() + " asks for " + String.join(", ", request.requestedPermissions)
                + ": the host grants them");
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        follow();
        return true;
    }

    /** Lets time pass on the device until the condition holds: main looper, background replies, jobs. */
    void waitUntil(String what, BooleanSupplier condition) {
        if (!waitAtMost(TIMEOUT_MS, condition)) {
            throw new AssertionError("timed out waiting for " + what + " on " + describe(top()));
        }
    }

    /** Lets time pass until the condition holds, for at most ms of real time; whether it holds. */
    boolean waitAtMost(long ms, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runJobs();
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs, once each, the jobs that the app scheduled with JobScheduler, in their JobService.
     * A JobIntentService's work is not kept by Robolectric's JobScheduler, so those jobs are left.
     */
    void runJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!mJobsRun.add(job.getId())) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(job.getService().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no job service " + job.getService(), e);
            }
            if (!JobService.class.isAssignableFrom(type) || isJobIntentService(type)) {
                continue;
            }
            scheduler.cancel(job.getId());
            JobService service = (JobService) Robolectric.buildService(type.asSubclass(JobService.class)).create().get();
            mJobServices.add(service);
            service.onStartJob(jobParameters(job.getId()));
        }
    }

    private static boolean isJobIntentService(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().endsWith(".JobIntentService")) {
                return true;
            }
        }
        return false;
    }

    private static JobParameters jobParameters(int jobId) {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            }
        }
        try {
            widest.setAccessible(true);
            return (JobParameters) widest.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that the activity shows, in view order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        if (activity != null && activity.getWindow() != null) {
            collect(activity.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The text of the view with this id name in the activity, or null when it isn't shown. */
    String textOf(Activity activity, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    static String describe(Activity activity) {
        return activity == null ? "no activity" : activity.getClass().getName() + " " + texts(activity);
    }

    /** When printing: prints what the screen shows and draws it to target/start/. */
    void show(Activity activity) {
        if (!mPrint) {
            return;
        }
        System.out.println("[start " + mName + "] " + activity.getClass().getName());
        for (String text : texts(activity)) {
            System.out.println("    " + text.replace('\n', ' '));
        }
        File file = new File("target/start/" + mName + "-" + (++mShots) + "-" + activity.getClass().getSimpleName() + ".png");
        try {
            screenshot(activity, file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("    screenshot: " + file.getPath());
    }

    /** Prints a line of the start's report, when printing. */
    void report(String line) {
        if (mPrint) {
            System.out.println("[start " + mName + "] " + line);
        }
    }

    /** Draws the activity's window (Robolectric's native graphics) into a PNG file. */
    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Takes the task down, as the system does when the process goes. */
    void close() {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            Entry entry = mTask.get(i);
            entry.stop();
            entry.controller.destroy();
        }
        mTask.clear();
        for (JobService service : mJobServices) {
            service.onDestroy();
        }
        mJobServices.clear();
    }
}
