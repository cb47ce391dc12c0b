/*
 * Turns Date values into JSON strings written in UTC with a SimpleDateFormat pattern, defaulting
 * to DEFAULT_TIMESTAMP_FORMAT in the US locale.
 */
package com.weldedor.common.util;

import com.weldedor.common.gson.JsonElement;
import com.weldedor.common.gson.JsonPrimitive;
import com.weldedor.common.gson.JsonSerializationContext;
import com.weldedor.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UtcDateSerializer implements JsonSerializer<Date> {
    public static String RFC_3339_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private final SimpleDateFormat formatter;

    /**
     * Sets UTC on the given formatter itself, so a caller that keeps a reference to it sees the
     * changed time zone.
     */
    public UtcDateSerializer(SimpleDateFormat format) {
        if (format == null)
            throw new NullPointerException("Formatter is null");
        formatter = format;
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public UtcDateSerializer() {
        this(new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.US));
    }

    /**
     * Synchronized because the one SimpleDateFormat instance is shared and is not thread-safe; a
     * null date yields the string "null", not a JSON null.
     */
    @Override
    public synchronized JsonElement serialize(Date date, Type type,
                                              JsonSerializationContext jsonSerializationContext) {
        String dateFormatStr = date == null ? "null" : formatter.format(new Date(date.getTime()));
        return new JsonPrimitive(dateFormatStr);
    }
}
