package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.dao.BaseDaoImpl;
import com.weldedor.common.ormlite.dao.Dao;
import com.weldedor.common.ormlite.dao.DaoManager;
import com.weldedor.common.ormlite.stmt.DeleteBuilder;
import com.weldedor.common.ormlite.stmt.QueryBuilder;
import com.weldedor.common.ormlite.stmt.UpdateBuilder;
import com.weldedor.common.ormlite.stmt.Where;
import com.weldedor.common.ormlite.support.ConnectionSource;
import com.weldedor.common.ormlite.table.TableUtils;
import com.weldedor.nanovisor.analytics.ClientConfiguration;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.analytics.IEventLogDao;
import com.weldedor.nanovisor.analytics.ISession;
import com.weldedor.nanovisor.analytics.StoreException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stored events. An event is pending until the collector has it; then it is deleted with its
 * metrics. Each attempt bumps its transmission count; an event tried
 * MAXIMUM_RETRIES_PER_SESSION times waits for the next session's reset.
 */
public class EventLogDao extends BaseDaoImpl<EventLog, Integer> implements IEventLogDao {
	public EventLogDao(ConnectionSource connectionSource, Class<EventLog> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public IEventLog insertEvent(ISession currentSession, EventType type, Serializable value, int seq) throws StoreException {
		return insertEvent(currentSession, type, new Date(), value, seq);
	}

	@Override
	public IEventLog insertEvent(ISession currentSession, EventType type, Date timestamp, Serializable value, int seq)
			throws StoreException {
		EventLog eventLog = new EventLog();
		eventLog.setSession(currentSession);
		eventLog.setType(type.toString());
		eventLog.setTimestamp(timestamp);
		eventLog.setValue(value);
		eventLog.setSeq(seq);
		eventLog.setHighPriority(type.realTime);
		try {
			create(eventLog);
		} catch (SQLException e) {
			throw new StoreException("Failed to store event", e);
		}
		return eventLog;
	}

	@Override
	public List<EventLog> getPendingEvents(Date lastEventTimeCutoff) throws StoreException {
		return getPendingEvents(lastEventTimeCutoff, (long) ClientConfiguration.MAX_EVENTS_LOG_PER_BATCH);
	}

	@Override
	public List<EventLog> getPendingEvents(Date lastEventTimeCutoff, Long limit) throws StoreException {
		try {
			QueryBuilder<EventLog, Integer> query = queryBuilder();
			Where<EventLog, Integer> where = query.where();
			where.and(
					where.or(where.isNull(EventLog.LAST_TX_TS_FIELD_NAME),
							where.lt(EventLog.LAST_TX_TS_FIELD_NAME, lastEventTimeCutoff)),
					where.or(where.isNull(EventLog.TRANSMISSION_COUNT),
							where.lt(EventLog.TRANSMISSION_COUNT, ClientConfiguration.MAXIMUM_RETRIES_PER_SESSION)));
			query.orderBy(EventLog.ID_FIELD_NAME, true);
			if (limit != null) {
				query.limit(limit);
			}
			return query.query();
		} catch (SQLException e) {
			throw new StoreException("Failed to read pending events", e);
		}
	}

	@Override
	public void resetTransmissionCount() throws StoreException {
		try {
			UpdateBuilder<EventLog, Integer> update = updateBuilder();
			update.updateColumnValue(EventLog.TRANSMISSION_COUNT, (short) 0);
			update.update();
		} catch (SQLException e) {
			throw new StoreException("Failed to reset transmission count", e);
		}
	}

	@Override
	public void updateLastTransmissionTime(EventLog eventLog) throws StoreException {
		eventLog.setLastTs(new Date());
		Short count = eventLog.getTransmissionCount();
		eventLog.setTransmissionCount((short) (count == null ? 1 : count + 1));
		try {
			update(eventLog);
		} catch (SQLException e) {
			throw new StoreException("Failed to update transmission time", e);
		}
	}

	@Override
	public void markEventsAsSent(List<EventLog> eventLogList) throws StoreException {
		if (eventLogList.isEmpty()) {
			return;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (EventLog eventLog : eventLogList) {
			ids.add(eventLog.getId());
		}
		try {
			Dao<EventMetric, Integer> metricDao = DaoManager.createDao(getConnectionSource(), EventMetric.class);
			DeleteBuilder<EventMetric, Integer> deleteMetrics = metricDao.deleteBuilder();
			deleteMetrics.where().in(EventMetric.EVENT_LOG_FIELD_NAME, ids);
			deleteMetrics.delete();
			deleteIds(ids);
		} catch (SQLException e) {
			throw new StoreException("Failed to mark events as sent", e);
		}
	}

	@Override
	public boolean hasHighPriorityEventLogs(List<EventLog> eventLogList) {
		for (EventLog eventLog : eventLogList) {
			if (eventLog.isHighPriority()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int clearTable() throws SQLException {
		return TableUtils.clearTable(getConnectionSource(), EventLog.class);
	}
}
