/*
 * Holds one address string; nothing in the class assigns it, so it stays null unless filled from
 * outside.
 */
package com.zalreza.gogodroid.models;

public class AddressItem {

    private String address;

    public AddressItem() {
    }

    public String getAddress() {
        return address;
    }

}
