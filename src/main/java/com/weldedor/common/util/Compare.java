package com.weldedor.common.util;

import com.weldedor.common.gson.JsonObject;

import java.util.Arrays;

public class Compare {
    private static JsonObject EMPTY_JSON = new JsonObject();

    private Compare() {
    }

    /**
     * Compare two objects to determine if they're functionally equal. Null objects will be equal to other
     * Null objects here.
     *
     * @return true if these objects are equal, false otherwise
     */
    public static boolean isEqual(Object lhs, Object rhs) {
        boolean res = false;

        if (lhs == rhs) {
            res = true;
        }
        else if (lhs instanceof Object[] && rhs instanceof Object[]) {
            res = Arrays.equals((Object[])lhs, (Object[])rhs);
        }
        else if ((lhs != null && lhs.equals(rhs)) || (rhs != null && rhs.equals(lhs))) {
            res = true;
        }

        return res;
    }

    public static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    public static boolean isEmptyAfterTrimming(String value) {
        return (value == null || value.trim().length() == 0);
    }

    public static boolean isEmpty(JsonObject source) {
        // EMPTY_JSON is shared by every call and must never be modified.
        return (source == null || EMPTY_JSON.equals(source));
    }
}
