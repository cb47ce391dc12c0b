/*
 * Process-wide cache of up to 1000 entries whose values are held only through weak references, so
 * a present key can still return null once the value has been garbage collected. All access is
 * synchronized on the class.
 */
package com.zalreza.utilities;

import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import java.lang.ref.WeakReference;

public final class Memcached {
    public static final int MEMORYCACHESIZE = 1000;

    private static final LruCache<String, WeakReference<Object>> mMemoryCache = new LruCache<>(MEMORYCACHESIZE);

    public enum Keys {
        CURRENTMOMENT
    }

    private Memcached() {
    }

    public static synchronized Object get(@NonNull String key) {
        Object finalResult = null;
        // A null result comes both from an absent key and from a collected value.
        final WeakReference<Object> result =  mMemoryCache.get(key);

        if(result != null)
            finalResult = result.get();

        return finalResult;
    }

    public static synchronized void put(@NonNull String key, Object value) {
        mMemoryCache.put(key, new WeakReference<>(value));
    }

    public static synchronized void remove(@NonNull String key) {
        mMemoryCache.remove(key);
    }
}
