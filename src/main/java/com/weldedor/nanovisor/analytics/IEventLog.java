/*
 * Describes a recorded event as stored data: its session, timestamp, type string, serializable
 * value, last transmission time, transmission count and high-priority flag, with string constants
 * naming each stored field. setSession accepts any ISession while getSession returns the concrete
 * Session type. No id setter is declared, so implementations assign the identifier themselves.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.nanovisor.analytics.client.data.Session;

import java.io.Serializable;
import java.util.Date;

public interface IEventLog {
	
	static final String ID_FIELD_NAME = "id";
	static final String SESSION_FIELD_NAME = "session";
	static final String SEQ_FIELD_NAME = "seq";
	static final String TYPE_FIELD_NAME = "triggerType";
	static final String VALUE_FIELD_NAME = "value";
	static final String TIMESTAMP_FIELD_NAME = "timestamp";
	static final String LAST_TX_TS_FIELD_NAME = "last_tx_ts";
	static final String HIGH_PRIORITY = "high_priority";
	
	static final String TRANSMISSION_COUNT = "tx_count";

	Integer getId();
	void setSession(ISession session);
	Session getSession();
	void setTimestamp(Date timestamp);
	Date getTimestamp();
	void setLastTs(Date timestamp);
	Date getLastTxTs();
	void setType(String type);
	String getType();
	void setValue(Serializable serializable);
	Serializable getValue();
	void setTransmissionCount(Short transmissionCount);
	Short getTransmissionCount();
	void setHighPriority(Boolean highPriority);
	boolean isHighPriority();

}
