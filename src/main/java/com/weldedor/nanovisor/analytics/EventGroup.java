/*
 * Lists the event groups, each with a short lowercase key that toString returns and that
 * valueOf(String, EventGroup) looks up.
 */
package com.weldedor.nanovisor.analytics;

public enum EventGroup {

    SESSION("session"),
    APPLICATION("app"),
    CONNECTION("connection"),
    HTTP("http"),
    VIDEO("video"),
    LOCATION("geo"),
    OTHER("misc"),
    UI("ui"),
    DEBUG("debug"),
    ACCELERATION("dpr"),
    NETWORK("network"),
    SERVICE("service"),
    CUSTOM("custom");

    public final String key;

    private EventGroup(String key) {
        this.key = key;
    }

    /**
     * Matches the key, not the constant name, and ignores case: "GEO" gives LOCATION, while
     * "LOCATION", null or any unknown value gives defaultValue.
     */
    public static EventGroup valueOf(String value, EventGroup defaultValue) {
        for (EventGroup eventGroup : values()) {
            if (eventGroup.key.equalsIgnoreCase(value)) {
                return eventGroup;
            }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }

}
