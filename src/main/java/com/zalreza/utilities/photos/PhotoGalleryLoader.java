package com.zalreza.utilities.photos;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the device's photos from MediaStore, newest first, optionally only those of one album
 * (bucket). A photo with a MediaStore mini thumbnail gets that as its thumbnail URI; otherwise
 * the full image stands in for it.
 */
public class PhotoGalleryLoader extends CachedLoader<List<PhotoItem>> {

    private final String mBucketId;

    public PhotoGalleryLoader(Context context, String bucketId) {
        super(context);
        mBucketId = bucketId;
    }

    @Override
    public List<PhotoItem> loadInBackground() {
        List<PhotoItem> photos = new ArrayList<PhotoItem>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID};
        String selection = null;
        String[] selectionArgs = null;
        if (mBucketId != null) {
            selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[]{mBucketId};
        }
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return photos;
        }
        try {
            LongSparseArray<Uri> thumbnails = loadThumbnails();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Uri full = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Uri thumbnail = thumbnails.get(id, full);
                photos.add(new PhotoItem(thumbnail, full, id, cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return photos;
    }

    /**
     * Mini thumbnail URIs by image id.
     */
    private LongSparseArray<Uri> loadThumbnails() {
        LongSparseArray<Uri> thumbnails = new LongSparseArray<Uri>();
        String[] projection = {MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID};
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Thumbnails.KIND + " = ?",
                new String[]{String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    thumbnails.put(cursor.getLong(1), ContentUris.withAppendedId(
                            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return thumbnails;
    }
}
