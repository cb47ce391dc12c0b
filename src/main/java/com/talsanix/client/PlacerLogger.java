/*
 * Routes SDK log messages, when logging is switched on, to three places: an in-memory text buffer,
 * a remote logging service reached through RemoteLogger, and a text file in the public Downloads
 * directory. Every level method (e, d, i, v, w) checks the mDoLog flag, appends the raw message to
 * the buffer through userLog, then sends a timestamped, formatted copy to RemoteLogger.
 * writeToFile later appends the whole buffer to the log file and empties it. initRemoteLogger
 * reads stored settings, configures RemoteLogger and registers a broadcast receiver whose network,
 * idle and airplane events trigger remote flushes and file writes. All state is static and shared
 * by every caller in the process.
 */
package com.talsanix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only logging facade; level methods return -1 when logging is off and 0 once the message
 * has been handed on.
 */
public class PlacerLogger {
    public static final String TAG = "PlacerSDK";
    private static final String EMPTY = "";
    /**
     * Shared timestamp formatter whose pattern ends in a space, so callers can concatenate the
     * message directly. SimpleDateFormat is not thread-safe, so format is overridden only to make
     * it synchronized and serialize concurrent callers.
     */
    private static final SimpleDateFormat sDdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US) {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, java.text.FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    /**
     * Start time in epoch milliseconds for printStopper. It stays 0 until resetStopper runs, so an
     * earlier printStopper reports the time elapsed since the epoch.
     */
    private static long mStopperStartAt;
    /**
     * Master switch checked by almost every method here; it changes only through toggle.
     */
    private static boolean mDoLog = false;
    /**
     * In-memory log that userLog appends to, writeToFile copies into the file, and clearUserLog
     * replaces with a fresh builder.
     */
    private static StringBuilder mStringBuilder = new StringBuilder();

    /**
     * Set only after initRemoteLogger has called RemoteLogger.init, which needs a non-empty stored
     * hostname.
     */
    private static boolean didInit = false;

    /**
     * Channel key passed unchanged to RemoteLogger.init.
     */
    private static final String remoteAndroidChannelKey = "YOUR_REMOTE_LOGGER_KEY";
    /**
     * Receiver built by registerLoggerWifiConnectionChange and kept so unregisterWifiStateReceiver
     * can remove it.
     */
    public static BroadcastReceiver bcastReceiver;

    /**
     * Delete log file, if exists
     */
    public static void deleteLogFile() {
        try {
            // Uses the package-specific name once it is set. That name is at least 20 characters
            // long, while "PlacerSDK.txt" has 13, so the length test separates the two.
            String logFileName = (APP_SPECIFIC_LOG_FILE_NAME != null &&
                    APP_SPECIFIC_LOG_FILE_NAME.length() > 14)
                    ? APP_SPECIFIC_LOG_FILE_NAME
                    : LOG_FILE_NAME;
            // Any failure, such as missing storage access, is swallowed by the catch below, so a
            // deletion attempt never reaches the caller as an error.
            File logfile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), logFileName);
            if (logfile.exists()) {
                logfile.delete();
            }
        } catch (Exception e) {
            // don't crash at all
        }
    }

    /**
     * Only acts while logging is on. getLogFile(false, null) never creates the file, and a missing
     * file reports length 0, so a missing file is never reset.
     */
    public static void deleteLogFileIfSizeExceeds(long maxBytes) {
        if (!isOn()) {
            return;
        }

        File logFile = getLogFile(false, null);
        if (logFile == null) {
            return;
        }
        if (logFile.length() > maxBytes) {
            resetLogFile();
        }
    }

    /**
     * Synchronized read of the flag that initIfNeeded checks before calling initRemoteLogger a
     * second time.
     */
    public static synchronized boolean didInit() {
        return didInit;
    }

    /**
     * Log Volley errors.
     */
    public static int e(VolleyError error) {
        // When the server answered, logs its status code and body, decoding the body bytes with
        // the platform default charset. Otherwise only the error message is logged.
        if (null != error.networkResponse) {
            String str = "Network error. statusCode=" + error.networkResponse.statusCode + " data=" + new String(error.networkResponse.data);
            return e(str);
        } else {
            return e(error.getMessage());
        }
    }

    /**
     * Just log the exception.
     */
    public static int e(Exception ex) {
        // Buffers only the exception message, while RemoteLogger receives the exception object
        // itself, so it can include more detail than the text.
        if (!mDoLog) return -1;
        userLog(ex.getMessage());
        Date date = new Date();
        // The timestamp is sent as the message text here, and the exception goes as a separate
        // argument.
        RemoteLogger.error(TAG, sDdateFormat.format(date), ex);
        return 0;
    }

    public static int e(String msg) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.error(TAG, sDdateFormat.format(date) + msg);
        return 0;
    }

    /**
     * The buffer receives msg before formatting, while the remote copy gets format(msg, args). For
     * example, "id=%d" with 7 is buffered as "id=%d" and sent remotely as "...SSS id=7".
     */
    public static int e(String tag, String msg, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.error(TAG, sDdateFormat.format(date) + format(msg, args));
        return 0;
    }

    /**
     * Same pattern as the other level methods: the buffer receives msg and RemoteLogger receives
     * the timestamped msg plus the throwable.
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.error(TAG, sDdateFormat.format(date) + msg, tr);
        return 0;
    }

    /**
     * Single-argument debug entry, used by most internal messages here, so those lines land both
     * in the buffer and remotely.
     */
    public static int d(String message) {
        if (!mDoLog) return -1;
        userLog(message);
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + message);
        return 0;
    }

    public static int d(String tag, String msg, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + format(msg, args));
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + msg, tr);
        return 0;
    }

    /**
     * The formatted text and the throwable are sent together; the buffer still receives only the
     * raw msg.
     */
    public static int d(String tag, String msg, Throwable tr, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + format(msg, args), tr);
        return 0;
    }

    public static int i(String msg) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.info(TAG, sDdateFormat.format(date) + msg);
        return 0;
    }

    public static int i(String tag, String msg, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.info(TAG, sDdateFormat.format(date) + format(msg, args));
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.info(TAG, sDdateFormat.format(date) + msg, tr);
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.info(TAG, sDdateFormat.format(date) + format(msg, args), tr);
        return 0;
    }

    /**
     * Verbose entries follow the same buffering and remote path as the other levels, at
     * RemoteLogger's verbose level.
     */
    public static int v(String tag, String msg, Object... args) {
        if (!mDoLog) return -1;
        Date date = new Date();
        userLog(msg);
        RemoteLogger.verbose(TAG, sDdateFormat.format(date) + format(msg, args));
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (!mDoLog) return -1;
        Date date = new Date();
        userLog(msg);
        RemoteLogger.verbose(TAG, sDdateFormat.format(date) + msg, tr);
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.verbose(TAG, sDdateFormat.format(date) + format(msg, args), tr);
        return 0;
    }

    /**
     * Word-named aliases that forward to the one-argument level methods and return their results.
     */
    public static int debug(String msg) { return d(msg); }
    public static int error(String msg) { return e(msg); }
    public static int warning(String msg) { return w(msg); }

    /**
     * Warnings go to the buffer and to RemoteLogger.warn with the same timestamp prefix.
     */
    public static int w(String msg) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.warn(TAG, sDdateFormat.format(date) + msg);
        return 0;
    }

    public static int w(String tag, String msg, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.warn(TAG, sDdateFormat.format(date) + format(msg, args));
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.warn(TAG, sDdateFormat.format(date) + msg, tr);
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr, Object... args) {
        if (!mDoLog) return -1;
        userLog(msg);
        Date date = new Date();
        RemoteLogger.warn(TAG, sDdateFormat.format(date) + format(msg, args), tr);
        return 0;
    }

    /**
     * Writes to logcat whatever the switch says, then goes through e, which does nothing more
     * while logging is off. The result is 0 in both cases.
     */
    public static int errorWithLogcat(String msg) {
        Log.e(TAG, msg);
        e(msg);
        return 0;
    }

    /**
     * Records method entry remotely only, not in the buffer. Depth 4 is meant to point past this
     * method and the stack-walking frames to the method that called enter.
     */
    public static int enter() {
        if (!mDoLog) return -1;
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + getMethodName(4) + "() enter");
        return 0;
    }

    /**
     * Same as enter() with the caller's argument text appended after "Arguments:".
     */
    public static int enter(String arguments) {
        if (!mDoLog) return -1;
        Date date = new Date();
        RemoteLogger.debug(TAG, sDdateFormat.format(date) + getMethodName(4) + "() enter. Arguments:" + arguments);
        return 0;
    }


    public static String getCallingMethodName() {
        /* Get the stack trace. */
        return getMethodName(4);
    }

    /**
     * Indexes into the current thread's stack trace, whose first entries are the stack-walking
     * calls themselves. A depth at or past the array length throws ArrayIndexOutOfBoundsException.
     */
    public static String getMethodName(final int depth) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[depth].getClassName() + ": " + ste[depth].getMethodName();
    }

    public static void handleException(Exception e) {
        handleException(e, true);
    }

    /**
     * Logcat output happens even when logging is off. String.valueOf turns a null message into
     * "null". Anything thrown while logging is caught and dropped, so reporting an error never
     * raises a new one.
     */
    public static void handleException(Exception e, boolean logToRemote) {
        try {
            Log.e(TAG, String.valueOf(e.getMessage()));
            if (logToRemote) {
                e(e);
            }
        } catch (Exception Ex) {
            //do not log this since you got an error.
            return;
        } catch (Throwable error) {
            //do not log this since you got an error.
            return;
        }
    }

    /**
     * Wraps the throwable so it follows the Exception path, with remote logging enabled.
     */
    public static void handleException(Throwable th) {
        handleException(new Exception(th));
    }

    /**
     * The CharSequence is cast to String, so other CharSequence types throw ClassCastException.
     * The result is the value of the second Log.e call.
     */
    @Deprecated
    public static int temp(CharSequence charSequence) {
        if (!mDoLog) return -1;
        Log.e(TAG, (String) charSequence);
        return Log.e("TEMP", (String) charSequence);
    }

    @Deprecated
    public static int temp() {
        // Returns 0 instead of -1 when logging is off, unlike the other gated methods.
        if (!mDoLog) return 0;
        Log.e(TAG, "TEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMP");
        return Log.e("TEMP", "TEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMP");
    }

    @Deprecated
    public static int temp(String text) {
        if (!mDoLog) return -1;
        Log.e(TAG, text);
        return Log.e("TEMP", text);
    }

    /**
     * Returns the given prefix followed by the time elapsed since the last resetStopper() call.
     * Example:
     * PlacerLogger.resetStopper();
     * ... long running task
     * PlacerLogger.d(PlacerLogger.printStopper("load night braking"));
     *
     * @param startTag prefix before stopper
     * @return msg, ex. "load night braking took 402 ms"
     */
    public static String printStopper(final String startTag) {
        // Elapsed time is the current clock minus the value stored by resetStopper. For example, a
        // stored value of 1000 read at 1402 gives "load took 402 ms".
        final long millis = System.currentTimeMillis() - mStopperStartAt;
        return startTag + " took " + millis + " ms";
    }

    /**
     * Call this before a task to start measuring its execution time.
     * Then use printStopper() to get the elapsed time.
     */
    public static void resetStopper() {
        mStopperStartAt = System.currentTimeMillis();
    }


    /**
     * Bin the previously recorded log messages.
     */
    private static synchronized void clearUserLog() {
        // Dropping the builder, rather than clearing it, discards every buffered line at once.
        // Synchronized like userLog and getUserLogData, so a concurrent append cannot land in the
        // old builder.
        mStringBuilder = new StringBuilder();
        return;
    }

    /**
     * If the logging has been turned on.
     */
    public static boolean isOn() {
        return mDoLog;
    }

    /**
     * Append the message, with time, process id and thread id, to the in-memory log.
     */
    public static synchronized void userLog(String message) {
        // Each entry reads "timestamp (pid/tid): message" followed by a newline. Nothing is
        // buffered while logging is off, and an append failure is reported remotely instead of
        // being thrown.
        if (!mDoLog) return;
        try {
            Calendar now = Calendar.getInstance();
            mStringBuilder.append(sDdateFormat.format(now.getTime()) +
                    " (" + android.os.Process.myPid() + "/" + android.os.Process.myTid() +
                    "): " + message);
            mStringBuilder.append("\n");
        } catch (Exception ex) {
            RemoteLogger.error(TAG, "Logging exception during append: " + ex.getMessage());
        }
    }

    /**
     * Return the message log.
     */
    public static synchronized String getUserLogData() {
        // Returns a snapshot of the buffer without clearing it; writeToFile does the clearing.
        return (mStringBuilder.toString());
    }

    /**
     * Directly append a single timestamped message to the log file
     */
    public static void userLogFile(String TAG, String msgtitle, String message) {
        if (!mDoLog) return;

        // Bypasses the buffer and appends one line straight to the file. The line is stamped with
        // Date.toString rather than the shared formatter.
        String msg = Calendar.getInstance().getTime().toString() + " : " +  message;

        // Creates the file if needed; null means creation failed, and the message is dropped.
        File file = getLogFile(true, null);
        if (file == null) {
            return;
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.append(msg);
            bufferedWriter.newLine();
            // Closing in the finally block as well covers the case where append throws before this
            // line. A second close of a BufferedWriter has no effect.
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Turn the log messages on and off
     */
    public static void toggle(boolean doLog) {
        // The confirmation goes through d after the flag is set, so it is the first line buffered
        // in the new logging session.
        mDoLog = doLog;
        if (doLog) {
            d("PlacerLogger: Logs turned on");
        }
    }

    /**
     * Turns logging on and initializes the remote logger,
     * if the stored settings ask for logs and logging is still off.
     *
     * @param ctx
     */
    public static void initIfNeeded(Context ctx) {
        // Acts only when the stored setting asks for logs and logging is still off. Remote setup
        // runs only if no earlier initRemoteLogger has completed.
        if (PersistentData.getPrintLogs(ctx)) {
            if (!isOn()) {
                PlacerLogger.toggle(true);
                if (!didInit()) {
                    PlacerLogger.initRemoteLogger(ctx);
                }
            }
        }
    }


    public static void initRemoteLogger(Context context) {
        if (mDoLog) {
            Log.d(TAG, "Placer logger init");
        }
        // Fixes the package-specific file name early, so later getLogFile calls without a context
        // still find it.
        if (context != null && APP_SPECIFIC_LOG_FILE_NAME == null) {
            updateLogFileNameWithPackage(context);
        }

        // Static RemoteLogger settings are applied on every call, including when no hostname is
        // stored.
        RemoteLogger.setDebugMode(false);

        RemoteLogger.setEnabled(true);

        RemoteLogger.setSdkVersion("2.7.6.89");

        RemoteLogger.setBuildNumber(0);

        // Without a hostname the method stops after logging the error, skipping init, the receiver
        // and the didInit flag.
        String loggerHostname = PersistentData.getLoggerHostname(context);
        if (TextUtils.isEmpty(loggerHostname)) {
            e("PlacerLogger: initRemoteLogger: loggerHostname is empty or null. remote logging will not function as expected.");
        } else {
            RemoteLogger.init(context, remoteAndroidChannelKey, loggerHostname);
            // Location collection is turned on only when the configuration does not select the
            // alternate location option.
            RemoteLogger.setCollectLocation(!PlacerConfiguration.getInstance().isOptionUseAlternateLocation());

            String placerDeviceId = PersistentData.readDeviceId(context);
            if (mDoLog) {
                PlacerLogger.d(TAG, "Placer logger init: placerDeviceId - " + placerDeviceId);
            }
            // The stored device id is attached as a custom attribute only when one exists.
            if (null != placerDeviceId) {
                Map<String, String> customParams = new HashMap<>();
                customParams.put("attr_1", placerDeviceId);
                RemoteLogger.setCustomAttributes(customParams);
            }

            // Registration is skipped inside that method when logging is off, so calling
            // initRemoteLogger before toggle(true) leaves no receiver registered.
            registerLoggerWifiConnectionChange(context);

            didInit = true;

            if (mDoLog) {
                Log.d(TAG, "Placer logger init: finish");
            }
        }
    }

    /**
     * Flush logs to server once every 23 hours, or right away when forced.
     */
    public static void flushToServer(Context context, boolean force) {
        // While off, only the error call runs, and it does nothing either because logging is off.
        if (!PlacerLogger.isOn()) {
            PlacerLogger.e("PlacerLogger: flushToServer: trying to flush, but logger is OFF");
            return;
        }
        PlacerLogger.d("PlacerLogger: flushToServer: last time logs flushed to server: " + PersistentData.getLastFlushLogsToServer(context));
        long now = System.currentTimeMillis();
        // A forced flush ignores the interval but still records the time, which restarts the
        // 23-hour wait.
        if (force) {
            RemoteLogger.flush();
            PersistentData.setLastFlushLogsToServer(context, now);
            return;
        }
        // 23 hours
        if ((now - PersistentData.getLastFlushLogsToServer(context)) < 82800000L) {
            return;
        }

        RemoteLogger.flush();
        PersistentData.setLastFlushLogsToServer(context, now);
    }


    /**
     * A null format becomes an empty result. If String.format throws, for example on a mismatched
     * argument type, a warning is logged and the unformatted text is returned.
     */
    private static String format(final String format, Object... args) {
        String ret;
        try {
            if (format != null) {
                ret = String.format(format, args);
            } else {
                ret = String.format(EMPTY, args);
            }
        } catch (final RuntimeException e) {
            // use format string without args
            w(TAG, sDdateFormat.format(new Date()) + "format error. reason=%s, format=%s", e.getMessage(), format);
            ret = format;
        }
        return ret;
    }


// ========== FILE LOGGING HANDLER ========== //
// #######################################################
    // File which will contain our logs
    private static final String LOG_FILE_NAME = "PlacerSDK.txt";
    private static String APP_SPECIFIC_LOG_FILE_NAME = null;
    // maximum size for log file
    private static long LOGGER_CONST_MAX_FILE_BYTES = 3 * 8 * 1024 * 1024L; // 24 MB

    /**
     * Passing a context lets the package-specific name be set first. The returned File can point
     * to a missing file unless createNewIfNotExists is true.
     */
    private static File getLogFile(boolean createNewIfNotExists, Context context) {
        String logFileName = LOG_FILE_NAME;
        if (context != null && APP_SPECIFIC_LOG_FILE_NAME == null) {
            updateLogFileNameWithPackage(context);
        }
        // Same rule as deleteLogFile: only a name longer than the 13-character default replaces
        // it.
        if (APP_SPECIFIC_LOG_FILE_NAME != null && APP_SPECIFIC_LOG_FILE_NAME.length() > 14) {
            logFileName = APP_SPECIFIC_LOG_FILE_NAME;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), logFileName);
        // create if log does not exist
        if ( !file.exists() ) {
            // Null is returned only when creation was requested and failed, so callers that pass
            // false always get a File.
            if (createNewIfNotExists) {
                try {
                    file.createNewFile();
                } catch ( IOException e ) {
                    PlacerLogger.e("PlacerSDK", "Failed to create logfile '%s': %s", file.getAbsolutePath(), e);
                    file = null;
                }
            }
        }
        return file;
    }
    // #######################################################

    public static void resetLogFile() {
        // Deletes the current log file if present; the next getLogFile(true, ...) call starts a
        // new empty one.
        File existingFile = getLogFile(false, null);
        if (existingFile == null) {
            return;
        }
        // delete existing file
        existingFile.delete();
    }
// #######################################################

    private static void updateLogFileNameWithPackage(Context context) {
        // Sets the name once; later calls leave an existing name unchanged. Any error keeps the
        // default name.
        try {
            if (null == APP_SPECIFIC_LOG_FILE_NAME) {
                String packageName = context.getApplicationContext().getPackageName();
                // For example, package "com.example.app" gives "PlacerSDK-com.example.app.txt".
                // Names of five characters or fewer keep the default file.
                if (packageName != null && packageName.length() > 5) {
                    APP_SPECIFIC_LOG_FILE_NAME = LOG_FILE_NAME.replace(".txt", "-" + packageName + ".txt");
                }
            }
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Handle log file operations
     */
    public static void handleLogFile(String cause) {
        // Checks the size before writing, so a file over the 24 MB limit (25,165,824 bytes) is
        // deleted first and the new buffer starts a fresh file.
        if (!isOn()) return;

        /* Removing old log if too big */
        deleteLogFileIfSizeExceeds(LOGGER_CONST_MAX_FILE_BYTES);

        /* saving */
        writeToFile(cause);
    }

    /**
     * Synchronized, so concurrent triggers, such as receiver events and sendLog, append whole
     * buffers one after another.
     */
    public static synchronized void writeToFile(String cause) {
        if (!isOn()) return;

        BufferedWriter bufferedWriter = null;
        try {
            // Logged before the buffer is read, so this closing line is the last entry written for
            // the session.
            PlacerLogger.d("<<< Closing log file >>> reason - " + cause);
            File logFile = getLogFile(true, null);
            if (logFile == null) {
                return;
            }

            FileWriter fileWriter = new FileWriter(logFile, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Appends the buffer with its existing newlines. The finally block then clears the
            // buffer in every case, including when this write fails, so those lines are not
            // written twice.
            bufferedWriter.write(getUserLogData());
            bufferedWriter.close();
        } catch ( Throwable e ) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
            /* PlacerLogger.clearUserLog() so that next time when log file is created,
             you'll have to debug only the latest session's logs */
            PlacerLogger.clearUserLog();
        }
    }
// #######################################################

    /**
     * Registers a broadcast receiver for Wi-Fi supplicant state, device idle, power save
     * and airplane mode changes, which flushes and writes the logs.
     *
     * @param appContext - Application Context
     */
    public static void registerLoggerWifiConnectionChange(final Context appContext) {
        // One receiver handles three groups of actions. Any action the filter below does not
        // include never reaches it.
        bcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    PlacerLogger.d("PlacerLogger: registerWifiConnectionChange: onReceive: intent was null");
                    return;
                }
                String action = intent.getAction();
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Only a completed Wi-Fi association triggers a forced remote flush and a file
                    // write. Other supplicant states are ignored.
                    if (null != newState && newState == SupplicantState.COMPLETED) {
                        PlacerLogger.d("PlacerLogger: registerWifiConnectionChange: [+] SupplicantState.COMPLETED");
                        flushToServer(appContext, true);
                        writeToFile("PlacerLogger: onReceive");
                    }
                }
                if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action) || PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                    try {
                        // These power events can also turn logging on when the stored setting asks
                        // for it, before the device state is logged.
                        initIfNeeded(context.getApplicationContext());

                        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        PlacerLogger.d("PlacerLogger: registerWifiConnectionChange: onReceive: action - " + action
                                + ", isDeviceIdleMode - " + powerManager.isDeviceIdleMode()
                                + ", isPowerSaveMode - " + powerManager.isPowerSaveMode());
                    } catch (Exception e) {
                        PlacerLogger.e("PlacerLogger: registerWifiConnectionChange: onReceive: exception - " + e.getMessage());
                    }
                    // Runs even when the block above failed, so the buffer is saved on every idle
                    // or power-save change.
                    writeToFile("PlacerLogger: onReceive");
                }
                // Logs the boolean "state" extra, defaulting to false when it is absent, then
                // writes the buffer.
                if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    PlacerLogger.d("PlacerLogger:  registerWifiConnectionChange: onReceive: action - " + action
                            + ", isAirplaneModeOn - " + intent.getBooleanExtra("state", false));
                    writeToFile("PlacerLogger: onReceive");
                }
            }
        };
        // Nothing is registered while logging is off.
        if (!isOn() || bcastReceiver == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The idle, power-save and airplane actions are added only on API 23 and later. Earlier
        // versions receive supplicant changes only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 - device idle mode
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            // Android 6 - power save mode
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }
        // Registered on the caller's context, which must be the one later passed to
        // unregisterWifiStateReceiver.
        appContext.registerReceiver(bcastReceiver, intentFilter);
        d("PlacerLogger.registerWifiConnectionChange broadcast receiver registered");
    }

    /**
     * Unregisters the registered broadcast receiver.
     */
    public static synchronized void unregisterWifiStateReceiver(Context appContext) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and only logged.
        if (bcastReceiver != null) {
            try {
                appContext.unregisterReceiver(bcastReceiver);
            } catch (IllegalArgumentException exception) {
                // The receiver was not registered, never mind.
                PlacerLogger.d("PlacerLogger: unregisterWifiStateReceiver: exception - " + exception.getMessage());
            }
        }
    }

    /**
     * Writes the buffer to the file, then offers the file to a mail app through the system
     * chooser.
     */
    public static void sendLog(Context appContext, String emailText, String emailSubject, String emailTo) {
        writeToFile("PlacerLogger: sendLog");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo}); // recipients

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        // Passes the context so the package-specific file name is used even if it was never set
        // before.
        File file = getLogFile(false, appContext);
        if (file != null) {
            Uri uri = Uri.fromFile(file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starts the chooser only when some activity can handle the intent. Any failure to
            // start it goes to logcat only.
            if (emailIntent.resolveActivity(appContext.getPackageManager()) != null) {
                try {
                    appContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (Exception e) {
                    Log.e(TAG, "PlacerLogger: sendLog: exception - " + e.getMessage());
                }
            }
        }
    }
}
