package com.weldedor.nanovisor.analytics;

import java.util.List;

import org.json.JSONException;

/**
 * Serializes the eventLogs range selected by firstIndex and lastIndex into one string envelope.
 */
public interface IDataPlatformEnvelopeBuilder {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Builds the envelope for the given events.
     */
    String build(List<IEventLog> eventLogs, int firstIndex, int lastIndex) throws JSONException;

}
