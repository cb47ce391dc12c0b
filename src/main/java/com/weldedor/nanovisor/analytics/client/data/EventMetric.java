package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.field.DataType;
import com.weldedor.common.ormlite.field.DatabaseField;
import com.weldedor.common.ormlite.table.DatabaseTable;
import com.weldedor.nanovisor.analytics.IEventMetric;
import com.weldedor.nanovisor.analytics.metrics.Metric;

/**
 * One metric of a stored event.
 */
@DatabaseTable(tableName = "event_metric", daoClass = EventMetricDao.class)
public class EventMetric implements IEventMetric {
	public static final String EVENT_LOG_FIELD_NAME = "event_log";

	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
	private Integer id;
	@DatabaseField(columnName = EVENT_LOG_FIELD_NAME, foreign = true)
	private EventLog eventLog;
	@DatabaseField(columnName = METRIC_FIELD_NAME, dataType = DataType.SERIALIZABLE)
	private Metric metric;

	public EventMetric() {
	}

	public Integer getId() {
		return id;
	}

	public void setEventLog(EventLog eventLog) {
		this.eventLog = eventLog;
	}

	public EventLog getEventLog() {
		return eventLog;
	}

	public void setMetric(Metric metric) {
		this.metric = metric;
	}

	public Metric getMetric() {
		return metric;
	}
}
