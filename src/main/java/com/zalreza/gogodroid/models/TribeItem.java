/*
 * Holds a tribe's id, names, membership flag, icon and three scores. The second constructor copies
 * each value from a Tribe once, so later changes to that Tribe are not reflected here.
 */
package com.zalreza.gogodroid.models;

import com.zalreza.gogodroid.tribes.Tribe;

public class TribeItem {

    private String id;
    private String fullName;
    private String shortName;
    private boolean member;
    private String icon;
    /**
     * Scores are boxed Integers, so they can be null when the source has no value; callers must
     * check before unboxing.
     */
    private Integer relevanceScore;
    private Integer overallPercentage;
    private Integer scaledPercentage;

    public TribeItem() {
    }

    /**
     * Copies field by field at construction time; the Tribe itself is not kept.
     */
    public TribeItem(Tribe tribe) {
        id = tribe.getId();
        fullName = tribe.getFullName();
        shortName = tribe.getShortName();
        member = tribe.isMember();
        icon = tribe.getIcon();
        relevanceScore = tribe.getRelevanceScore();
        overallPercentage = tribe.getOverallPercentage();
        scaledPercentage = tribe.getScaledPercentage();
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isMember() {
        return member;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getRelevanceScore() {
        return relevanceScore;
    }

    public Integer getOverallPercentage() {
        return overallPercentage;
    }

    public Integer getScaledPercentage() {
        return scaledPercentage;
    }
}
