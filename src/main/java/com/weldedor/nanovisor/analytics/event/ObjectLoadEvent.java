package com.weldedor.nanovisor.analytics.event;

import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The loading of one object (or page) by the application, from start to end or abort.
 */
public class ObjectLoadEvent extends Event {

	public enum LoadType { OBJECT, PAGE }

	private final ObjectLoad metric = new ObjectLoad();

	public ObjectLoadEvent setType(LoadType type) {
		metric.loadType = type == null ? null : type.name().toLowerCase();
		return this;
	}

	public ObjectLoadEvent setStartTime(Date startTime) {
		metric.startTime = startTime;
		return this;
	}

	public ObjectLoadEvent setEndTime(Date endTime) {
		metric.endTime = endTime;
		return this;
	}

	public ObjectLoadEvent setTag(String tag) {
		metric.tag = tag;
		return this;
	}

	public ObjectLoadEvent setAborted(boolean aborted) {
		metric.aborted = aborted;
		return this;
	}

	/** Set by the engine when the event is reported. */
	private void setAccelerationEnabled(boolean accelerationEnabled) {
		metric.accelerationEnabled = accelerationEnabled;
	}

	@Override
	public EventType geEventType() {
		return EventType.OBJECT_LOAD;
	}

	@Override
	public List<Metric> getMetricsList() throws EventException {
		if (metric.startTime == null || metric.endTime == null) {
			throw new EventException("Object load needs a start and an end time");
		}
		if (metric.endTime.before(metric.startTime)) {
			throw new EventException("Object load ends before it starts");
		}
		List<Metric> metrics = new ArrayList<Metric>();
		metrics.add(metric.copy());
		return metrics;
	}

	static class ObjectLoad extends Metric {
		private static final long serialVersionUID = 1L;

		private String loadType;
		private String tag;
		private Date startTime;
		private Date endTime;
		private Boolean aborted;
		private Boolean accelerationEnabled;

		ObjectLoad() {
			super("object_load");
		}
	}
}
