package com.zalreza.utilities.photos;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tile of the photo picker: a device photo (full image and thumbnail URIs, with its
 * MediaStore id and album when it came from MediaStore) or a drawable tile such as the camera.
 * Two items are equal when they show the same image or the same drawable.
 */
public class PhotoItem implements Parcelable {

    private final int mDrawable;
    private final Uri mThumbnailUri;
    private final Uri mFullImageUri;
    private final long mImageId;
    private final String mBucketId;

    public PhotoItem(int drawableRes) {
        this(drawableRes, null, null, -1, null);
    }

    public PhotoItem(Uri thumbnailUri, Uri fullImageUri) {
        this(0, thumbnailUri, fullImageUri, -1, null);
    }

    PhotoItem(Uri thumbnailUri, Uri fullImageUri, long imageId, String bucketId) {
        this(0, thumbnailUri, fullImageUri, imageId, bucketId);
    }

    private PhotoItem(int drawable, Uri thumbnailUri, Uri fullImageUri, long imageId,
                      String bucketId) {
        mDrawable = drawable;
        mThumbnailUri = thumbnailUri;
        mFullImageUri = fullImageUri;
        mImageId = imageId;
        mBucketId = bucketId;
    }

    public Uri getFullImageUri() {
        return mFullImageUri;
    }

    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    public int getDrawable() {
        return mDrawable;
    }

    /**
     * The MediaStore image id, or -1 for photos that did not come from MediaStore.
     */
    public long getImageId() {
        return mImageId;
    }

    /**
     * The MediaStore album id, or null for the camera tile and for photos added from the camera
     * or the system picker.
     */
    public String getBucketId() {
        return mBucketId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoItem)) {
            return false;
        }
        PhotoItem other = (PhotoItem) o;
        return mDrawable == other.mDrawable
                && (mFullImageUri == null ? other.mFullImageUri == null
                : mFullImageUri.equals(other.mFullImageUri));
    }

    @Override
    public int hashCode() {
        return 31 * mDrawable + (mFullImageUri == null ? 0 : mFullImageUri.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDrawable);
        dest.writeParcelable(mThumbnailUri, flags);
        dest.writeParcelable(mFullImageUri, flags);
        dest.writeLong(mImageId);
        dest.writeString(mBucketId);
    }

    public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel in) {
            int drawable = in.readInt();
            Uri thumbnail = in.readParcelable(Uri.class.getClassLoader());
            Uri full = in.readParcelable(Uri.class.getClassLoader());
            return new PhotoItem(drawable, thumbnail, full, in.readLong(), in.readString());
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };
}
