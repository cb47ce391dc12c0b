package com.talsanix.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.android.volley.RequestQueue;
import com.talsanix.server.PlacerApiServer;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts of the system around the SDK in a Robolectric test: it runs the jobs that the
 * SDK scheduled through its JobService and hands the intents sent to PlacerReceiver to the
 * JobIntentService (Robolectric's JobScheduler keeps jobs, not their work), and it points the SDK
 * at a PlacerApiServer on this machine.
 */
final class SdkHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final PlacerApiServer server;
    private int deliveredBroadcasts = 0;

    SdkHarness() throws Exception {
        resetSdk();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        server = new PlacerApiServer();
    }

    /** The SDK keeps singletons in static fields; each test starts from a fresh process. */
    private static void resetSdk() {
        RequestQueue queue = ReflectionHelpers.getStaticField(NetworkRequestQueue.class, "mQ");
        if (queue != null) {
            queue.stop();
        }
        ReflectionHelpers.setStaticField(NetworkRequestQueue.class, "mQ", null);
        ReflectionHelpers.setStaticField(PlacerEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartTimer.class, "instance", null);
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UserManager.class, "isCreatingUserRightNow", false);
        ReflectionHelpers.setStaticField(PersistentData.class, "instance", null);
        PersistentData.serialNumbers.clear();
        ReflectionHelpers.setStaticField(PlacerConfiguration.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconParser.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BeaconWatcher.class, "instance", null);
        ReflectionHelpers.setStaticField(Placer.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(PlatformUtils.class, "advertisingIdTask", null);
        ReflectionHelpers.setStaticField(PlacerReceiver.class, "sUpdatesReceiver", null);
        ReflectionHelpers.setStaticField(PlacerReceiver.class, "sBluetoothReceiver", null);
        ReflectionHelpers.setStaticField(PlacerObjectRequest.class, "ACCESS_TOKEN", null);
        ReflectionHelpers.setStaticField(com.talsanix.monitor.store.SqliteMonitorStore.class, "instance", null);
        ReflectionHelpers.setStaticField(com.talsanix.monitor.store.MonitorDatabaseHelper.class, "instance", null);
        for (Class<?> c : PersistentData.class.getDeclaredClasses()) {
            if (c.getSimpleName().equals("TrayDataStore")) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
        }
        LocationToggler.reset();
    }

    void close() {
        server.stop();
    }

    /** Activates as the app does and points the stored API address at the stand-in server. */
    void activate() {
        Placer.activate(app);
        PersistentData.setApiServerBaseUrl(app, server.url());
    }

    /** Activates, runs the enable job and waits until the device is logged in and has reported. */
    void activateAndLogIn() {
        activate();
        runJob("com.talsanix.action.ENABLE_PLACER");
        await(() -> PersistentData.getBoolean(app, "is_logged_in", false) && PersistentData.getAccessToken(app) != null);
        // the readings of the first login go out in the first report
        await(() -> PersistentData.getLastSuccessfulReportTime(app) > 0);
    }

    JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    JobInfo pendingJob(String action) {
        Integer id = jobId(action);
        return id == null ? null : jobScheduler().getPendingJob(id);
    }

    private static Integer jobId(String action) {
        for (int id = 91453701; id <= 91453714; id++) {
            if (action.equals(SmartTimer.getInstance(RuntimeEnvironment.getApplication()).getActionByJobId(id)) && id != 91453712) {
                return id;
            }
        }
        return null;
    }

    /** Runs the pending job of action through PlacerScheduler, as JobScheduler would. */
    void runJob(String action) {
        JobInfo job = pendingJob(action);
        if (job == null) {
            throw new AssertionError("no pending job for " + action);
        }
        jobScheduler().cancel(job.getId());
        ServiceController<PlacerScheduler> controller = Robolectric.buildService(PlacerScheduler.class).create();
        PlacerScheduler service = controller.get();
        service.onStartJob(jobParameters(job.getId()));
        Handler handler = ReflectionHelpers.getField(service, "mBackgroundHandler");
        shadowOf(handler.getLooper()).idle();
        controller.destroy();
        idle();
    }

    private static JobParameters jobParameters(int jobId) {
        try {
            Constructor<?> ctor = null;
            for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
                if (ctor == null || c.getParameterCount() > ctor.getParameterCount()) {
                    ctor = c;
                }
            }
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) {
                    args[i] = idSet ? 0 : jobId;
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                }
            }
            ctor.setAccessible(true);
            return (JobParameters) ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands each new intent sent to PlacerReceiver to PlacerJobIntentService; returns their number. */
    int deliverToSdk() {
        idle();
        int handled = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (deliveredBroadcasts < sent.size()) {
            Intent intent = sent.get(deliveredBroadcasts++);
            boolean toReceiver = intent.getComponent() != null && PlacerReceiver.class.getName().equals(intent.getComponent().getClassName());
            if (toReceiver || PlacerConstants.INTENT_ACTION_BEACONS_DETECTED.equals(intent.getAction()) && intent.getComponent() == null
                    && intent.hasExtra(PlacerConstants.EXTRA_KEY_ARRAY_OF_IBEACONS)) {
                ServiceController<PlacerJobIntentService> controller = Robolectric.buildService(PlacerJobIntentService.class).create();
                controller.get().onHandleWork(intent);
                controller.destroy();
                handled++;
            }
            sent = shadowOf(app).getBroadcastIntents();
        }
        idle();
        return handled;
    }

    /** The intents the SDK broadcast to the app with this action. */
    List<Intent> sentToApp(String action) {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.getComponent() == null) {
                out.add(intent);
            }
        }
        return out;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where replies arrive) until cond holds, for at most 10 s. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
