package com.weldedor.nanovisor.analytics.client.data;

import com.weldedor.common.ormlite.dao.BaseDaoImpl;
import com.weldedor.common.ormlite.support.ConnectionSource;
import com.weldedor.common.ormlite.table.TableUtils;
import com.weldedor.nanovisor.analytics.ISessionDao;

import java.sql.SQLException;

/**
 * Sessions table.
 */
public class SessionDao extends BaseDaoImpl<Session, Integer> implements ISessionDao {
	public SessionDao(ConnectionSource connectionSource, Class<Session> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int clearTable() throws SQLException {
		return TableUtils.clearTable(getConnectionSource(), Session.class);
	}
}
