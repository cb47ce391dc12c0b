/*
 * Hands out the Gson built by SafeFieldNamingStrategy's factory method.
 */
package com.zalreza.gogodroid.managers;

import com.google.gson.Gson;

public class GsonManager {
    public static Gson getGson() {
        return SafeFieldNamingStrategy.getGsonWithSafeNamingStrategy();
    }
}
