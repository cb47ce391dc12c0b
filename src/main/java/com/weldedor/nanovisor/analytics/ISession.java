/*
 * Describes an analytics session: a database id, a string key identifying it, and the time it was
 * created, plus constants naming those fields.
 */
package com.weldedor.nanovisor.analytics;

import java.util.Date;

public interface ISession {
	
	public static final String ID_FIELD_NAME = "id";
	public static final String KEY_FIELD_NAME = "key";
	public static final String TIMESTAMP_FIELD_NAME = "timestamp";
	
	public Integer getId();

	public void setId(Integer id);

	public String getKey();

	public void setKey(String key);

	public Date getTimestamp();

	public void setTimestamp(Date timestamp);

}
