package com.talsanix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lenient readers for server JSON: numbers may arrive as numbers or as strings, and dates as ISO
 * 8601 text with or without milliseconds.
 */
public final class JsonHelper {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private JsonHelper() {}

    /** The date under key, or defValue when the key is missing or its text is not an ISO date. */
    public static Date optDate(JSONObject json, String key, Date defValue) {
        String text = (json == null) ? null : json.optString(key, null);
        if (text == null || text.length() == 0 || "null".equals(text)) {
            return defValue;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return defValue;
    }

    /** The float under key, read from a number or a numeric string; defValue otherwise. */
    public static Float optFloat(JSONObject json, String key, Float defValue) {
        Object value = (json == null) ? null : json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    public static float getFloat(JSONObject json, String key, Float defValue) {
        return optFloat(json, key, defValue);
    }
}
