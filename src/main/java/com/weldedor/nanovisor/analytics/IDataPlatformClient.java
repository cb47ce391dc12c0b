package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Session, simulation-mode and listener control plus event reporting for the analytics client.
 */
public interface IDataPlatformClient {

    /**
     * Returns the current session of the Nanovisor SDK.
     */
    ISession getCurrentSession();

    /**
     * Change the session id to the provided value.
     */
    void setSessionId(String sessionId);

    /**
     * Change the custom date for the SDK.
     */
    void setSdkDate(Date iSdkDate);

    /**
     * Enable or disable the simulation mode for Nanovisor SDK.
     * @param isSimulationMode
     *            <b>true</b> means simulation mode is enabled, otherwise <b>false</b> will be
     *            passed.
     */
    void setSimulationMode(boolean isSimulationMode);

    /**
     * Returns whether the simulation mode is currently enabled, or not.
     * @return boolean that indicates whether simulation mode is enabled.
     */
    boolean isSimulationMode();


    /**
     * Check if the Storage System is functioning well.
     */
    Throwable checkDatabaseIsOperable();

    /**
     * Registers a listener of the type that receives onEventReported.
     */
    boolean addListener(IDataPlatformClientListener dataPlatformClientListener);

    boolean removeListener(IDataPlatformClientListener dataPlatformClientListener);

    /*-*********************************
     * Event reporting overloads
     *-*********************************/

    boolean reportEvent(Date sdkDate, EventType eventType, Serializable arg);

    boolean reportEvent(EventType eventType, Serializable arg, Metric metric);

    boolean reportEvent(EventType eventType, Serializable arg, Metric[] metrics);

    boolean reportEvent(EventType eventType, Serializable arg, List<Metric> metrics);

    boolean reportEvent(Date sdkDate, EventType eventType, Serializable arg, Metric metric);

    boolean reportEvent(EventType eventType, Serializable arg);

    boolean reportEvent(Date sdkDate, EventType eventType, Serializable arg, Metric[] metrics);

    boolean reportEvent(Date sdkDate, EventType eventType, Serializable arg, List<Metric> metrics);

    /*-*********************************
     * Custom event overloads
     *-*********************************/

    boolean reportCustomEvent(String type, Serializable arg, Metric metric);

    boolean reportCustomEvent(String type, Serializable arg, Metric[] metrics);

    boolean reportCustomEvent(String type, Serializable arg, List<Metric> metrics);

    boolean reportCustomEvent(String type, Serializable arg);

}
