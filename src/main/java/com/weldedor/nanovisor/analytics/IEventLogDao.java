/*
 * Declares storage operations for EventLog records on top of the generic Dao: inserting an event
 * for a session with a sequence number, querying pending events against a cutoff date, and
 * updating transmission bookkeeping.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.common.ormlite.dao.Dao;
import com.weldedor.nanovisor.analytics.client.data.EventLog;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface IEventLogDao extends Dao<EventLog, Integer>, IDao {

	IEventLog insertEvent(ISession currentSession, EventType type, Serializable value, int seq) throws StoreException;

	/**
	 * Variant that takes the event time explicitly rather than leaving it to the implementation.
	 */
	IEventLog insertEvent(ISession currentSession, EventType type, Date timestamp, Serializable value, int seq) throws StoreException;

	/**
	 * @param limit
	 * 		limits the number of results.
	 */
	List<EventLog> getPendingEvents(Date lastEventTimeCutoff, Long limit) throws StoreException;

	List<EventLog> getPendingEvents(Date lastEventTimeCutoff) throws StoreException;

	void resetTransmissionCount() throws StoreException;
	void updateLastTransmissionTime(EventLog eventLog) throws StoreException;

	void markEventsAsSent(final List<EventLog> eventLogList) throws StoreException;

	boolean hasHighPriorityEventLogs(final List<EventLog> eventLogList);

}
