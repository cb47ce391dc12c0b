/*
 * Holds one queued postcard upload: the values sent to the server and stored in the postcard
 * table, plus its row id and image file name.
 */
package com.zalreza.gogodroid.postcards;

public class PostcardRequest {
    public String placeId = "";
    public String placeType = "";
    public String description = "";
    public boolean shareFacebook = false;
    public byte[] picture = null;
    public int width = 0;
    public int height = 0;
    public boolean featureGallery = false;
    public boolean deletePicture = false;

    public String itemType = "";

    public String postcardId = "";
    /**
     * Stays -1 until savePostcard stores the inserted row id here.
     */
    public long  id = -1;
    public String filename = "";
}
