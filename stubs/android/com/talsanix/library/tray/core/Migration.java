/* Part of the Tray stand-in (see TrayPreferences): one value to move into a module. */
package com.talsanix.library.tray.core;

public interface Migration<T> {
    boolean shouldMigrate();
    Object getData();
    String getTrayKey();
    void onPostMigrate(T migratedItem);
}
