package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.field.DatabaseField;
import com.weldedor.common.ormlite.table.DatabaseTable;
import com.weldedor.nanovisor.analytics.ISession;

import java.util.Date;

/**
 * One analytics session, keyed by the SIN session id.
 */
@DatabaseTable(tableName = "session", daoClass = SessionDao.class)
public class Session implements ISession {
	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
	private Integer id;
	@DatabaseField(columnName = KEY_FIELD_NAME)
	private String key;
	@DatabaseField(columnName = TIMESTAMP_FIELD_NAME)
	private Date timestamp;

	public Session() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
