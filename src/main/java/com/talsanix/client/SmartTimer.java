/*
 * Keeps one process-wide scheduler of wake-ups that either broadcast actions to PlacerReceiver or
 * run as PlacerScheduler jobs. recordHeartbeat starts the periodic timer and saves the heartbeat
 * time; depending on the geo data setting, the platform level and a persisted JobScheduler failure
 * count, the timer is a job plus a back-up alarm, a windowed alarm, or plain alarms. One-off
 * wake-ups for named actions go through a static action-to-job-id map to JobScheduler, or straight
 * to AlarmManager when jobs are not used. getInstance must be called first, and cancelWakeups and
 * destroy cancel the jobs and the timer, last-action and login alarms.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Smart timer logic.
 * Wake-ups are scheduled through JobScheduler when it may be used,
 * otherwise through AlarmManager.
 */
public class SmartTimer {
    /**
     * Created by getInstance and cleared by destroy; every later getInstance call returns it,
     * keeping the context of its first caller.
     */
    private static SmartTimer instance = null;
    /**
     * Static and built once by the first constructor; maps each action to the job id it is
     * scheduled under and back, so a running job can be traced to its action.
     */
    private static BiMap<String, Integer> mapActionToJobId = null;
    /**
     * Actions in this list get a network constraint and a widened deadline in scheduleJob;
     * doesActionRequireNetwork is the only reader.
     */
    private static List<String> actionsRequiringNetwork = new ArrayList<>(Arrays.asList(new String[]{
            "com.talsanix.action.MONITOR_REPORT",
            "com.talsanix.action.ENABLE_PLACER", "com.talsanix.action.LOGIN", "com.talsanix.action.LOGIN_AND_SEND",
            "com.talsanix.action.USER_UPDATE", "com.talsanix.action.LOCATION_REPORT", "com.talsanix.action.SEND_USER_UPDATE",
            "com.talsanix.action.FETCH_BEACONS_FROM_SERVER"}));
    /**
     * Set by setActionAlarm so cancelWakeups can rebuild the matching request-code-0 PendingIntent
     * and cancel that alarm.
     */
    String lastAction;
    private AlarmManager alarmManager;
    private JobScheduler jobScheduler;
    /**
     * Timer period for plain alarms: 300000 ms is five minutes, and the pre-19 fallback alarm
     * fires at five times this, 1500000 ms.
     */
    private int intervalMillis = 300000;
    private Context context = null;
    /**
     * In-memory copy of the heartbeat time; getTimeSinceHeartbeat refreshes it from preferences,
     * which outlive the process.
     */
    private long lastHeartbeatTs = 0;
    /**
     * Only set by markNow; while still zero, getTimeSinceMark returns the milliseconds since the
     * epoch.
     */
    private long lastMarkTs = 0;
    /**
     * When true, the pre-19 timer always uses a wake-up alarm even right after a heartbeat.
     */
    private boolean interactive = false;
    /**
     * True from SDK 19, selecting setWindow instead of set for the timer and login alarms.
     */
    private boolean windowAlarmsSupported = false;

