/*
 * Holds a user's travel unit and expertise level, both "" by default, and a public trophy
 * reference that is null until set. TrophyItem is a non-static inner class, so each instance needs
 * an enclosing UserDataItem to be created.
 */
package com.zalreza.gogodroid.models;

public class UserDataItem {

    private String travelUnit = "";
    private String expertiseLevel = "";

    public TrophyItem trophy;

    public UserDataItem() {
    }

    public String getTravelUnit() {
        return travelUnit;
    }

    public String getExpertiseLevel() {
        return expertiseLevel;
    }

    public class TrophyItem {

        public int champion = 0;
        public String travelUnitId = "";
        public String travelUnitName = "";

        public TrophyItem() {
        }
    }
}
