/*
 * Null-tolerant wrappers around org.json: getters return 0, false, null or a caller default
 * instead of throwing, and setters log JSONException instead of propagating it. getJSONObject and
 * getJSONDouble are also the building blocks for mergeJSON, getList and getLocation. The exception
 * is concatArray, which still declares JSONException.
 */
package com.zalreza.utilities;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private static final String TAG = "JsonUtils";

    private JsonUtils() {
    }

    /**
     * A null object, a missing key or a value that can't be read as a long all give 0, so 0 can't
     * be told apart from absence.
     */
    public static long getJSONLong(@Nullable JSONObject obj, @NonNull String strName) {
        long result = 0;
        if (obj != null) {
            try {
                result = obj.getLong(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static double getJSONDouble(@Nullable JSONObject obj, @NonNull String strName) {
        double result = 0;
        if (obj != null) {
            try {
                result = obj.getDouble(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static int getJSONInt(@Nullable JSONObject obj, @NonNull String strName) {
        int result = 0;
        if (obj != null) {
            try {
                result = obj.getInt(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Same as the two-argument form but falls back to iDefault, e.g. -1 to mark a missing key.
     */
    public static int getJSONInt(@Nullable JSONObject obj, @NonNull String strName, int iDefault) {
        int result = iDefault;
        if (obj != null) {
            try {
                result = obj.getInt(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    @Nullable
    public static String getJSONString(@Nullable JSONObject obj, @NonNull String strName, @Nullable String sDefault) {
        @Nullable
        String result = sDefault;
        if (obj != null) {
            try {
                result = obj.getString(strName);
            } catch (JSONException e) {
            }
            if (StringUtils.isNullOrBlank(result)) {
                result = sDefault;
            }
        }
        return result;
    }

    public static String getJSONString(@Nullable JSONObject obj, @NonNull String strName) {
        return getJSONString(obj, strName, null);
    }

    /**
     * Reads the element at position as a String. A null array or a failing get returns null.
     */
    public static String getJSONString(@Nullable JSONArray arr, @NonNull int position) {
        String result = null;
        if (arr == null) {
        } else {
            try {
                result = (String) arr.get(position);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static void putJSONString(@NonNull JSONObject obj, @NonNull String key, @Nullable String strValue) {
        try {
            obj.put(key, strValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void putJSONInt(@NonNull JSONObject obj, @NonNull String key, int iValue) {
        try {
            obj.put(key, iValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles; such values are logged and not stored.
     */
    public static void putJSONDouble(@NonNull JSONObject obj, @NonNull String key, double iValue) {
        try {
            obj.put(key, iValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void putJSONArray(@NonNull JSONObject obj, @NonNull String key, @Nullable JSONArray aValue) {

        try {
            obj.put(key, aValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void putJSONObject(@NonNull JSONObject obj, @NonNull String key, @Nullable JSONObject oValue) {

        try {
            obj.put(key, oValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Boxes the three-argument result with false as the default, so the return is never null.
     */
    @NonNull
    public static Boolean getJSONBool(@Nullable JSONObject obj, @NonNull String strName) {
        return getJSONBool(obj, strName, false);
    }

    public static boolean getJSONBool(@Nullable JSONObject obj, @NonNull String strName, boolean bDefault) {
        boolean result = bDefault;
        if (obj != null) {
            try {
                result = obj.getBoolean(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static void putJSONBool(@NonNull JSONObject obj, @NonNull String key, boolean bValue) {
        try {
            obj.put(key, bValue);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Copies each key of newObj into obj unless obj already holds a JSONObject under that key.
     * Nested objects are kept, not merged recursively, while scalars and arrays are replaced. For
     * example, obj {"a":{"x":1},"b":2} with newObj {"a":{"y":3},"b":5,"c":6} becomes
     * {"a":{"x":1},"b":5,"c":6}.
     */
    public static void mergeJSON(@NonNull JSONObject obj, @Nullable JSONObject newObj) {
        if (obj != null && newObj != null) {
            JSONArray names = newObj.names();
            JSONObject childObject = null;
            if (names != null) {
                for (int i = 0; i < newObj.names().length(); i++) {

                    String objectName = null;
                    try {
                        objectName = newObj.names().getString(i);
                    } catch (JSONException jsone) {
                    }
                    if (objectName != null) {
                        childObject = JsonUtils.getJSONObject(obj, objectName);
                        if (childObject == null) {
                            try {
                                obj.put(objectName, newObj.opt(objectName));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the elements of each non-null array in argument order into a new array. Elements are
     * added by reference, so nested objects are shared with the sources.
     */
    public static JSONArray concatArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        }
        return result;
    }

    /**
     * JSONArray.put at an index past the end pads the gap with nulls. A non-finite double is
     * rejected and logged.
     */
    public static void addToJSONArray(@NonNull JSONArray array, int position, double lItem) {
        try {
            array.put(position, lItem);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void addToJSONArray(@NonNull JSONArray array, int position, @Nullable String strItem) {
        try {
            array.put(position, strItem);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void addToJSONArray(@NonNull JSONArray array, int position, @Nullable JSONObject objItem) {
        try {
            array.put(position, objItem);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * A null input or text that fails to parse yields null rather than an empty object.
     */
    public static JSONObject createJSONObject(@Nullable String strValue) {
        JSONObject json = null;
        if (strValue != null) {
            try {
                json = new JSONObject(strValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static JSONArray createJSONArray(@Nullable String strValue) {
        JSONArray json = null;
        if (strValue != null) {
            try {
                json = new JSONArray(strValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static JSONObject getJSONObject(@Nullable JSONObject jsonObject, @NonNull String strName) {
        JSONObject result = null;
        if (jsonObject == null) {
        } else {
            try {
                result = jsonObject.getJSONObject(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * A null array, an out-of-range position or a non-object element all give null.
     */
    public static JSONObject getJSONObject(@Nullable JSONArray jsonArray, @NonNull int position) {
        JSONObject result = null;
        if (jsonArray == null) {
        } else {
            try {
                result = jsonArray.getJSONObject(position);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static JSONArray getJSONArray(@Nullable JSONObject jsonObject, @NonNull String strName) {
        JSONArray result = null;
        if (jsonObject == null) {
        } else {
            try {
                result = jsonObject.getJSONArray(strName);
            } catch (JSONException e) {
            }
        }
        return result;
    }


    @NonNull
    public static List<JSONObject> getList(@Nullable JSONArray array) {


        List<JSONObject> list = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = JsonUtils.getJSONObject(array, i);
                list.add(item);
            }
        }

        return list;
    }
    /**
     * Reads a nested object with "lat" and "lng" fields into a Location whose provider name is
     * "oprah". A missing field becomes 0, and a missing nested object gives null.
     */
    public static Location getLocation(@Nullable JSONObject object, @NonNull String strName) {
        Location result = null;
        JSONObject location = getJSONObject(object, strName);
        if (location != null) {
            double lat = getJSONDouble(location, "lat");
            double lng = getJSONDouble(location, "lng");

            result = new Location("oprah");
            result.setLatitude(lat);
            result.setLongitude(lng);
        }

        return result;
    }

}
