package com.zalreza.gogodroid.models;

/**
 * The Facebook Graph "/me" answer, read with GsonManager's Gson.
 */
public class FacebookUserItem {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
