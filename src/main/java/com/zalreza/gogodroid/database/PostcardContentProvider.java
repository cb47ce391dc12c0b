package com.zalreza.gogodroid.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.zalreza.gogodroid.BuildConfig;

/**
 * Exposes the postcard upload queue (table "postcard" of GogoDatabaseAdapter) as
 * content://&lt;application id&gt;.postcards/postcard, one row as .../postcard/&lt;_id&gt;.
 * Not exported; the menu uses it to find postcards that are still waiting to be sent.
 */
public class PostcardContentProvider extends ContentProvider {

    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".postcards";
    public static final Uri POSTCARD_URI = Uri.parse("content://" + AUTHORITY + "/"
            + GogoDatabaseContract.PostcardTable.TABLE_NAME);

    private static final int POSTCARDS = 1;
    private static final int POSTCARD_ROW = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, GogoDatabaseContract.PostcardTable.TABLE_NAME, POSTCARDS);
        MATCHER.addURI(AUTHORITY, GogoDatabaseContract.PostcardTable.TABLE_NAME + "/#",
                POSTCARD_ROW);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private GogoDatabaseAdapter database() {
        GogoDatabaseAdapter db = GogoDatabaseAdapter.getInstance();
        db.open(getContext());
        return db;
    }

    /**
     * Narrows the selection to the row named by a .../postcard/&lt;_id&gt; URI.
     */
    private static String rowSelection(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case POSTCARDS:
                return selection;
            case POSTCARD_ROW:
                String row = GogoDatabaseContract.ID + " = ?";
                return selection == null ? row : row + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != POSTCARD_ROW) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = uri.getLastPathSegment();
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = database().query(GogoDatabaseContract.PostcardTable.TABLE_NAME,
                projection, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), POSTCARD_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = "vnd." + AUTHORITY + "." + GogoDatabaseContract.PostcardTable.TABLE_NAME;
        return (MATCHER.match(uri) == POSTCARD_ROW ? "vnd.android.cursor.item/"
                : "vnd.android.cursor.dir/") + type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != POSTCARDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = database().insert(GogoDatabaseContract.PostcardTable.TABLE_NAME, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(POSTCARD_URI, null);
        return ContentUris.withAppendedId(POSTCARD_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database().delete(GogoDatabaseContract.PostcardTable.TABLE_NAME,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(POSTCARD_URI, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database().update(GogoDatabaseContract.PostcardTable.TABLE_NAME, values,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(POSTCARD_URI, null);
        }
        return count;
    }
}
