/*
 * Holds a status code and a result flag as boxed values, so each stays null unless something
 * outside sets it.
 */
package com.zalreza.gogodroid.models;

public class FollowingStatusResponseItem {

    private Integer status;
    private Boolean result;

    public FollowingStatusResponseItem() {
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean getResult() {
        return result;
    }
}
