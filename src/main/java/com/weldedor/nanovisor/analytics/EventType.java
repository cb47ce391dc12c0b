/*
 * Defines a fixed catalog of analytics event types, each pairing a numeric id with an EventGroup,
 * a key within that group and a realTime flag. toString joins the group key and the event key, so
 * VIDEO_SEEK prints "video.reposition" and ACCELERATION_START prints "dpr.start". Keys such as
 * "start", "end" and "change" repeat across groups, so only group and key together tell the
 * constants apart. The private constructor means instances come only from these constants and from
 * getCustomEvent.
 */
package com.weldedor.nanovisor.analytics;

public class EventType {

    /**
     * Ids run from 1 to 44 in declaration order, but a group's ids need not be contiguous:
     * APPLICATION holds ids 4, 5, 42 and 43.
     */
    public static final EventType SESSION_STARTED = new EventType(1, EventGroup.SESSION, "start", true);
    public static final EventType SESSION_ENDED = new EventType(2, EventGroup.SESSION, "end", true);
    public static final EventType SESSION_TIMER = new EventType(3, EventGroup.SESSION, "timer", true);

    public static final EventType APPLICATION_FOREGROUNDED = new EventType(4, EventGroup.APPLICATION, "foreground", false);
    public static final EventType APPLICATION_BACKGROUNDED = new EventType(5, EventGroup.APPLICATION, "background", false);

    public static final EventType CONNECTION_STARTED = new EventType(6, EventGroup.CONNECTION, "start", false);
    public static final EventType CONNECTION_ENDED = new EventType(7, EventGroup.CONNECTION, "end", false);
    public static final EventType CONNECTION_ABORTED = new EventType(8, EventGroup.CONNECTION, "abort", false);
    public static final EventType CONNECTION_STAT = new EventType(9, EventGroup.CONNECTION, "stat", false);

    public static final EventType HTTP_START = new EventType(10, EventGroup.HTTP, "start", false);
    public static final EventType HTTP_REQUEST = new EventType(11, EventGroup.HTTP, "request", false);
    public static final EventType HTTP_RESPONSE = new EventType(12, EventGroup.HTTP, "response", false);
    public static final EventType HTTP_REQUSET_COMPLETE = new EventType(13, EventGroup.HTTP, "request_complete", false);
    public static final EventType HTTP_RESPONSE_COMPLETE = new EventType(14, EventGroup.HTTP, "response_complete", false);
    public static final EventType HTTP_TRANSACTION = new EventType(15, EventGroup.HTTP, "transaction", false);
    public static final EventType HTTP_ABORT = new EventType(16, EventGroup.HTTP, "abort", false);

    public static final EventType VIDEO_REQUEST = new EventType(17, EventGroup.VIDEO, "request", false);
    public static final EventType VIDEO_START = new EventType(18, EventGroup.VIDEO, "start", false);
    public static final EventType VIDEO_END = new EventType(19, EventGroup.VIDEO, "end", false);
    public static final EventType VIDEO_PAUSE = new EventType(20, EventGroup.VIDEO, "pause", false);
    public static final EventType VIDEO_RESUME = new EventType(21, EventGroup.VIDEO, "resume", false);
    public static final EventType VIDEO_SEEK = new EventType(22, EventGroup.VIDEO, "reposition", false);
    public static final EventType VIDEO_BANDWIDTH_CHANGED = new EventType(23, EventGroup.VIDEO, "bandwidth_change", false);
    public static final EventType VIDEO_BANDWIDTH = new EventType(24, EventGroup.VIDEO, "bandwidth", false);
    public static final EventType VIDEO_STALLED = new EventType(25, EventGroup.VIDEO, "stall", false);
    public static final EventType VIDEO_RECOVERED = new EventType(26, EventGroup.VIDEO, "endstall", false);

    public static final EventType LOCATION_CHANGED = new EventType(27, EventGroup.LOCATION, "change", false);

    public static final EventType OTHER_CHANGE = new EventType(28, EventGroup.OTHER, "change", false);

    public static final EventType CLICKED = new EventType(29, EventGroup.UI, "clicked", false);
    /**
     * realTime is true only for the three session events, UI shown and hidden, important_event,
     * acceleration end and failure, and network change.
     */
    public static final EventType SHOWN = new EventType(30, EventGroup.UI, "shown", true);
    public static final EventType HIDDEN = new EventType(31, EventGroup.UI, "hidden", true);

    public static final EventType INFORMATION_LOG = new EventType(32, EventGroup.DEBUG, "information", false);
    public static final EventType WARNING_LOG = new EventType(33, EventGroup.DEBUG, "warning", false);
    public static final EventType ERROR_LOG = new EventType(34, EventGroup.DEBUG, "error", false);
    public static final EventType NORMAL_EVENT = new EventType(35, EventGroup.DEBUG, "normal_event", false);
    public static final EventType IMPORTANT_EVENT = new EventType(36, EventGroup.DEBUG, "important_event", true);

    public static final EventType ACCELERATION_START = new EventType(37, EventGroup.ACCELERATION, "start", false);
    public static final EventType ACCELERATION_RESTART = new EventType(38, EventGroup.ACCELERATION, "restart", false);
    public static final EventType ACCELERATION_END = new EventType(39, EventGroup.ACCELERATION, "end", true);
    public static final EventType ACCELERATION_FAILURE = new EventType(40, EventGroup.ACCELERATION, "failure", true);

    public static final EventType NETWORK_CHANGE = new EventType(41, EventGroup.NETWORK, "change", true);

    public static final EventType OBJECT_LOAD = new EventType(42, EventGroup.APPLICATION, "object_load", false);
    public static final EventType PAGE_LOAD = new EventType(43, EventGroup.APPLICATION, "page_load", false);

    public static final EventType SERVICE_POLICY = new EventType(44, EventGroup.SERVICE, "policy", false);

    /**
     * Builds a new instance on each call, always with id 100, group CUSTOM and realTime false. Two
     * calls with the same name give distinct objects, and since equals is not overridden they
     * compare unequal. Example: "promo" prints "custom.promo".
     */
    public static EventType getCustomEvent(String customEvent) {
        return new EventType(100, EventGroup.CUSTOM, customEvent, false);
    }

    /**
     * Unique among the constants, but shared by every custom event, which all use 100.
     */
    public final int id;

    public final EventGroup group;

    /**
     * Unlike the other fields, key is not final, so it can be reassigned after construction, and
     * that changes what toString prints.
     */
    public String key;

    public final boolean realTime;

    private EventType(int id, EventGroup group, String key, boolean realTime) {
        this.id = id;
        this.group = group;
        this.key = key;
        this.realTime = realTime;
    }

    @Override
    public String toString() {
        return group + "." + key;
    }
}
