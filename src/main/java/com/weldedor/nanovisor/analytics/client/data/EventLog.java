package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.dao.ForeignCollection;
import com.weldedor.common.ormlite.field.DataType;
import com.weldedor.common.ormlite.field.DatabaseField;
import com.weldedor.common.ormlite.field.ForeignCollectionField;
import com.weldedor.common.ormlite.table.DatabaseTable;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.analytics.ISession;

import java.io.Serializable;
import java.util.Date;

/**
 * One stored event, waiting for upload; deleted once the collector has it.
 */
@DatabaseTable(tableName = "event_log", daoClass = EventLogDao.class)
public class EventLog implements IEventLog {
	public static final String METRICS_FIELD_NAME = "metrics";

	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
	private Integer id;
	@DatabaseField(columnName = SESSION_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Session session;
	@DatabaseField(columnName = SEQ_FIELD_NAME)
	private int seq;
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;
	@DatabaseField(columnName = VALUE_FIELD_NAME, dataType = DataType.SERIALIZABLE)
	private Serializable value;
	@DatabaseField(columnName = TIMESTAMP_FIELD_NAME)
	private Date timestamp;
	@DatabaseField(columnName = LAST_TX_TS_FIELD_NAME)
	private Date lastTxTs;
	@DatabaseField(columnName = HIGH_PRIORITY)
	private Boolean highPriority;
	@DatabaseField(columnName = TRANSMISSION_COUNT)
	private Short transmissionCount;
	@ForeignCollectionField(eager = true, columnName = METRICS_FIELD_NAME)
	private ForeignCollection<EventMetric> metrics;

	public EventLog() {
	}

	public Integer getId() {
		return id;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setSession(ISession session) {
		this.session = (Session) session;
	}

	public Session getSession() {
		return session;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setLastTs(Date timestamp) {
		this.lastTxTs = timestamp;
	}

	public Date getLastTxTs() {
		return lastTxTs;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

	public Serializable getValue() {
		return value;
	}

	public void setTransmissionCount(Short transmissionCount) {
		this.transmissionCount = transmissionCount;
	}

	public Short getTransmissionCount() {
		return transmissionCount;
	}

	public void setHighPriority(Boolean highPriority) {
		this.highPriority = highPriority;
	}

	public boolean isHighPriority() {
		return highPriority != null && highPriority;
	}

	public ForeignCollection<EventMetric> getMetrics() {
		return metrics;
	}
}
