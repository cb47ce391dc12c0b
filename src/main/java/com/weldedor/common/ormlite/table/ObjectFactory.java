package com.weldedor.common.ormlite.table;

import java.lang.reflect.Constructor;
import java.sql.SQLException;

/**
 * Factory that creates objects of a data class from its constructor.
 *
 * @param <T> Generic parameter for the type of object.
 */
public interface ObjectFactory<T> {
    /**
     * Implementations report a failure to build the object by throwing SQLException.
     */
    T createObject(Constructor<T> constructor, Class<T> dataClass) throws SQLException;
}
