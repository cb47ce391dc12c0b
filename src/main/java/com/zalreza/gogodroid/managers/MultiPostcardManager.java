/*
 * Holds the photos chosen for a multi-postcard flow, in order, together with per-photo filter
 * results. mPostcardList keeps the order, and mPostcardMap, keyed by PhotoItem equality, keeps
 * each photo's PostcardData; getPhotos walks the list to return the data in that order. setPhotos
 * rebuilds the map so that photos that stay keep their filter settings, new photos start empty and
 * dropped photos lose theirs.
 */
package com.zalreza.gogodroid.managers;

import android.graphics.Bitmap;

import com.zalreza.utilities.photos.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiPostcardManager {
    private HashMap<PhotoItem, PostcardData> mPostcardMap = new HashMap<PhotoItem, PostcardData>();
    private List<PhotoItem> mPostcardList = new ArrayList<PhotoItem>();
    private PhotoItem mCustomizingItem = null;
    
    public static class PostcardData {
        private PhotoItem mPhotoItem;
        private Bitmap mFilteredImage;
        /**
         * Stays 0 until setFilteredImage is called.
         */
        private int mFilter;
        private String mPostcardName;
        private String mPostcardPlace;

        public PostcardData(PhotoItem photoItem) {
            mPhotoItem = photoItem;
        }
        
        public PhotoItem getPhotoItem() {
            return mPhotoItem;
        }
        
        public int getFilter() {
            return mFilter;
        }
        
        public Bitmap getFilteredImage() {
            return mFilteredImage;
        }
        
        public String getPostcardName() {
            return mPostcardName;
        }

        public String getPostcardPlace() {
            return mPostcardPlace;
        }

        public void setFilteredImage(Bitmap filteredImage, int filter, String postcardName, String postcardPlace) {
            mFilteredImage = filteredImage;
            mFilter = filter;
            mPostcardName = postcardName;
            mPostcardPlace = postcardPlace;
        }
    }

    private static class LazyHolder {
        static final MultiPostcardManager INSTANCE = new MultiPostcardManager();
    }

    public static MultiPostcardManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void clearPostcards() {
        // New collections replace the old ones, so a list passed earlier to setPhotos is not
        // emptied.
        mPostcardMap = new HashMap<PhotoItem, PostcardData>();
        mPostcardList = new ArrayList<PhotoItem>();
        mCustomizingItem = null;
    }

    public void setPhotos(List<PhotoItem> photos) {
        // merge filters
        HashMap<PhotoItem, PostcardData> updatedList = new HashMap<PhotoItem, PostcardData>();
        for (PhotoItem item : photos) {
            if (mPostcardMap.containsKey(item)) {
                updatedList.put(item, mPostcardMap.get(item));
            } else { // need to create a new one
                updatedList.put(item, new PostcardData(item));
            }
        }
        mPostcardMap = updatedList;
        // The caller's list is kept, not copied, so removePostcard and any later changes by the
        // caller act on the same list. A photo given twice has one map entry and appears twice in
        // getPhotos.
        mPostcardList = photos;
    }

    public int getNumPhotos() {
        return mPostcardList.size();
    }
    
    public List<PostcardData> getPhotos() {
        List<PostcardData> dataList = new ArrayList<PostcardData>();
        
        for (PhotoItem item : mPostcardList) {
            dataList.add(mPostcardMap.get(item));
        }
        
        return dataList;
    }

    public void setCustomizingItem(PhotoItem photoItem) {
        mCustomizingItem = photoItem;
    }

    public PhotoItem getCustomizingItem() {
        return mCustomizingItem;
    }

    public void setFilterImage(PhotoItem photoItem, Bitmap filteredImage, int filter, String postcardName, String postcardPlace) {
        // The photo must be in the current set; otherwise get returns null and this throws
        // NullPointerException.
        mPostcardMap.get(photoItem).setFilteredImage(filteredImage, filter, postcardName, postcardPlace);
    }
    
    public void removePostcard(PhotoItem photoItem) {
        // List.remove drops only the first occurrence, while the map entry is removed entirely;
        // the customizing item is left unchanged.
        mPostcardList.remove(photoItem);
        mPostcardMap.remove(photoItem);
    }
}
