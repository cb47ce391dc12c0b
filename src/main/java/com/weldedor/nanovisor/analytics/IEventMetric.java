/*
 * Links one metric to the event log it was recorded with, exposing an id and both ends of that
 * link.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.metrics.Metric;

public interface IEventMetric {

	static final String ID_FIELD_NAME = "id";
	static final String METRIC_FIELD_NAME = "metric";
	
	Integer getId();
	void setEventLog(EventLog eventLog);
	EventLog getEventLog();
	void setMetric(Metric metric);
	Metric getMetric();
	
}
