package com.zalreza.gogodroid.managers;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Maps camelCase field names to the server's lower_case_with_underscores keys
 * (displayName -> display_name, fbUid -> fb_uid). The names are lower-cased in Locale.US, so a
 * forced app language such as Turkish cannot change them (hometownId must stay hometown_id).
 */
public class SafeFieldNamingStrategy implements FieldNamingStrategy {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(new SafeFieldNamingStrategy())
            .create();

    public static Gson getGsonWithSafeNamingStrategy() {
        return GSON;
    }

    @Override
    public String translateName(Field f) {
        String name = f.getName();
        StringBuilder translated = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && translated.length() > 0) {
                translated.append('_');
            }
            translated.append(c);
        }
        return translated.toString().toLowerCase(Locale.US);
    }
}
