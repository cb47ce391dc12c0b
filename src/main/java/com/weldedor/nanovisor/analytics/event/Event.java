package com.weldedor.nanovisor.analytics.event;

import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.util.List;

/**
 * An application event that knows its type and builds its own metrics.
 */
public abstract class Event {
	public abstract EventType geEventType();

	/**
	 * @throws EventException when the event is not complete enough to report
	 */
	public abstract List<Metric> getMetricsList() throws EventException;
}
