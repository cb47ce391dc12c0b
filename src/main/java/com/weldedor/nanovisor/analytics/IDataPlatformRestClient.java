package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.sin.IBaseRestClient;

import java.util.List;

/**
 * Data platform REST client for status polling and batched event upload; both calls wrap failures
 * in DataPlatformException.
 */
public interface IDataPlatformRestClient extends IBaseRestClient {

    /**
     * Interface fields are implicitly public static final, so VERSION is a compile-time constant
     * shared by implementers.
     */
    static final int VERSION = 1;

    /**
     * Requests current status and configurations for this application. 
     * 
     * @return a {@linkplain IDataPlatformResponse} created from json 
     * response body.
     * 
     * Throws a {@linkplain DataPlatformException} in case a network or 
     * other error occurs.
     */
    IDataPlatformResponse getStatus(boolean forceSyncXs) throws DataPlatformException;

    /**
     * sends events task POST request with batches of events.
     * 
     * @return a {@linkplain IDataPlatformResponse} created from json 
     * response body.
     * 
     * Throws a {@linkplain DataPlatformException} in case a network or 
     * other error occurs.
     */
    IDataPlatformResponse sendEvents(
            String sessionId,
            List<IEventLog> eventLogs, 
            int firstIndex, 
            int lastIndex,
            boolean isFree,
            int numRetriesRemaining
            ) throws DataPlatformException;

}
