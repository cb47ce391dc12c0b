/*
 * Part of the Tray stand-in (see TrayPreferences): moves one SharedPreferences value into a Tray
 * module; by default the SharedPreferences key is removed once it has been copied.
 */
package com.talsanix.library.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesImport implements Migration<TrayItem> {
    private final SharedPreferences preferences;
    private final String sharedPrefsKey;
    private final String trayKey;

    public SharedPreferencesImport(Context context, String sharedPrefsName, String sharedPrefsKey, String trayKey) {
        this.preferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        this.sharedPrefsKey = sharedPrefsKey;
        this.trayKey = trayKey;
    }

    @Override
    public boolean shouldMigrate() {
        return preferences.contains(sharedPrefsKey);
    }

    @Override
    public Object getData() {
        return preferences.getAll().get(sharedPrefsKey);
    }

    @Override
    public String getTrayKey() {
        return trayKey;
    }

    @Override
    public void onPostMigrate(TrayItem migratedItem) {
        preferences.edit().remove(sharedPrefsKey).apply();
    }
}
