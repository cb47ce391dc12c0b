/*
 * Stores typed configuration values in one private SharedPreferences file named after the package,
 * behind a process-wide singleton. Each Parameter maps to the key "group.key", and its declared
 * type picks the getter or setter used; absent keys fall back to the parameter's default. Every
 * public read also checks the stored authentication token and, once it has expired, records that
 * in TOKEN_EXPIRED. getInstance(Context) must run before the no-argument getInstance, which throws
 * otherwise.
 */
package com.weldedor.nanovisor.sin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ConfigurationProvider implements IConfigurationProvider {
    public static final String TAG = ConfigurationProvider.class.getSimpleName();
    /**
     * Created by the first getInstance(Context); the context passed to later calls is ignored.
     */
    private static ConfigurationProvider INSTANCE = null;
    /**
     * Bounds of the token substring that holds the expiry, start inclusive and end exclusive, so a
     * token needs at least 12 characters to be checked.
     */
    public static final int DATE_TOKEN_START = 4;
    public static final int DATE_TOKEN_END = 12;

    private SharedPreferences preferences;

    public static ConfigurationProvider getInstance(final Context context) {
        synchronized (ConfigurationProvider.class) {
            if (INSTANCE == null) { INSTANCE = new ConfigurationProvider(context); }
        }

        return INSTANCE;
    }

    public static ConfigurationProvider getInstance() {
        synchronized (ConfigurationProvider.class) {
            if (INSTANCE == null) {
                throw new IllegalStateException(
                        "Context provider is not initialized. Please use supply a context.");
            }
        }
        return INSTANCE;
    }

    /**
     * Shares the same preferences object, so writes through either instance are seen by both.
     */
    protected ConfigurationProvider(final ConfigurationProvider other) {
        preferences = other.preferences;
    }

    protected ConfigurationProvider(final Context context) {
        // Off the main thread the preferences are opened directly; on it the open runs in an
        // AsyncTask, but get() still blocks the caller until that task finishes.
        final boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();

        if (!onMainThread) {
            preferences = context
                    .getSharedPreferences(ConfigurationProvider.class.getPackage().getName(),
                            Context.MODE_PRIVATE);
        } else {
            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {

                    preferences = context
                            .getSharedPreferences(ConfigurationProvider.class.getPackage().getName(),
                                    Context.MODE_PRIVATE);
                    return null;
                }
            };
            task.execute();
            try {
                // If the wait is interrupted or the task fails, the error is only logged and
                // preferences may still be unset when the constructor returns.
                task.get();
            } catch (final InterruptedException e) {
                Log.error(TAG, "Failed to load configuration", e);
            } catch (final ExecutionException e) {
                Log.error(TAG, "Failed to load configuration", e);
            }
        }
    }

    public void reset() {
        // Removes every stored key, including the token and TOKEN_EXPIRED, so later reads return
        // each parameter's default.
        preferences.edit().clear().apply();
    }

    public void setConfigurationValue(final Parameter parameter, final Serializable value) {
        // The key is the group key plus the parameter key; for example NETWORK_RETRY_COUNT is
        // stored as "network.retry_count".
        final String key = parameter.toString();
        if (parameter.type == int.class) {
            final int intValue = Convert.toInt(value);
            // Each branch converts the value with Convert to the declared type and applies its own
            // edit; apply() updates memory at once and writes to disk in the background.
            preferences.edit().putInt(key, intValue).apply();
            Log.debug(TAG, "Setting [%s = %d]", key, intValue);
        } else if (parameter.type == String.class) {
            final String stringValue = Convert.toString(value);
            preferences.edit().putString(key, stringValue).apply();
            Log.debug(TAG, "Setting [%s = %s]", key, stringValue);
        } else if (parameter.type == float.class) {
            final float floatValue = Convert.toFloat(value);
            preferences.edit().putFloat(key, floatValue).apply();
            Log.debug(TAG, "Setting [%s = %f]", key, floatValue);
        } else if (parameter.type == long.class) {
            final long longValue = Convert.toLong(value);
            preferences.edit().putLong(key, longValue).apply();
            Log.debug(TAG, "Setting [%s = %d]", key, longValue);
        } else if (parameter.type == boolean.class) {
            final boolean booleanValue = Convert.toBoolean(value);
            preferences.edit().putBoolean(key, booleanValue).apply();
            Log.debug(TAG, "Setting [%s = %b]", key, booleanValue);
        } else if (parameter.type == String[].class) {
            final String[] stringArrary = (String[])value;
            // Arrays are stored as a set, so duplicates collapse and the element order is not kept
            // when the value is read back.
            final Set<String> stringSet = new HashSet<String>(Arrays.asList(stringArrary));
            preferences.edit().putStringSet(key, stringSet).apply();
            Log.debug(TAG, "Setting [%s = %s]", key, Convert.toString(stringArrary));
        } else {
            throw new UnsupportedOperationException(
                    "Parameter triggerType [" + parameter.type + "] is not valid");
        }
    }

    public boolean hasConfiguredValue(final Parameter parameter) {
        final String key = parameter.toString();
        return preferences.contains(key);
    }

    @SuppressWarnings("unchecked")
    private <T> T doGetConfigurationValue(final Parameter parameter) {
        // The default is returned unchanged when the key is absent, so it is null for parameters
        // that declare a null default.
        Serializable result = parameter.defaultValue;
        final String key = parameter.toString();
        if (preferences.contains(key)) {
            if (parameter.type == int.class) {
                result = preferences.getInt(key, 0);
            } else if (parameter.type == String.class) {
                result = preferences.getString(key, null);
            } else if (parameter.type == float.class) {
                result = preferences.getFloat(key, 0);
            } else if (parameter.type == long.class) {
                result = preferences.getLong(key, 0);
            } else if (parameter.type == boolean.class) {
                result = preferences.getBoolean(key, false);
            } else if (parameter.type == String[].class) {
                // Rebuilds an array from the stored set in the set's iteration order.
                final Set<String> valueSet = preferences.getStringSet(key, null);
                int index = 0;
                String[] valueArray = new String[valueSet == null ? 0 : valueSet.size()];
                for (final String value : valueSet) {
                    valueArray[index++] = value;
                }
                result = valueArray;
            } else {
                throw new UnsupportedOperationException(
                        "Parmeter triggerType [" + parameter.type + "] is not valid");
            }
        }
        return (T) result;
    }

    @Override
    public <T> T getConfigurationValue(final Parameter parameter) {
        // For a parameter other than the token, the token is read through this same method, so the
        // expiry check runs once inside that call and once more here.
        final T value = doGetConfigurationValue(parameter);
        final String authToken;
        if (parameter == Parameter.AUTHENTICATION_TOKEN) {
            authToken = (String)value;
        } else {
            // The recursive read takes the token branch above, so the recursion stops after one
            // level.
            authToken = getConfigurationValue(Parameter.AUTHENTICATION_TOKEN);
        }
        // TOKEN_EXPIRED is read with doGetConfigurationValue to avoid another pass through this
        // check; once it is true the check is skipped, so the flag is set only on the first failed
        // validation.
        final boolean tokenExpired = (boolean)doGetConfigurationValue(Parameter.TOKEN_EXPIRED);
        // A null token, which is the default, is never marked as expired.
        if (!tokenExpired && authToken != null && !validateAuthToken(authToken)) {
            Log.info(TAG, "Authentication token has expired");
            setConfigurationValue(Parameter.TOKEN_EXPIRED, true);
        }
        return value;
    }

    /**
     * Returns false for a null token or one shorter than 12 characters, and true only when the
     * expiry is strictly later than the current time.
     */
    public static boolean validateAuthToken(final String authToken) {
        boolean valid = false;
        /*
         * Characters [4:12] of the token hold the expiry time as a hex number of seconds since
         * the epoch; it is multiplied by 1000 and compared with the current time.
         */
        if (authToken != null && authToken.length() >= DATE_TOKEN_END) {
            final String expiryHexString = authToken.substring(DATE_TOKEN_START, DATE_TOKEN_END);
            final long expiryTimeUtc = 1000L * Convert.toLongFromHex(expiryHexString);
            final Date expiryTime = new Date(expiryTimeUtc);
            final Date now = new Date();
            if (expiryTime.compareTo(now) > 0) {
                valid = true;
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Writes only when the parameter is declared boolean, then reads the value back through
     * getConfigurationValue for the log, which also runs the token check; for any other type
     * nothing is stored and a message is only logged.
     */
    public void setBooleanField(final Parameter parameter, final boolean booleanValue) {
        final String key = parameter.toString();
        if (parameter.type == boolean.class) {
            preferences.edit().putBoolean(key, booleanValue).apply();
            Log.debug(TAG, "Set [%s = %b]", key, booleanValue);
            boolean enabled = getConfigurationValue(parameter);
            Log.debug(TAG, "retrieved [%s = %b]", key, enabled);
        } else {
            Log.debug(TAG, "parameter type is not boolean");
        }
    }

    /**
     * Works like setBooleanField, but for parameters declared as int.
     */
    public void setIntField(final Parameter parameter, final int intValue) {
        final String key = parameter.toString();
        if (parameter.type == int.class) {
            preferences.edit().putInt(key, intValue).apply();
            Log.debug(TAG, "Set [%s = %d]", key, intValue);
            final int retrievedValue = getConfigurationValue(parameter);
            Log.debug(TAG, "retrieved [%s = %d]", key, retrievedValue);
        } else {
            Log.debug(TAG, "parameter type is not int");
        }
    }
}
