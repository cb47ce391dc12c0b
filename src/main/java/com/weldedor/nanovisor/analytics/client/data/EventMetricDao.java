package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.dao.BaseDaoImpl;
import com.weldedor.common.ormlite.support.ConnectionSource;
import com.weldedor.common.ormlite.table.TableUtils;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.analytics.IEventMetric;
import com.weldedor.nanovisor.analytics.IEventMetricDao;
import com.weldedor.nanovisor.analytics.StoreException;
import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.sql.SQLException;

/**
 * Metrics of stored events.
 */
public class EventMetricDao extends BaseDaoImpl<EventMetric, Integer> implements IEventMetricDao {
	public EventMetricDao(ConnectionSource connectionSource, Class<EventMetric> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public IEventMetric insertEventMetric(IEventLog eventLog, Metric metric) throws StoreException {
		if (eventLog.getId() == null) {
			throw new StoreException("Event log must be stored before its metrics");
		}
		EventMetric eventMetric = new EventMetric();
		eventMetric.setEventLog((EventLog) eventLog);
		eventMetric.setMetric(metric);
		try {
			create(eventMetric);
		} catch (SQLException e) {
			throw new StoreException("Failed to store metric", e);
		}
		return eventMetric;
	}

	@Override
	public int clearTable() throws SQLException {
		return TableUtils.clearTable(getConnectionSource(), EventMetric.class);
	}
}
