/*
 * Declares storage for event metrics, adding one call that attaches a metric to an existing event
 * log.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.common.ormlite.dao.Dao;
import com.weldedor.nanovisor.analytics.client.data.EventMetric;
import com.weldedor.nanovisor.analytics.metrics.Metric;

public interface IEventMetricDao extends Dao<EventMetric, Integer>, IDao {
	
	public IEventMetric insertEventMetric(IEventLog eventLog, Metric metric) throws StoreException;

}
