package com.zalreza.utilities;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Diskcached caches a String with a given key onto the filesystem.
 * 
 */
public class Diskcached {
    /**
     * Cache limit in bytes: 2,560,000 bytes is about 2.44 MiB. Older entries are evicted past it.
     */
    private static final long MAX_SIZE = 2560000;
    /**
     * DiskLruCache discards existing entries when this version changes.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per key, which is why get and put use index 0.
     */
    private static final int VALUE_COUNT = 1;
    private static DiskLruCache mDiskCache;

    /**
     * Gets a string given a key. Calling getString should be called off of the
     * UI thread.
     * 
     * @param key
     *            A lookup key for a string.
     * @return The saved string, or null if none was saved.
     */
    public static synchronized String getString(String key) {
        // Returns null before setup, after a failed setup, or on an IOException.
        String result = null;
        if (mDiskCache == null) {
            return result;
        }
        try {
            DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
            if (snapshot != null) {
                result = snapshot.getString(0);
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Puts a string into disk cache. Calling putString should be done on a non
     * UI thread.
     * 
     * @param key
     *            Unique identifier that can later be used to <i>getString</i>
     * @param value
     *            Content of the String.
     * @return The boolean value based on whether or not the String was saved.
     */
    public static synchronized boolean putString(String key, String value) {

        // Returns false before setup or on an IOException.
        boolean result = false;
        if (mDiskCache == null) {
            return result;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(key);
            editor.set(0, value);
            mDiskCache.flush();
            editor.commit();
            result = true;
        } catch (IOException e) {
            if (editor != null) {
                try {
                    editor.abort();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Called once when the user of this class is retrieved a valid Context.
     * Sets up the Diskcache. Should be called on the UI thread.
     * 
     * @param context
     *            The application context
     */
    public static synchronized void setup(Context context) {
        // Repeated calls are no-ops once the cache is open. A null context is ignored, so setup
        // can be retried later.
        if (mDiskCache != null) {
            return;
        }
        if (context == null) {
            return;
        }
        // External cache is preferred. getExternalCacheDir returns null when external storage is
        // unavailable, so internal cache is used then.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        try {
            mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT,
                    MAX_SIZE);
        } catch (IOException e) {
            // A failed open leaves the cache disabled; reads return null and writes return false.
            mDiskCache = null;
        }
    }
}
