package com.weldedor.nanovisor.analytics.client.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldedor.common.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.weldedor.common.ormlite.support.ConnectionSource;
import com.weldedor.common.ormlite.table.TableUtils;
import com.weldedor.nanovisor.analytics.IEventLogDao;
import com.weldedor.nanovisor.analytics.IEventMetricDao;
import com.weldedor.nanovisor.analytics.ISessionDao;
import com.weldedor.nanovisor.analytics.IStore;

import java.sql.SQLException;

/**
 * The analytics database (Analytics.db): sessions, events and their metrics.
 */
public class Store extends OrmLiteSqliteOpenHelper implements IStore {
	private static Store INSTANCE = null;

	public static synchronized Store getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new Store(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private Store(Context context) {
		super(context, STORE_NAME, null, STORE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Session.class);
			TableUtils.createTableIfNotExists(connectionSource, EventLog.class);
			TableUtils.createTableIfNotExists(connectionSource, EventMetric.class);
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to create analytics tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, EventMetric.class, true);
			TableUtils.dropTable(connectionSource, EventLog.class, true);
			TableUtils.dropTable(connectionSource, Session.class, true);
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to drop analytics tables", e);
		}
		onCreate(database, connectionSource);
	}

	private <D> D dao(Class<?> dataClass) {
		try {
			return (D) getDao((Class) dataClass);
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to open DAO for " + dataClass.getSimpleName(), e);
		}
	}

	@Override
	public ISessionDao getSessionDao() {
		return this.<SessionDao>dao(Session.class);
	}

	@Override
	public IEventLogDao getEventLogDao() {
		return this.<EventLogDao>dao(EventLog.class);
	}

	@Override
	public IEventMetricDao getEventMetricDao() {
		return this.<EventMetricDao>dao(EventMetric.class);
	}
}
