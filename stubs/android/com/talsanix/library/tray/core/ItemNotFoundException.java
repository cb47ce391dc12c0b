/* Part of the Tray stand-in (see TrayPreferences): thrown when a key is not in the module. */
package com.talsanix.library.tray.core;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
