package com.weldedor.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.weldedor.common.logging.Log;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtil {
    private static final String TAG = AndroidUtil.class.getSimpleName();

    private static final String OS_SYSTEM_PROPERTY_CLASS = "android.os.SystemProperties";
    private static final float MAX_SCREEN_BRIGHTNESS = 255f;
    /**
     * Anchored to a whole line such as "MemTotal:  2048000 kB"; the digit group may match nothing.
     */
    private static final Pattern TOTAL_MEMORY_PATTERN = Pattern.compile("^MemTotal:\\s*(\\d*)\\s*kB$");
    public static int BYTES_IN_KILO_BYTES = 1024;

    private AndroidUtil() {
    }

    /**
     * Return something like "MOTOROLA Droid X".
     *
     * @return the device model
     */
    @SuppressLint("DefaultLocale")
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String res;
        // startsWith is case-sensitive. Manufacturer "acme" with model "acme X1" gives "ACME X1"
        // with the whole model upper-cased; with model "X1" only the manufacturer is upper-cased.
        if (model.startsWith(manufacturer)) {
            res = model.toUpperCase();
        } else {
            res = (manufacturer.toUpperCase() + " " + model);
        }

        return res;
    }

    public static String getDeviceInfo() {
        return (getDeviceModel() + " - Version " + Build.VERSION.INCREMENTAL);
    }

    /**
     * By default, if the system property isn't set, an empty string is returned.
     *
     * @param propertyName property name to get
     * @param defaultValue default value of property
     * @return property value
     */
    public static String getSystemProperty(String propertyName, String defaultValue) {
        String res = defaultValue;

        // If no method is found or the reflective call throws, defaultValue is returned unchanged.
        Method mGet = ReflectionUtil.findMethod(OS_SYSTEM_PROPERTY_CLASS, "get");
        if (mGet != null) {
            try {
                res = (String)mGet.invoke(null, propertyName);
            }
            catch (Exception e) {
                Log.error(TAG, "Failed to get property[" + propertyName + "] value", e);
            }
        }

        return res;
    }

    public static String getSystemProperty(String propertyName) {
        return getSystemProperty(propertyName, "");
    }

    public static boolean setSystemProperty(String propertyName, String propertyValue) {
        boolean res = false;
        // Returns true only when the reflective call completed without throwing.
        Method mSet = ReflectionUtil.findMethod(OS_SYSTEM_PROPERTY_CLASS, "set");

        if (mSet != null) {
            try {
                mSet.invoke(null, propertyName, propertyValue);
                res = true;
            }
            catch (Exception e) {
                Log.error(TAG, "Failed to set value[%s] to property[%s]", propertyValue, propertyName, e);
            }
        }

        return res;
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getSerialNumber() {
        // When isSamsung matches, the serial comes from the ril.serialnumber property instead of
        // Build.SERIAL.
        return isSamsung() ? getSystemProperty("ril.serialnumber") : Build.SERIAL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getIncrementalVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getDeviceOs() {
        try {
            JSONObject ob = new JSONObject();
            ob.put("buildId", getBuildId());
            ob.put("incrementalVersion", getIncrementalVersion());
            ob.put("osVersion", getOsVersion());

            return ob.toString();
        }
        catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need no handler.
            throw new RuntimeException("Failed to format data as JSON", e);
        }
    }

    /**
     * Counts entries named cpu followed by digits, so siblings such as cpufreq or cpuidle are not
     * counted.
     */
    public static int countCpuCores() {
        int res;

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            File[] files = dir.listFiles(Lazy.CPU_FILES_FILTER);
            // listFiles returns null when the directory can't be read; the resulting exception
            // falls back to the runtime's processor count.
            res = files.length;
        }
        catch (Exception e) {
            // Fall back to the processor count reported by the runtime
            res = Runtime.getRuntime().availableProcessors();
        }

        return res;
    }

    /**
     * Returns a 0..1 ratio, or -1 if the line is missing, too short or holds a non-numeric field
     * at the indexes used.
     */
    public static float getCpuUsage() {
        float res = -1f;

        try {
            // read all unique CPU times for 'total' data
            String[] cpuSplit = IOUtil.readLine("/proc/stat").split(" ");
            long cpuIdle = Long.parseLong(cpuSplit[5]); // want 'cpu idle'
            // Indexes start at 2 because the "cpu" label is followed by two spaces, so splitting
            // on one space leaves an empty token at index 1.
            long cpuWorkTotal = Long.parseLong(cpuSplit[2]) + Long.parseLong(cpuSplit[3]) + Long.parseLong(cpuSplit[4]) +
                Long.parseLong(cpuSplit[6]) + Long.parseLong(cpuSplit[7]) + Long.parseLong(cpuSplit[8]);

            // For example, work 300 and idle 700 give 300 / 1000 = 0.3.
            res = (float) cpuWorkTotal / (cpuWorkTotal + cpuIdle);
        }
        catch (Exception e) {
            Log.warning(TAG, "Failed to read CPU usage", e);
        }

        return res;
    }

    /**
     * Reads the maximum frequency of cpu0 as reported by cpufreq.
     */
    public static long getMaximumCpuSpeed() {
        long res = 0L;

        try {
            // Any read or parse failure, including a non-numeric line, leaves 0; the value is in
            // the file's own units.
            String str = IOUtil.readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            res = Convert.toLong(Long.parseLong(str), 0L);
        }
        catch (Exception e) {
            Log.warning(TAG, "Failed to read CPU speed", e);
        }
        return res;
    }

    public static float getCurrentScreenBrightness(Context context) {
        float brightness = -1f;

        // Only an Activity has a window override; a negative value there means none is set, so the
        // system setting is read instead.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            WindowManager.LayoutParams settings = activity.getWindow().getAttributes();
            brightness = settings.screenBrightness;
        }

        if (brightness < 0) {
            ContentResolver contentResolver = context.getContentResolver();

            try {
                int percent = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                // The system setting runs 0..255, so 128 / 255 gives about 0.502. If the setting
                // is missing, -1 is returned.
                brightness = percent / MAX_SCREEN_BRIGHTNESS;
            }
            catch (Settings.SettingNotFoundException e) {
                Log.error(TAG, "Failed to read screen brightness.", e);
            }

        }

        return brightness;
    }

    public static long getTotalMemory() {
        long res = 0L;

        try {
            // Only the first line is read, so MemTotal has to be the first entry; otherwise 0 is
            // returned.
            String line = IOUtil.readLine("/proc/meminfo");
            Matcher matcher = TOTAL_MEMORY_PATTERN.matcher(line);

            if (matcher.find()) {
                String memString = matcher.group(1);
                // The cast to long comes before the multiply: 4000000 kB * 1024 = 4,096,000,000
                // bytes, which would overflow int. Empty digits parse to 0.
                res = (long) Convert.toInt(memString) * BYTES_IN_KILO_BYTES;

                Log.debug(TAG, "totalMemory = [%d Bytes]", res);
            }
        }
        catch (Exception e) {
            Log.error(TAG, "Failed to get total memory", e);
        }

        return res;
    }

    /**
     * @param context a valid context for permission checking
     * @param permission name of the permission to check
     * @return true if the calling process or this application has the specified permission, false otherwise
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean res = false;
        int result = context.checkCallingOrSelfPermission(permission);

        if (result == PackageManager.PERMISSION_GRANTED) {
            res = true;
        }
        return res;
    }

    /**
     * Generate a string that identifies the current application in the format:
     *
     *    AppName/ManifestVersionName-ManifestVersionCode (Android OsVersion)
     *
     * @param context a valid context to work with
     * @return string identifying this application, null if it's not available or on error
     * @see android.os.Build.VERSION
     */
    public static String getUserAgentString(Context context) {
        String res = null;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        try {
            // The application may not have a label
            if (appInfo.labelRes == 0 || context.getString(appInfo.labelRes) == null || context.getString(appInfo.labelRes).isEmpty()) {
                Log.warning(TAG, "Application name is not available");
            }
            else {
                // Get manifest version information
                PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);

                // join drops a null or empty versionName: label "App", versionName "1.2" and code
                // 12 give "App/1.2-12 (Android <release>)", while no versionName gives "App/12
                // (Android <release>)".
                String appVersion = join("-", pkgInfo.versionName, "" + pkgInfo.versionCode);
                String osInfo = "(Android " + getOsVersion() + ")";

                res = (context.getString(appInfo.labelRes) + "/" + appVersion + " " + osInfo);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Log warning and return null if we fail to get this information
            Log.warning(TAG, "Failed to get user agent string", e);
        }
        catch (NullPointerException e) {
            // A NullPointerException from a missing field or resource is logged and null is
            // returned.
            Log.error(TAG, "Failed to get user agent string", e);
        }

        return res;
    }

    /**
     *  Join values, skipping null or empty ones.
     */
    private static String join(String delimiter, String s1, String s2) {
        // For example, join("-", "", "12") gives "12", and two empty inputs give "".
        StringBuilder res = new StringBuilder("");

        if (s1 != null && !s1.isEmpty()) {
            res.append(s1);
        }

        if (s2 != null && !s2.isEmpty()) {
            if (res.length() != 0) {
                res.append(delimiter); // use delimiter only if needed
            }

            res.append(s2);
        }

        return res.toString();
    }

    // ----------------------------------------------------
    //  Lazy Load
    // ----------------------------------------------------

    private static class Lazy {
        /**
         * Built on the first countCpuCores call, when Lazy is initialized, and reused after that.
         */
        public static final FileFilter CPU_FILES_FILTER = new FileFilter() {
            @Override
            public boolean accept(File filePath) {
                return Pattern.matches("cpu[0-9]+", filePath.getName()); // Check if filename is "cpu", followed by one or more digits
            }
        };
    }
}