    /**
     * Builds a job that runs PlacerScheduler under the given id; network-bound jobs wait for any
     * connection, and setPersisted keeps the job across reboots. ensureJobScheduler runs first so
     * jobScheduler is loaded before submitJob uses it, and it throws when no context is set.
     */
    @TargetApi(21)
    private JobInfo.Builder jobBuilder(int jobId, boolean requireNetwork) {
        ensureJobScheduler();
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, PlacerScheduler.class));
        if (requireNetwork) {
            builder = builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder = builder.setPersisted(true);
        return builder;
    }

    @TargetApi(19)
    private SmartTimer(Context context) {
        // Only the first instance builds the static map; destroy leaves it in place, so a
        // recreated instance reuses it.
        if (mapActionToJobId == null) {
            initActionJobIds();
        }
        // A failure here leaves alarmManager null; startTimer, stopTimer and the enable and login
        // alarm methods fetch it again before use.
        try {
            this.alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        } catch (Exception ex) {
            PlacerLogger.error("SmartTimer: failed to acquire ALARM_SERVICE. exception - " + ex.getMessage());
        }

        // context must be set before shouldUseJobScheduler, which reads the persisted failure
        // count through it.
        this.context = context;

        if (shouldUseJobScheduler()) {
            loadJobScheduler(context);
        }
        if (Build.VERSION.SDK_INT >= 19)
            windowAlarmsSupported = true;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context argument is
     * ignored once an instance exists.
     */
    public static synchronized SmartTimer getInstance(Context context) {
        if (instance == null) {
            instance = new SmartTimer(context);
        }
        return instance;
    }

    /**
     * Cancels the current instance's jobs and alarms before dropping it, so the next getInstance
     * builds a fresh one with a new context.
     */
    public static void destroy() {
        if (null != instance)
            instance.cancelWakeups();
        instance = null;
    }

    /**
     * Schedules jobId to run no sooner than fromNowMillis. A positive windowMillis also sets a
     * deadline: fromNowMillis + windowMillis for local jobs, or a window stretched to at least
     * 18000000 ms for network jobs; a zero window leaves the job without a deadline. Any
     * exception, including a missing context from ensureJobScheduler, is logged instead of
     * propagated.
     */
    @TargetApi(21)
    private void scheduleJob(int jobId, long fromNowMillis, long windowMillis,
                             boolean requireNetwork) {
        PlacerLogger.debug("SmartTimer: scheduleJob: jobId - " + jobId + ", fromNowMillis - "
                + fromNowMillis + ", windowMillis - " + windowMillis
                + ", requireNetwork - " + requireNetwork);
        try {
            JobInfo.Builder builder = jobBuilder(jobId, requireNetwork).setMinimumLatency(fromNowMillis);
            if (windowMillis > 0) {
                if (!requireNetwork) {
                    builder = builder.setOverrideDeadline(fromNowMillis + windowMillis);
                } else {
                    // jobs needing the network get a window of at least five hours
                    long bigWindowForNetwork = Math.max(windowMillis, 18000000L);

                    PlacerLogger.debug("SmartTimer: scheduleJob: jobId - " + jobId + ", windowMillis - " + windowMillis
                            + ", bigWindowForNetwork - " + bigWindowForNetwork);
                    // Example: fromNowMillis 300000 and windowMillis 60000 give a deadline of
                    // 18300000 ms, while a window of 20000000 ms is kept unchanged.
                    builder = builder.setOverrideDeadline(bigWindowForNetwork + fromNowMillis);
                }
            }
            submitJob(builder);
        } catch (Exception ex) {
            PlacerLogger.error("SmartTimer: scheduleJob: exception - " + ex.getMessage());
        }
        PlacerLogger.debug("SmartTimer: scheduleJob: scheduled to be executed - " +
                "jobId - " + jobId + ", from - " +
                PlatformUtils.formatTimestamp(System.currentTimeMillis() + fromNowMillis) +
                ", upto - " +
                PlatformUtils.formatTimestamp(System.currentTimeMillis() + fromNowMillis + windowMillis) +
                ", requireNetwork - " + requireNetwork);
    }

    /**
     * Submits the job and tracks failures in preferences: each RESULT_FAILURE increments the
     * stored count and a success removes it. Once the count passes 5, shouldUseJobScheduler
     * returns false and callers fall back to alarms.
     */
    @TargetApi(21)
    private void submitJob(JobInfo.Builder builder) {
        int result = jobScheduler.schedule(builder.build());
        int failCount = PersistentData.getInt(context, "jobscheduler_fail_count", 0);
        if (JobScheduler.RESULT_FAILURE == result) {
            PlacerLogger.error("SmartTimer: scheduleJob: JobScheduler failed. count - " + ++failCount);
            PersistentData.putInt(context, "jobscheduler_fail_count", failCount);
        } else if (JobScheduler.RESULT_SUCCESS == result) {
            if (failCount > 0) {
                PersistentData.removePref(context, "jobscheduler_fail_count");
            }
        }
    }

    /**
     * Schedules the action's job id with the action's network constraint; an action missing from
     * the map is logged and nothing is scheduled.
     */
    @TargetApi(21)
    private void scheduleJobWithAction(String action, long msFromNow, long windowMs) {
        PlacerLogger.debug("SmartTimer: scheduleJobWithAction: action - " + action);
        if (mapActionToJobId.containsKey(action)) {
            boolean requireNetwork = doesActionRequireNetwork(action);
            scheduleJob(mapActionToJobId.get(action), msFromNow, windowMs, requireNetwork);
        } else {
            PlacerLogger.error("SmartTimer: scheduleJobWithAction: action - " + action + ", not in MAP_ACTION_TO_JOB_ID");
        }
    }

    /**
     * Null or empty actions return false; otherwise the result is membership in
     * actionsRequiringNetwork.
     */
    public static boolean doesActionRequireNetwork(String action) {
        boolean ret = false;
        if (TextUtils.isEmpty(action)) {
            PlacerLogger.error("SmartTimer: doesActionRequireNetwork: action is null or empty");
        } else {
            if (actionsRequiringNetwork.contains(action)) {
                ret = true;
            }
            PlacerLogger.debug("SmartTimer: doesActionRequireNetwork: action - " + action + ", ret - " + ret);
        }
        return ret;
    }

    /**
     * PendingIntents are matched by action and request code, so timerPendingIntent(0),
     * timerPendingIntent(1) and alarmPendingIntent(21) are distinct alarms, and rebuilding one
     * with the same code refers to the same alarm, which lets stopTimer cancel it.
     */
    private PendingIntent timerPendingIntent(int requestCode) {
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.TIMER_TRIGGER");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Its action differs from the timer intent, so the back-up alarm is set and cancelled
     * independently of the main timer alarm.
     */
    private PendingIntent alarmPendingIntent(int requestCode) {
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.TIMER_TRIGGER_ALARM");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each job id must be unique because the reverse map is keyed by job id.
     */
    private void initActionJobIds() {
        mapActionToJobId = new BiMap<>();
        mapActionToJobId.put("com.talsanix.action.TIMER_TRIGGER", 91453712);
        // This put replaces the forward entry from the line above, so TIMER_TRIGGER is scheduled
        // and cancelled as 91453701, the id startJsTimer uses, while getByValue still maps both
        // ids back to TIMER_TRIGGER.
        mapActionToJobId.put("com.talsanix.action.TIMER_TRIGGER", 91453701);
        mapActionToJobId.put("com.talsanix.action.MONITOR_REPORT", 91453702);
        mapActionToJobId.put("com.talsanix.action.USER_UPDATE", 91453710);
        mapActionToJobId.put("com.talsanix.action.SEND_USER_UPDATE", 91453711);
        mapActionToJobId.put("com.talsanix.action.CANCEL_GPS", 91453703);
        mapActionToJobId.put("com.talsanix.action.START_INTERACTIVE", 91453704);
        mapActionToJobId.put("com.talsanix.action.STOP_INTERACTIVE", 91453705);
        mapActionToJobId.put("com.talsanix.action.CANCEL_INTERACTIVE", 91453706);
        mapActionToJobId.put("com.talsanix.action.LOGIN", 91453707);
        mapActionToJobId.put("com.talsanix.action.ENABLE_PLACER", 91453708);
        mapActionToJobId.put("com.talsanix.action.DISABLE_PLACER", 91453709);
        mapActionToJobId.put("com.talsanix.action.STOP_BLE_SCAN", 91453713);
        mapActionToJobId.put("com.talsanix.action.FETCH_BEACONS_FROM_SERVER", 91453714);
    }

    /**
     * Geo data enabled selects the geo-oriented timer; otherwise a single alarm fires after
     * intervalMillis.
     */
    private void startTimer() {
        if (this.alarmManager == null)
            this.alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (PlacerConfiguration.getInstance().isGeoDataEnabled()) {
            startGeoOrientedTimer();
        } else {
            startWeakTimers();
        }
    }

    /**
     * Sets a single wake up alarm after the interval.
     */
    private void startWeakTimers() {
        PlacerLogger.debug("SmartTimer: startWeakTimers");
        PendingIntent alarmIntent = timerPendingIntent(0);
        // Request code 0 is shared with the geo-oriented timer, so this alarm replaces any pending
        // timer alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
    }

    /**
     * Uses the JobScheduler when allowed.
     * Otherwise uses setWindow() on SDK 19 and later, and plain alarms before that.
     */
    @TargetApi(19)
    private void startGeoOrientedTimer() {
        // Jobs need a Lollipop or later device and at most 5 recorded failures; otherwise alarms
        // are used.
        if (shouldUseJobScheduler()) {
            startJsTimer();
        } else {
            long startAlarm = System.currentTimeMillis();
            PendingIntent alarmIntent = timerPendingIntent(0), alarmIntent2;
            // tts1 and tts2 only time the alarm calls for the debug log below.
            long tts1 = System.currentTimeMillis() - startAlarm; //Debug
            long tts2;  //Debug
            int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            // With a heartbeat within intervalMillis + 5000 ms (305000 ms by default) and
            // interactive off, the alarm does not wake the device. getTimeSinceHeartbeat still
            // sees the previous heartbeat, because recordHeartbeat stores the new time only after
            // startTimer returns. alarmType only affects the pre-19 branch; setWindow always wakes
            // the device.
            if (getTimeSinceHeartbeat() <= (intervalMillis + 5000) && !interactive) {
                alarmType = AlarmManager.ELAPSED_REALTIME;
            }
            tts2 = System.currentTimeMillis();
            if (windowAlarmsSupported) {
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL,
                        PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL_WINDOW_DURATION,
                        alarmIntent);
            } else {
                alarmManager.set(alarmType, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
                tts2 = System.currentTimeMillis() - tts2; //Debug
                // A non-waking alarm is only delivered once the device wakes, so a second wake-up
                // alarm under request code 1 fires after five intervals, 1500000 ms by default.
                if (alarmType == AlarmManager.ELAPSED_REALTIME) {
                    alarmIntent2 = timerPendingIntent(1);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + intervalMillis * 5, alarmIntent2);
                }
            }
            PlacerLogger.debug("SmartTimer: startTimerForGeoOrientedSDK: Alarms were set. from - " +
                    PlatformUtils.formatTimestamp(System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL) +
                    ",  upto - " +
                    PlatformUtils.formatTimestamp(System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL + PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL_WINDOW_DURATION));
            //Debug start
            String alarmType_s = "Wakeup";
            if (alarmType == AlarmManager.ELAPSED_REALTIME)
                alarmType_s = "RealTime";
            PlacerLogger.debug("SmartTimer: startTimerForGeoOrientedSDK: alarmType=" + alarmType_s + " ts= " + tts1 + " ts2=" + tts2);
        }
    }

    /**
     * Uses the TIMER_TRIGGER job id without a network constraint, so the deadline is interval plus
     * window, and adds a back-up alarm with its own action.
     */
    private void startJsTimer() {
        PlacerLogger.debug("SmartTimer: startTimerForGeoOrientedSDK_JS");
        scheduleJob(91453701, PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL, PlacerConstants.TIME_MILLIS_KITKAT_TIMERS_INTERVAL_WINDOW_DURATION,
                false);
        scheduleBackUpAlarm();
    }

    /**
     * Schedules an inexact back-up alarm alongside the timer job.
     */
    private void scheduleBackUpAlarm() {
        // setWindow needs SDK 19; below that no back-up alarm is set.
        if (Build.VERSION.SDK_INT >= 19) {
            PendingIntent alarmIntent = alarmPendingIntent(21);
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + PlacerConstants.TIME_MILLIS_BACKUP_ALARM_DELAY,
                    PlacerConstants.TIME_MILLIS_BACKUP_ALARM_WINDOW,
                    alarmIntent);
            PlacerLogger.debug("SmartTimer: scheduleBackUpAlarm: back up alarm scheduled to be executed from - " +
                    PlatformUtils.formatTimestamp(System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_BACKUP_ALARM_DELAY) + ", upto - " +
                    PlatformUtils.formatTimestamp(System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_BACKUP_ALARM_DELAY + PlacerConstants.TIME_MILLIS_BACKUP_ALARM_WINDOW));
        }
    }

    /**
     * Cancels all interval and single-shot alarm timers
     */
    private void stopTimer() {
        // Each alarm is cancelled by rebuilding its PendingIntent with the original request code;
        // code 1 exists only when window alarms are unsupported, the one case where
        // startGeoOrientedTimer sets it.
        if (this.alarmManager == null)
            this.alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(timerPendingIntent(0));
            alarmManager.cancel(alarmPendingIntent(21));

            if (!windowAlarmsSupported) {
                alarmManager.cancel(timerPendingIntent(1));
            }
        } catch (Exception ex) {
            PlacerLogger.error("SmartTimer: stopTimer: exception - " + ex.getMessage());
        }
    }

    /**
     * make sure the JobScheduler service is initialized
     */
    @TargetApi(21)
    private void ensureJobScheduler() {
        // Throwing lets scheduleJob's catch log the failure and skip submission; the service is
        // loaded lazily when the constructor did not load one.
        if (context == null) {
            PlacerLogger.error("SmartTimer: initJobScheduler: context was null");
            throw new IllegalArgumentException("Smart Timer initJobScheduler: context was null");
        }
        if (jobScheduler == null) {
            loadJobScheduler(context);
        }
    }

    /**
     * Only logs when no JobScheduler is loaded, as when the constructor chose alarms and no job
     * was scheduled since.
     */
    @TargetApi(21)
    public void cancelJobById(int jobId) {
        PlacerLogger.debug("SmartTimer: cancelJobById: jobId - " + jobId);
        if (null != jobScheduler) {
            jobScheduler.cancel(jobId);
        } else
            PlacerLogger.error("SmartTimer: cancelJobById: mJobScheduler is null");
    }

    /**
     * Sets an alarm that broadcasts ENABLE_PLACER after delay millis.
     *
     * @param delayMillis time from now until the start of wake up
     */
    public void scheduleEnablePlacerAlarm(long delayMillis) {
        PlacerLogger.debug("SmartTiemr: scheduleAlarmEnablePlacer: delayMillis - " + delayMillis);

        if (this.alarmManager == null)
            this.alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.ENABLE_PLACER");
        intent.setPackage(context.getPackageName());

        // Request code 0 with the ENABLE_PLACER action, so a repeated call replaces the pending
        // alarm instead of adding one.
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
    }

    /**
     * Schedules a login wake up, replacing an earlier one.
     *
     * @param delayMillis time from now until the start of wake up
     */
    @TargetApi(19)
    public void scheduleLoginAlarm(Long delayMillis) {
        // The job path uses the login job id and TIME_MILLIS_LOGIN_LEEWAY_WINDOW; the alarm path
        // uses request code 100, which cancelWakeups rebuilds to cancel it.
        if (shouldUseJobScheduler()) {
            scheduleJobWithAction("com.talsanix.action.LOGIN", delayMillis, PlacerConstants.TIME_MILLIS_LOGIN_LEEWAY_WINDOW);
        } else {
            if (this.alarmManager == null)
                this.alarmManager =
                        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, PlacerReceiver.class);
            intent.setAction("com.talsanix.action.LOGIN");
            intent.setPackage(context.getPackageName());
            PendingIntent alarmIntent =
                    PendingIntent.getBroadcast(context, 100, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            long delayAdjusted;
            // Expiry time, used only in the log lines.
            Date InfoStr = new Date(System.currentTimeMillis() + delayMillis);
            if (windowAlarmsSupported) {
                /**
                 *  Calculate login alarm window start: 20 min before expire if possible otherwise 2 min after activation
                 */
                delayAdjusted = delayMillis;
                // 20 * 3600 / 60 * 1000 is 1200000 ms, 20 minutes. Example: delayMillis 3600000
                // gives a start of 2400000 and a window of 1200000, so the alarm fires between 40
                // and 60 minutes.
                delayAdjusted = delayAdjusted - 20 * 3600 / 60 * 1000;
                // Example: delayMillis 600000 makes the start negative, so it moves to 720000 with
                // a window of 120000, firing between 12 and 14 minutes.
                if (delayAdjusted < 0) delayAdjusted = delayMillis + 2 * 60 * 1000;
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayAdjusted,
                        Math.abs(delayAdjusted - delayMillis), alarmIntent);

                PlacerLogger.debug("SmartTimer: createTokenRenewRequest: Login alarm window starts at:" + InfoStr);
            } else {
                // Before SDK 19 the alarm fires at delayMillis, without the early window.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
                PlacerLogger.debug("SmartTimer: createTokenRenewRequest: Login alarm window is at:" + InfoStr);
            }
        }
    }

    /**
     * Cancels the scheduled job of an action.
     *
     * @param action to cancel
     */
    public void cancelJobByActionName(String action) {
        PlacerLogger.debug("SmartTimer: cancelJobByActionName: action - " + action);
        try {
            if (action != null) {
                // An action missing from the map yields a null id whose unboxing throws; the catch
                // logs it at debug level and nothing is cancelled.
                cancelJobById(mapActionToJobId.get(action));
            }
        } catch (Exception ex) {
            PlacerLogger.debug("SmartTimer: cancelJobByActionName: exception - " + ex);
        }
    }

    /**
     * Requests a one-time wake up to fire in msFromNow millis
     *
     * @param action    action to broadcast
     * @param msFromNow delay until the wake up
     * @param windowMs  allowed window after the delay
     */
    public void requestSingleWakeup(String action, long msFromNow, long windowMs) {
        PlacerLogger.debug("SmartTimer: requestSingleWakeup: action - " + action + ", msFromNow - " + msFromNow);
        // The alarm fallback uses request code 0 and records the action so cancelWakeups can
        // cancel it.
        if (shouldUseJobScheduler()) {
            scheduleJobWithAction(action, msFromNow, windowMs);
        } else {
            setActionAlarm(action, msFromNow, windowMs, 0);
        }
    }

    /**
     * Low level call which will broadcast to PlacerReceiver
     *
     * @param action      action to broadcast
     * @param delayMillis delay until the alarm
     * @param requestCode - Used to prevent cancelling of earlier requests. Pass 0 to get default behavior
     */
    public void setActionAlarm(String action, long delayMillis, long windowMs, int requestCode) {
        // FLAG_UPDATE_CURRENT with a matching action and request code makes a repeated call
        // replace the earlier alarm; a different request code keeps both.
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
        // Only the latest action is remembered, so cancelWakeups cancels just that action's code-0
        // alarm.
        lastAction = action;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Reverse lookup for a running job; returns null when the map is missing, the id is unknown or
     * the lookup throws.
     */
    @Nullable
    public String getActionByJobId(int jobId) {
        if (null == mapActionToJobId) {
            PlacerLogger.error("SmartTimer: getActionByJobId: MAP_ACTION_TO_JOB_ID is null");
            return null;
        }
        try {
            return mapActionToJobId.getByValue(jobId);
        } catch (Exception ex) {
            PlacerLogger.error("SmartTimer: getActionByJobId: exception - " + ex.getMessage());
            return null;
        }
    }

    /**
     * startTimer runs before the timestamp is saved, so timer selection measures from the previous
     * heartbeat; persisting the time lets getTimeSinceHeartbeat survive process restarts.
     */
    public void recordHeartbeat() {
        startTimer();
        lastHeartbeatTs = System.currentTimeMillis();
        PersistentData.putLong(context, "pref_name_last_heartbeat_ts", lastHeartbeatTs);
    }

    /**
     * Initializes the JobScheduler
     *
     * @param context context used to obtain the service
     */
    @TargetApi(21)
    public void loadJobScheduler(Context context) {
        try {
            // On failure jobScheduler stays null; cancelJobById and cancelAllJobs then only log,
            // and ensureJobScheduler retries the load.
            this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Exception ex) {
            PlacerLogger.error("SmartTimer: initJobScheduler: exception - " + ex.getMessage());
        }
    }

    /**
     * Pairs with markNow; the mark lives only in memory.
     */
    public long getTimeSinceMark() {
        return System.currentTimeMillis() - lastMarkTs;
    }

    public void markNow() {
        lastMarkTs = System.currentTimeMillis();
    }

    public long getTimeSinceHeartbeat() {
        // the last heartbeat is read back from preferences
        lastHeartbeatTs = PersistentData.getLong(context, "pref_name_last_heartbeat_ts", lastHeartbeatTs);
        // The in-memory value is only the fallback when nothing was persisted; with neither, the
        // result is milliseconds since the epoch.
        return System.currentTimeMillis() - lastHeartbeatTs;
    }

    /**
     * Cancels every mapped job when jobs are in use, then the timer and back-up alarms, the last
     * action's alarm and the login alarm, each matched by rebuilding its PendingIntent with the
     * same action and request code.
     */
    public void cancelWakeups() {
        PlacerLogger.warning("SmartTimer: cancelWakeups");
        if (shouldUseJobScheduler()) {
            cancelAllJobs();
        }
        stopTimer();
        if (!TextUtils.isEmpty(lastAction)) {
            Intent intent = new Intent(context, PlacerReceiver.class);
            intent.setAction(lastAction);
            intent.setPackage(context.getPackageName());
            PendingIntent alarmIntent =
                    PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);
        }
        // Request code 100 matches the alarm path of scheduleLoginAlarm.
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.LOGIN");
        intent.setPackage(context.getPackageName());
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, 100, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Builds the map if needed and cancels each job id in its forward map; a failure on one id is
     * logged and the loop continues.
     */
    @TargetApi(21)
    public void cancelAllJobs() {
        if (null != jobScheduler) {
            if (null == mapActionToJobId) {
                initActionJobIds();
            }
            if (null != mapActionToJobId) {
                Map<String, Integer> map = mapActionToJobId.asMap();
                if (null != map) {
                    for (Integer jobId : map.values()) {
                        if (null != jobId) {
                            try {
                                jobScheduler.cancel(jobId);
                                PlacerLogger.debug("SmartTimer: cancelAllJobScheduler: cancelled - " + jobId);
                            } catch (Exception ex) {
                                PlacerLogger.error("SmartTimer: cancelAllJobScheduler: exception - " + ex);
                            }
                        }
                    }
                }
            }
        } else {
            PlacerLogger.error("SmartTimer: cancelAllJobScheduler: mJobScheduler is null");
        }
    }

    /**
     * Jobs are used only on Lollipop and later and while the persisted failure count is at most 5;
     * the sixth recorded failure makes this return false.
     */
    public boolean shouldUseJobScheduler() {
        boolean ret = true;
        if (PlatformUtils.isPreLollipop()) {
            PlacerLogger.debug("SmartTimer: shouldUseJobScheduler: SDK_INT - " +
                    Build.VERSION.SDK_INT + ", return false");
            ret = false;
        } else {
            int failCount = PersistentData.getInt(context, "jobscheduler_fail_count", 0);
            if (failCount > 5) {
                PlacerLogger.error("SmartTimer: shouldUseJobScheduler: ERROR high fail count - "
                        + failCount + ", return false");
                ret = false;
            }
        }
        return ret;
    }


    /**
     * Uses timeSinceLastHeartbeat together with the discarded last location flag.
     */
    public void scheduleNextWakeupIfNeeded() {
        // 240000 ms is four minutes. Example: 180000 ms since the heartbeat with a discarded
        // location and no transition skips the heartbeat; 250000 ms, a kept location or a
        // transition in progress starts one.
        long timeSinceLastHeartbeat = getTimeSinceHeartbeat();
        /*
            A new heartbeat is skipped only when the last heartbeat was recent,
            the last location was discarded and no transition is in progress.
         */
        if ((timeSinceLastHeartbeat < 240000L && PersistentData.isLocationDiscarded(context))
                && !LocationToggler.isInTransition()) {
            PlacerLogger.debug("SmartTimer: scheduleNextWakeupIfNeeded: "
                    + "aborting, timeSinceLastHeartbeat - " + timeSinceLastHeartbeat);
        } else {
            PlacerLogger.debug("SmartTimer: scheduleNextWakeupIfNeeded: proceed to heartbeat");
            recordHeartbeat();
        }
    }

    /**
     * Two HashMaps kept in step by put, created from an instance method since this is an inner
     * class. Replacing a key's value leaves the old value's reverse entry, so getByValue can still
     * return a key for a value no longer in the forward map.
     */
    public class BiMap<K, V> {
        HashMap<K, V> forward = new HashMap<>();
        HashMap<V, K> reverse = new HashMap<>();

        V get(K key) {
            return forward.get(key);
        }

        /**
         * Returns the live forward map, so changes made through it do not reach the reverse map.
         */
        public Map<K, V> asMap() {
            return forward;
        }

        void put(K key, V value) {
            forward.put(key, value);
            reverse.put(value, key);
        }

        K getByValue(V value) {
            return reverse.get(value);
        }

        boolean containsKey(K key) {
            return forward.containsKey(key);
        }

    }

}
