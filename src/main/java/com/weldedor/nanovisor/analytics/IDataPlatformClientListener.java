/*
 * Declares a callback that receives each reported event's type, argument and metrics.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.io.Serializable;

public interface IDataPlatformClientListener {

    void onEventReported(EventType eventType, Serializable arg, Metric[] metrics);

}
