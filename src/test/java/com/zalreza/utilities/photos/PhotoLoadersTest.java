package com.zalreza.utilities.photos;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoLoadersTest {

    /** MediaStore's images and thumbnails tables, in memory (test helper). */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, bucket_id TEXT,"
                    + " bucket_display_name TEXT, date_added INTEGER)");
            mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER,"
                    + " kind INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null,
                    sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private long mBeachId;
    private long mOldCatId;
    private long mNewCatId;
    private Uri mBeachThumbnail;

    @Before
    public void putImagesIntoMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        mOldCatId = insertImage(resolver, "11", "cats", 100);
        mBeachId = insertImage(resolver, "22", "Beach", 200);
        mNewCatId = insertImage(resolver, "11", "cats", 300);
        ContentValues thumb = new ContentValues();
        thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, mBeachId);
        thumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        mBeachThumbnail = resolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
    }

    private static long insertImage(ContentResolver resolver, String bucketId, String bucketName,
                                    long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        return ContentUris.parseId(
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    private static Uri imageUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void galleryListsAllPhotosNewestFirstWithThumbnails() {
        List<PhotoItem> photos = new PhotoGalleryLoader(RuntimeEnvironment.getApplication(), null)
                .loadInBackground();

        assertEquals(3, photos.size());
        assertEquals(imageUri(mNewCatId), photos.get(0).getFullImageUri());
        assertEquals(imageUri(mBeachId), photos.get(1).getFullImageUri());
        assertEquals(mBeachId, photos.get(1).getImageId());
        assertEquals("22", photos.get(1).getBucketId());
        assertEquals(mBeachThumbnail, photos.get(1).getThumbnailUri());
        // Without a MediaStore thumbnail the full image stands in.
        assertEquals(imageUri(mOldCatId), photos.get(2).getThumbnailUri());
    }

    @Test
    public void albumFilterKeepsOnlyItsPhotos() {
        List<PhotoItem> photos = new PhotoGalleryLoader(RuntimeEnvironment.getApplication(), "11")
                .loadInBackground();

        assertEquals(2, photos.size());
        assertEquals(imageUri(mNewCatId), photos.get(0).getFullImageUri());
        assertEquals(imageUri(mOldCatId), photos.get(1).getFullImageUri());
    }

    @Test
    public void albumsAreListedOnceByName() {
        List<PhotoAlbum> albums = new PhotoAlbumLoader(RuntimeEnvironment.getApplication())
                .loadInBackground();

        assertEquals(2, albums.size());
        assertEquals("22", albums.get(0).getId());
        assertEquals("Beach", albums.get(0).toString());
        assertEquals("11", albums.get(1).getId());
        assertEquals("cats", albums.get(1).toString());
    }
}
