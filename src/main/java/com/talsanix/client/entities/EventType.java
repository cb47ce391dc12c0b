/*
 * Names the two event kinds and maps their display strings back to constants.
 */
package com.talsanix.client.entities;

public enum EventType {

    COMMUTE("Commute"),
    VISIT("Visit");

    private String mValue;

    EventType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Matching ignores case, so "commute" gives COMMUTE, and any string that matches no constant
     * falls back to VISIT.
     */
    public static EventType parseType(String value) {
        EventType result = EventType.VISIT;
        for (EventType type : EventType.values()) {
            if (type.mValue.compareToIgnoreCase(value) == 0) {
                result = type;
                break;
            }
        }
        return result;
    }
}
