/*
 * Gives access to the three analytics DAOs and names the store and its version.
 */
package com.weldedor.nanovisor.analytics;

public interface IStore {

	static final String STORE_NAME = "Analytics.db";

	static final int STORE_VERSION = 1;

	public abstract ISessionDao getSessionDao();

	public abstract IEventLogDao getEventLogDao();

	public abstract IEventMetricDao getEventMetricDao();
	
}
