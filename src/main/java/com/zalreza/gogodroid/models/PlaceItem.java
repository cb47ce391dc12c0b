/*
 * Holds a place's id, name, address, travel unit and type; nothing in the class assigns them, so
 * each getter returns null until something outside fills the fields.
 */
package com.zalreza.gogodroid.models;

public class PlaceItem {

    private String id;
    private String name;
    private AddressItem address;
    private String travelUnit;
    private String type;

    public PlaceItem() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AddressItem getAddress() {
        return address;
    }

    public String getTravelUnit() {
        return travelUnit;
    }

    public String getType() {
        return type;
    }

}
