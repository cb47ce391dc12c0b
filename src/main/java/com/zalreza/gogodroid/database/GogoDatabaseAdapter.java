/*
 * Keeps one shared connection to the app's SQLite database and passes query, insert, update,
 * delete and row-count calls straight to it. open() must run before any data method, because the
 * database field stays null until then. open() builds the private helper and asks it for a
 * writable database. The helper creates the postcard table on first use, and on a version upgrade
 * it runs the schema patches in order. Whether the adapter is open is tracked only by whether the
 * helper field is set.
 */
package com.zalreza.gogodroid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Application database access layer for {@code getWritableDatabase}.
 * 
 */
public class GogoDatabaseAdapter {

    /**
     * Uses the lazy-holder idiom: the single instance is built when LazyHolder is first loaded,
     * which happens on the first call here, and class loading makes that step thread-safe.
     */
    public static GogoDatabaseAdapter getInstance() {
        return LazyHolder.INSTANCE;
    }

    private SQLiteDatabase database;
    private GogoDatabaseHelper dbHelper;

    private GogoDatabaseAdapter() {
    }

    
    /**
     * Does nothing when already open, so repeated calls keep the first helper and its context;
     * only a call after close() builds a new helper.
     */
    public void open(Context context) throws SQLException {
        if (!isDataBaseOpen()) {
            dbHelper = new GogoDatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
        }
    }


    public boolean isDataBaseOpen () {
        return (dbHelper != null);
    }
    

    /**
     * Must follow a successful open(), since it dereferences the helper; clearing the helper lets
     * the next open() reconnect.
     */
    public void close() {
        dbHelper.close();
        dbHelper = null;
    }

    
    public long getRowCount(String tableName) {
        return DatabaseUtils.queryNumEntries(database, tableName);
    }


    public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return database.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy);
    }


    public long insert(String tableName, ContentValues contentValues) {
        return database.insert(tableName, null, contentValues);
    }


    public int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(tableName, values, selection, selectionArgs);
    }


    public int delete(String tableName, String selection, String[] selectionArgs) {
        return database.delete(tableName, selection, selectionArgs);
    }


    public int delete(String tableName) {
        return database.delete(tableName, null, null);
    }

    
    private static class GogoDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "zalreza_db";
        private static final int DATABASE_VERSION = 2;

        /**
         * Indexed by the version being upgraded from minus one: index 0 moves version 1 to 2. A
         * schema change needs a new patch appended here and DATABASE_VERSION raised to match.
         */
        private static final Patch[] PATCHES = {
                new Patch() {
                    public void apply (SQLiteDatabase db) {
                        db.execSQL(GogoDatabaseContract.PostcardTable.ADD_FILENAME);
                    }
                }
        };


        GogoDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        /**
         * Runs only when the database file does not exist yet. The table it creates already has
         * the fileName column, so no patches are needed. If the SQL throws, the error is printed
         * and the transaction ends without being marked successful, so it rolls back.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.beginTransaction();
                db.execSQL(GogoDatabaseContract.PostcardTable.CREATE_POSTCARD);

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Example: oldVersion 1, newVersion 2 gives one pass with i = 1, which applies
            // PATCHES[0]. A SQLiteException, such as from adding a column that already exists, is
            // swallowed so the loop moves on.
            for (int i = oldVersion; i < newVersion; i++) {
                try {
                    PATCHES[i - 1].apply(db);
                } catch (SQLiteException e) {
                    // ignore if already applied
                }
            }
        }


        interface Patch {
            public void apply (SQLiteDatabase db);
        }
    }

    
    /**
     * Holds the singleton so it is created only when getInstance() first touches this class.
     */
    private static class LazyHolder {

        static final GogoDatabaseAdapter INSTANCE = new GogoDatabaseAdapter();
    }
}
