/*
 * Stand-in for the Tray preferences library (net.grandcentrix.tray 0.12, carried relocated by the
 * SDK and served by no registry): a versioned key-value module kept in a SharedPreferences file of
 * its own ("tray_<module>"), values stored as text the way Tray stores them. Only the members that
 * PersistentData calls.
 */
package com.talsanix.library.tray;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsanix.library.tray.core.ItemNotFoundException;
import com.talsanix.library.tray.core.Migration;
import com.talsanix.library.tray.core.TrayItem;
import com.talsanix.library.tray.core.TrayStorage;

public class TrayPreferences {
    private static final String VERSION_KEY = "tray_module_version";

    private final Context context;
    private final String module;
    private final SharedPreferences store;

    public TrayPreferences(Context context, String module, int version, TrayStorage.Type type) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.module = module;
        this.store = this.context.getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        int stored = context.getSharedPreferences("tray_" + module + "_meta", Context.MODE_PRIVATE).getInt(VERSION_KEY, 0);
        if (stored == 0) {
            onCreate(version);
        } else if (stored < version) {
            onUpgrade(stored, version);
        }
        if (stored != version) {
            context.getSharedPreferences("tray_" + module + "_meta", Context.MODE_PRIVATE).edit().putInt(VERSION_KEY, version).commit();
        }
    }

    /** Called once, when the module is first created at the given version. */
    protected void onCreate(int initialVersion) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    public Context getContext() {
        return context;
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public String getString(String key) throws ItemNotFoundException {
        if (!store.contains(key)) {
            throw new ItemNotFoundException("key '" + key + "' not found in module " + module);
        }
        return store.getString(key, null);
    }

    public int getInt(String key) throws ItemNotFoundException {
        return Integer.parseInt(getString(key));
    }

    public long getLong(String key) throws ItemNotFoundException {
        return Long.parseLong(getString(key));
    }

    public boolean getBoolean(String key) throws ItemNotFoundException {
        return Boolean.parseBoolean(getString(key));
    }

    /** Copies each migration's value into this module under its tray key, then reports it back. */
    @SafeVarargs
    public final void migrate(Migration<TrayItem>... migrations) {
        for (Migration<TrayItem> migration : migrations) {
            if (!migration.shouldMigrate()) {
                continue;
            }
            Object data = migration.getData();
            String value = (data == null) ? null : String.valueOf(data);
            put(migration.getTrayKey(), value);
            migration.onPostMigrate(new TrayItem(module, migration.getTrayKey(), value));
        }
    }
}
