package com.weldedor.common.ormlite.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as stored in a database table.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseTable {
    /**
     * Annotation members cannot default to null, hence the empty string and Void.class defaults.
     */
    String tableName() default "";
    Class<?> daoClass() default Void.class;
}
