/*
 * Defines the SQL type names, column names and DDL strings for the postcard table. The database
 * helper runs CREATE_POSTCARD on a fresh install and ADD_FILENAME as its upgrade patch. Callers
 * use PROJECTION and getRowSelection when querying through the adapter.
 */
package com.zalreza.gogodroid.database;

import android.provider.BaseColumns;

/**
 * Application table layout contract for {@code SQLiteDatabase}
 *
 */
public final class GogoDatabaseContract {

    static final String INTEGER = "INTEGER";
    static final String TEXT = "TEXT";
    static final String BOOLEAN = "BOOLEAN";
    @SuppressWarnings("unused")
    private static final String DATE = "DATE";
    static final String BLOB = "BLOB";
    
    /**
     * Reuses the platform's standard "_id" column name as the primary key.
     */
    public static final String ID = BaseColumns._ID;

    private GogoDatabaseContract() {
        // no instance allowed
    }


    /**
     * Builds a selection with the id inlined and no arguments, e.g. 42 gives "_id = 42"; pass null
     * selectionArgs with it.
     */
    public static String getRowSelection(long id) {
        return ID + " = " + id;
    }


    public static final class PostcardTable {

        public static final String TABLE_NAME = "postcard";

        public static final String PLACE_ID = "placeId";
        public static final String PLACE_TYPE = "placeType";
        public static final String PICTURE = "picture";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String SHARE_FACEBOOK = "shareFacebook";
        public static final String FEATURE_GALLERY = "featureGallery";
        public static final String DESCRIPTION = "description";
        public static final String DELETE_PICTURE = "deletePicture";
        public static final String POSTCARD_ID = "postcardId";
        public static final String ITEM_TYPE = "itemType";
        public static final String FILENAME = "fileName";

        /**
         * All thirteen columns. The order differs from the CREATE statement, which puts picture
         * last, so cursor column indexes follow this array, not the table layout.
         */
        public static final String[] PROJECTION = {ID, PLACE_ID, PLACE_TYPE, PICTURE, WIDTH,
                HEIGHT, SHARE_FACEBOOK, FEATURE_GALLERY, DESCRIPTION, DELETE_PICTURE, POSTCARD_ID,
                ITEM_TYPE, FILENAME};

        /**
         * Takes thirteen "%s %s" pairs plus the table name, 27 arguments in all. A column added
         * here needs both a new pair in the format and its name and type in the argument list.
         */
        public static final String CREATE_POSTCARD = String.format("CREATE TABLE %s(" +
                "%s %s PRIMARY KEY AUTOINCREMENT," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s," +
                "%s %s)",
                TABLE_NAME, ID, INTEGER, PLACE_ID, TEXT, PLACE_TYPE, TEXT, WIDTH, INTEGER,
                HEIGHT, INTEGER, SHARE_FACEBOOK, BOOLEAN, FEATURE_GALLERY, BOOLEAN, DESCRIPTION, TEXT,
                DELETE_PICTURE, BOOLEAN, POSTCARD_ID, TEXT, ITEM_TYPE, TEXT, FILENAME, TEXT, PICTURE, BLOB);


        /**
         * Expands to "ALTER TABLE postcard ADD COLUMN fileName TEXT". On a table that already has
         * the column it throws a SQLite error, which the upgrade loop ignores.
         */
        public static final String ADD_FILENAME = String.format("ALTER TABLE %s ADD COLUMN %s %s", TABLE_NAME, FILENAME, TEXT);

        private PostcardTable() {  }
    }
}
