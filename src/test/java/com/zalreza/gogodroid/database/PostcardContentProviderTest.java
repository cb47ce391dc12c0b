package com.zalreza.gogodroid.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostcardContentProviderTest {

    @Test
    public void queuedPostcardIsFoundAndDeleted() {
        Robolectric.setupContentProvider(PostcardContentProvider.class,
                PostcardContentProvider.AUTHORITY);
        GogoDatabaseAdapter db = GogoDatabaseAdapter.getInstance();
        db.open(RuntimeEnvironment.getApplication());
        db.delete(GogoDatabaseContract.PostcardTable.TABLE_NAME);
        ContentValues cv = new ContentValues();
        cv.put("placeId", "2000000061196");
        cv.put("fileName", "postcard_1.jpg");
        long id = db.insert(GogoDatabaseContract.PostcardTable.TABLE_NAME, cv);

        // The menu's query for unsent postcards.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(PostcardContentProvider.POSTCARD_URI,
                new String[]{"_id"}, null, null, "_id");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(id, cursor.getLong(cursor.getColumnIndex("_id")));
        cursor.close();

        assertEquals(0, resolver.delete(
                ContentUris.withAppendedId(PostcardContentProvider.POSTCARD_URI, id + 1), null, null));
        assertEquals(1, resolver.delete(
                ContentUris.withAppendedId(PostcardContentProvider.POSTCARD_URI, id), null, null));
        assertEquals(0, db.getRowCount(GogoDatabaseContract.PostcardTable.TABLE_NAME));
    }
}
