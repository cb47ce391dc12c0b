package com.zalreza.utilities.photos;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the albums (MediaStore buckets) that hold at least one photo, sorted by name, each
 * listed once.
 */
public class PhotoAlbumLoader extends CachedLoader<List<PhotoAlbum>> {


    public PhotoAlbumLoader(Context context) {
        super(context);
    }

    @Override
    public List<PhotoAlbum> loadInBackground() {
        Map<String, PhotoAlbum> albums = new LinkedHashMap<String, PhotoAlbum>();
        String[] projection = {MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (id != null && !albums.containsKey(id)) {
                        albums.put(id, new PhotoAlbum(id, cursor.getString(1)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<PhotoAlbum>(albums.values());
    }
}
