/*
 * Wraps java.lang.reflect lookups so callers can read or write a field by name, set an enum field
 * from a constant's name, or pick methods by name. Field helpers resolve against the object's
 * runtime class and call setAccessible only when asked. Method helpers all end in the two
 * array-scanning overloads, which the Class and class-name overloads feed with getMethods or
 * getDeclaredMethods.
 */
package com.weldedor.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {

    private ReflectionUtil() {}

    /**
     * getField sees only public fields, inherited ones included; with isAccessible true the access
     * check is lifted before reading, otherwise field.get can throw IllegalAccessException.
     */
    public static Object getFieldValue(Object object, String fieldName, boolean isAccessible) throws NoSuchFieldException,
            IllegalAccessException {
        Field field = object.getClass().getField(fieldName);
        if (isAccessible) {
            field.setAccessible(isAccessible);
        }
        return field.get(object);
    }

    public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        return getFieldValue(object, fieldName, false);
    }

    /**
     * getDeclaredField finds fields of any access level, but only those declared on the runtime
     * class itself and not on its superclasses; pass true to read a private one.
     */
    public static Object getDeclaredFieldValue(Object object, String fieldName, boolean isAccessible) throws NoSuchFieldException,
            IllegalAccessException {
        Field field = object.getClass().getDeclaredField(fieldName);
        if (isAccessible) {
            field.setAccessible(isAccessible);
        }
        return field.get(object);
    }

    public static void setFieldValue(Object object, String fieldName, Object value, boolean isAccessible)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = object.getClass().getField(fieldName);
        if (isAccessible) {
            field.setAccessible(isAccessible);
        }
        field.set(object, value);
    }

    public static void setFieldValue(Object object, String fieldName, Object value) throws NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        setFieldValue(object, fieldName, value, false);
    }

    /**
     * The field's type must be an enum and value must match a constant's name exactly, for example
     * "RED"; otherwise Enum.valueOf throws IllegalArgumentException.
     */
    public static void setFieldValueWithEnum(Object object, String fieldName, String value, boolean isAccessible)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = object.getClass().getField(fieldName);
        if (isAccessible) {
            field.setAccessible(isAccessible);
        }
        field.set(object, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

    public static void setFieldValueWithEnum(Object object, String fieldName, String value) throws NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        setFieldValueWithEnum(object, fieldName, value, false);
    }

    /**
     * Collects every method with the name, overloads included, in array order; gives an empty list
     * when none match, and a null name throws NullPointerException.
     */
    public static List<Method> findAllMethods(Method[] methods, String name) {
        ArrayList<Method> matches = new ArrayList<Method>();
        for (Method current : methods) {
            if (name.equals(current.getName())) {
                matches.add(current);
            }
        }
        return matches;
    }

    public static List<Method> findAllMethods(Class<?> clazz, String name) {
        return findAllMethods(clazz.getMethods(), name);
    }

    public static List<Method> findAllDeclaredMethods(Class<?> clazz, String name) {
        return findAllMethods(clazz.getDeclaredMethods(), name);
    }

    /**
     * Returns only the first name match, so with overloads the result depends on array order,
     * which getMethods and getDeclaredMethods do not guarantee; returns null when nothing matches.
     */
    public static Method findMethod(Method[] methods, String name) {
        Method found = null;
        for (Method current : methods) {
            if (name.equals(current.getName())) {
                found = current;
                break;
            }
        }
        return found;
    }

    public static Method findMethod(Class<?> clazz, String name) {
        return findMethod(clazz.getMethods(), name);
    }

    /**
     * A ClassNotFoundException is swallowed, so an unknown class name gives null, the same result
     * as a missing method.
     */
    public static Method findMethod(String className, String name) {
        Method found = null;
        try {
            found = findMethod(Class.forName(className), name);
        } catch (ClassNotFoundException e) {
            // Unknown class: return null
        }
        return found;
    }

    public static Method findDeclaredMethod(Class<?> clazz, String name) {
        return findMethod(clazz.getDeclaredMethods(), name);
    }

    public static Method findDeclaredMethod(String className, String name) {
        Method found = null;
        try {
            found = findDeclaredMethod(Class.forName(className), name);
        } catch (ClassNotFoundException e) {
            // Unknown class: return null
        }
        return found;
    }
}
