/*
 * Holds one review for display, together with state the screen keeps for it. The review fields are
 * the text, rating, author, place, user data and two tribe lists. The display state is a folded
 * flag, a truncated text and expanded and original heights, set from outside through setters.
 * Strings start as "", and the author, place and lists start as empty objects, so those getters
 * return non-null values unless something outside replaces them. User data is the only reference
 * left null by default.
 */
package com.zalreza.gogodroid.models;

import java.util.ArrayList;
import java.util.List;

public class ReviewItem {

    private String id = "";
    private String description = "";

    private String updatedAt = "";
    private String createdAt = "";
    private boolean local = false;
    private String region = "";
    private UserDataItem userData;
    private int helpfulVotes = 0;
    private float rating = 0;
    private boolean markedByUser = false;
    /**
     * Items start folded, that is collapsed, until setIsFolded(false) is called.
     */
    private boolean isFolded = true;
    private UserItem user = new UserItem();
    private PlaceItem place = new PlaceItem();
    private List<TribeItem> tribes = new ArrayList<>();
    private List<TribeItem> userTribes = new ArrayList<>();
    /**
     * Stays "" until the display code stores a shortened text here.
     */
    private String truncatedDescription = "";
    /**
     * Both heights are 0 until set through their setters.
     */
    private int expandedHeight;
    private int originalHeight;

    public ReviewItem() {
    }

    /**
     * Copies only the editable content: description, rating and tribes. Id, author, votes and fold
     * state stay as they were. The tribe list is assigned by reference, so both items then share
     * the same list object.
     */
    public void updateReview(ReviewItem updatedItem) {
        description = updatedItem.description;
        rating = updatedItem.rating;
        tribes = updatedItem.tribes;
    }

    public PlaceItem getPlace() {
        return place;
    }

    public UserDataItem getUserData() {
        return userData;
    }

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public UserItem getUser() {
        return user;
    }

    public List<TribeItem> getTribes() {
        return tribes;
    }

    public List<TribeItem> getUserTribes() {
        return userTribes;
    }

    public int getHelpfulVotes() {
        return helpfulVotes;
    }

    public boolean isMarkedByUser() {
        return markedByUser;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isFolded() {
        return isFolded;
    }

    public String getTruncatedDescription() {
        return truncatedDescription;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public int getExpandedHeight() {
        return expandedHeight;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setIsFolded(boolean isFolded) {
        this.isFolded = isFolded;
    }

    public void setTruncatedDescription(String truncatedDescription) {
        this.truncatedDescription = truncatedDescription;
    }

    public void setHelpfulVotes(int helpfulVotes) {
        this.helpfulVotes = helpfulVotes;
    }

    public void setMarkedByUser(boolean markedByUser) {
        this.markedByUser = markedByUser;
    }

    public String getRegion() {
        return region;
    }

    public boolean isLocal() {
        return local;
    }
}
