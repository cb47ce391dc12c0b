package com.zalreza.utilities.photos;

/**
 * A photo album (a MediaStore bucket). The id is null for "all photos"; toString gives the name
 * shown in the album spinner.
 */
public class PhotoAlbum {

    private final String mId;
    private final String mName;

    public PhotoAlbum(String bucketId, String name) {
        mId = bucketId;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mName;
    }
}
