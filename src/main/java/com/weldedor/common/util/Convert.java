/*
 * Converts loosely typed values into strings, numbers, booleans, dates, JSON and gzip bytes. Each
 * converter returns a supplied or fixed default instead of throwing when the input is null or
 * cannot be parsed. Values that are not a Number (or already the target type) are first turned
 * into text by toString and then parsed, so toString decides the text every parser sees. A shared
 * Gson and a shared UTC SimpleDateFormat are created on first use through nested holder classes.
 * The date parser is locked during each parse because SimpleDateFormat keeps mutable state between
 * calls.
 */
package com.weldedor.common.util;

import com.weldedor.common.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Convert {
    /**
     * toDate compares its template against this exact string to decide whether to reuse the shared
     * UTC parser. The quoted Z is a literal, so the parsed text carries no zone and UTC must come
     * from the parser itself.
     */
    private static String UTC_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private Convert() {
    }

    // -------------------------------------------------------
    //   Hash Code
    // -------------------------------------------------------

    public static int toHashCode(Object value) {
        return (value == null) ? 0 : value.hashCode();
    }

    // -------------------------------------------------------
    //   String
    // -------------------------------------------------------

    public static String toString(Object value, String defaultValue) {
        String res = defaultValue;

        if (value != null) {
            if (value instanceof String) {
                res = (String)value;
            }
            else if (value instanceof Object[]) {
                // Arrays.toString renders an Object[] as "[a, b]" instead of a type-and-hash
                // string.
                res = Arrays.toString((Object[])value);
            }
            else {
                try {
                    res = String.valueOf(value);
                }
                catch (Exception e) {
                    // A value whose own toString() throws yields the exception's message, which
                    // can itself be null, rather than propagating the exception.
                    res = e.getMessage();
                }
            }
        }

        return res;
    }

    public static String toString(Object value) {
        // Null becomes "", which every numeric parser here rejects, so their defaults are kept.
        return toString(value, "");
    }

    // -------------------------------------------------------
    //   Integer
    // -------------------------------------------------------

    public static int toInt(Object value, int defaultValue) {
        int res = defaultValue;

        if (value != null) {
            if (value instanceof Number) {
                // Numbers are narrowed, not rounded: 3.9 gives 3. Text such as "3.9" or " 42"
                // fails Integer.valueOf and keeps the default.
                res = ((Number)value).intValue();
            }
            else {
                try {
                    res = Integer.valueOf(toString(value));
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return res;
    }

    public static Integer toInteger(Object value, Integer defaultValue) {
        Integer res = defaultValue;

        if (value != null) {
            if (value instanceof Integer) {
                // An Integer is returned as the same object; other Number types are narrowed with
                // intValue.
                res = (Integer)value;
            }
            else if (value instanceof Number) {
                res = ((Number)value).intValue();
            }
            else {
                try {
                    res = Integer.valueOf(toString(value));
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return res;
    }

    public static Integer toInteger(Object value) {
        return toInteger(value, null);
    }

    public static Integer toIntegerFromHex(String value, Integer defaultValue) {
        Integer res = defaultValue;

        if (value != null) {
            try {
                // Parses unsigned-looking hex text such as "ff" to 255, but rejects a "0x" prefix.
                // Values above 7fffffff, such as "ffffffff", overflow and also leave the default.
                res = Integer.parseInt(value, 16);
            }
            catch (NumberFormatException e) {
                // Ignore
            }
        }

        return res;
    }
    public static Integer toIntegerFromHex(String value) {
        return toIntegerFromHex(value, null);
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static int toInt(boolean value) {
        return (value ? 1 : 0);
    }

    // -------------------------------------------------------
    //   Long
    // -------------------------------------------------------

    public static long toLong(Object value, long defaultValue) {
        long res = defaultValue;

        if (value != null) {
            if (value instanceof Number) {
                res = ((Number)value).longValue();
            }
            else {
                try {
                    res = Long.valueOf(toString(value));
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return res;
    }

    public static long toLong(Object value) {
        return toLong(value, 0L);
    }

    // -------------------------------------------------------
    //   Boolean
    // -------------------------------------------------------

    public static boolean toBoolean(Object value, boolean defaultValue) {
        boolean res = defaultValue;

        if (value != null) {
            if (value instanceof Boolean) {
                res = (Boolean)value;
            }
            else if (value instanceof Number) {
                // Any nonzero number, NaN included, is true; 0 and -0.0 are false.
                res = (((Number)value).doubleValue() != 0f);
            }
            else {
                // Boolean.valueOf is true only for "true" in any letter case. Any other text,
                // including "1" or "yes", gives false rather than defaultValue, so the default
                // applies only to null.
                res = Boolean.valueOf(toString(value));
            }
        }

        return res;
    }

    public static boolean toBoolean(Object value) {
        return toBoolean(value, false);
    }

    // -------------------------------------------------------
    //   Float
    // -------------------------------------------------------

    public static float toFloat(Object value, float defaultValue) {
        float res = defaultValue;

        if (value != null) {
            if (value instanceof Number) {
                res = ((Number)value).floatValue();
            }
            else {
                try {
                    res = Float.valueOf(toString(value));
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return res;
    }

    public static float toFloat(Object value) {
        return toFloat(value, 0f);
    }

    // -------------------------------------------------------
    //   Double
    // -------------------------------------------------------

    public static double toDouble(Object value, double defaultValue) {
        double res = defaultValue;

        if (value != null) {
            if (value instanceof Number) {
                res = ((Number) value).doubleValue();
            }
            else {
                try {
                    res = Double.valueOf(toString(value));
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }

        return res;
    }

    public static double toDouble(Object value) {
        return toDouble(value, 0.0);
    }

    // -------------------------------------------------------
    //   Objects
    // -------------------------------------------------------

    public static String toJsonString(Object source) {
        return LazyGson.INSTANCE.toJson(source);
    }

    public static <T> T toObject(String json, Class<T> type) {
        return LazyGson.INSTANCE.fromJson(json, type);
    }

    public static int ceil(double value) {
        // The cast saturates: 2.1 gives 3 and -2.1 gives -2, while values beyond the int range
        // become Integer.MAX_VALUE or MIN_VALUE.
        return (int)Math.ceil(value);
    }

    // -------------------------------------------------------
    //   Bytes
    // -------------------------------------------------------

    public static byte[] toCompressedBytes(String input) throws IOException {
        // A null input is passed to deflate as null, which treats it like zero bytes and still
        // returns a valid empty gzip stream.
        byte[] bytes = (input == null ? null : input.getBytes("UTF-8"));

        return GZipUtil.deflate(bytes);
    }

    public static String toUncompressedString(byte[] input) throws IOException {
        // Use inflater to uncompress bytes
        byte[] uncompressedBytes = GZipUtil.inflate(input);

        // A null or empty input inflates to zero bytes, giving "".
        return new String(uncompressedBytes, "UTF-8");
    }

    // -------------------------------------------------------
    //   Date
    // -------------------------------------------------------

    public static Date toDate(String template, Object source, Date defaultValue) {
        Date res = defaultValue;

        // A Date is returned unchanged. A null source is not a Date, so it is parsed as "", fails,
        // and returns the default.
        if (source instanceof Date) {
            res = (Date)source;
        }
        else {
            try {
                SimpleDateFormat parser;
                if (Compare.isEqual(template, UTC_TIMESTAMP_FORMAT)) {
                    parser = LazyParser.INSTANCE;
                }
                else {
                    // Any other template gets a fresh parser per call, using Locale.US and the
                    // JVM's default time zone rather than UTC.
                    parser = new SimpleDateFormat(template, Locale.US);
                }

                // The lock is needed only for the shared instance; on a per-call parser it is
                // uncontended.
                synchronized (parser) {
                    // A failed parse, a null template or an invalid template throws inside this
                    // try, and the exception is swallowed so the default is returned.
                    res = parser.parse(toString(source));
                }
            }
            catch (Exception e) {
                // Ignore
            }
        }

        return res;
    }

    public static Date toDate(String template, Object source) {
        return toDate(template, source, null);
    }

    public static Date toDateFromUtcTimestamp(Object source, Date defaultValue) {
        Date res = defaultValue;

        if (source instanceof Date) {
            res = (Date)source;
        }
        else {
            try {
                // This locks the same object as toDate's shared path, so parses from both methods
                // are serialized on one parser.
                synchronized (LazyParser.INSTANCE) {
                    res = LazyParser.INSTANCE.parse(toString(source));
                }
            }
            catch (Exception e) {
                // Ignore
            }
        }

        return res;
    }

    public static Date toDateFromUtcTimestamp(Object source) {
        return toDateFromUtcTimestamp(source, null);
    }

    public static long toLongFromHex(String value, long defaultValue) {
        long res = defaultValue;

        if (value != null) {
            try {
                // Sixteen hex digits with the top bit set, such as "ffffffffffffffff", overflow
                // here and return the default.
                res = Long.parseLong(value, 16);
            }
            catch (NumberFormatException e) {
                // Ignore
            }
        }

        return res;
    }

    public static long toLongFromHex(String source) {
        return toLongFromHex(source, 0);
    }

    // -------------------------------------------------------
    //   Lazy Load
    // -------------------------------------------------------

    private static class LazyGson {
        /**
         * The JVM initializes this holder lazily and thread-safely, on the first toJsonString or
         * toObject call.
         */
        public static final Gson INSTANCE = new Gson();
    }

    private static class LazyParser {
        public static final SimpleDateFormat INSTANCE = new SimpleDateFormat(UTC_TIMESTAMP_FORMAT, Locale.US);

        static {
            // The zone is set during class initialization, before any caller can obtain INSTANCE,
            // so every shared parse is in UTC.
            INSTANCE.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
