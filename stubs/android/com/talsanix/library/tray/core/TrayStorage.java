/* Part of the Tray stand-in (see TrayPreferences): where a module lives. */
package com.talsanix.library.tray.core;

public class TrayStorage {
    public enum Type { USER, DEVICE }
}
