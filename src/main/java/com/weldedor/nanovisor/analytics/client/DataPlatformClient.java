/*
 * Records analytics events into the local store and notifies listeners afterwards. A shared
 * instance opens a session on construction, and each reportEvent overload funnels into the
 * Date/EventType/Metric[] version, which writes an EventLog plus one row per metric inside a
 * single transaction. Connection metrics are compared against the last value kept per metric key,
 * and those in-memory baselines are rolled back if the transaction fails. The read-write lock
 * guards the session switch, the metric baselines and the listener list, while listeners run later
 * on the main thread. Every stored event gets an SDK date metric, added automatically when the
 * caller supplied none.
 */
package com.weldedor.nanovisor.analytics.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldedor.common.gson.Gson;
import com.weldedor.common.logging.Log;
import com.weldedor.common.logging.LogLevel;
import com.weldedor.common.ormlite.misc.TransactionManager;
import com.weldedor.nanovisor.analytics.BuildInfo;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.IDataPlatformClientListener;
import com.weldedor.nanovisor.analytics.IEventLogDao;
import com.weldedor.nanovisor.analytics.IEventMetricDao;
import com.weldedor.nanovisor.analytics.ISession;
import com.weldedor.nanovisor.analytics.ISessionDao;
import com.weldedor.nanovisor.analytics.IStore;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.client.data.Session;
import com.weldedor.nanovisor.analytics.client.data.Store;
import com.weldedor.nanovisor.analytics.metrics.Connection;
import com.weldedor.nanovisor.analytics.metrics.IdentifiableMetric;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.analytics.metrics.Sdk;
import com.weldedor.nanovisor.analytics.metrics.SdkMetricPerEvent;
import com.weldedor.nanovisor.sin.SinServiceClient;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DataPlatformClient is the access to the client API for recording events in the data platform.
 */
public class DataPlatformClient implements IDataPlatformClient {

	public static final String SESSION_ID_CHANGED_ACTION_KEY = "com.weldedor.nanovisor.sessionid_changed";
	public static final String SESSION_ID_CHANGED_EXTRA_KEY = "sessionID";
	
	public static final String TAG = DataPlatformClient.class.getSimpleName();

	/**
	 * Lazily created by getInstance; instances built through the protected constructor are not
	 * stored here.
	 */
	private static DataPlatformClient INSTANCE = null;
	
	/**
	 * Returns the shared instance of the DataPlatformClient, creating it on first use.
	 * 
	 * <p> Session's key is retrieved from SinServiceClient.
	 * 
	 * @param context 
	 * 		used to obtain access to the store.
	 */
	public static IDataPlatformClient getInstance(Context context) {
		// The null check and creation happen under the class monitor so concurrent first callers
		// create only one instance; later calls ignore their context.
		synchronized (DataPlatformClient.class) {
			if (INSTANCE == null) {
				INSTANCE = new DataPlatformClient(context);
			}
		}
		return INSTANCE;
	}

	private final IStore store;
	/**
	 * Guards currentSession replacement, lastMetricValueByType and listeners: read lock for
	 * lookups and copies, write lock for changes.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ISession currentSession;
	/**
	 * Last recorded value per metric key, used as the baseline that Connection metrics are
	 * compared against; cleared whenever a new session starts.
	 */
	private final HashMap<String, Metric> lastMetricValueByType = new HashMap<String, Metric>();
	/**
	 * Default SDK date attached to events; reportEvent throws if it has been set to null.
	 */
	private Date sdkDate = BuildInfo.BUILD_DATE;
	private boolean simulationMode = false;
	/**
	 * Per-session event counter: reset to 0 by setSessionId, so the first event of each session
	 * gets sequence 1.
	 */
	private AtomicInteger eventSeqNumber;

	/**
	 * True after a failed report, so repeated failures log at WARN instead of ERROR until one
	 * succeeds.
	 */
	private boolean errorReportingEvent = false;
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread regardless of which
	 * thread reported the event.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<IDataPlatformClientListener> listeners = new ArrayList<IDataPlatformClientListener>();
	
	protected DataPlatformClient(IStore store, String sessionID) {
		this.store = store;
		// Must precede setSessionId below, which calls eventSeqNumber.set(0) and would otherwise
		// hit a null field.
		this.eventSeqNumber = new AtomicInteger(0);
		Log.addLogHandler(new DataPlatformLogHandler(this));
		setSessionId(sessionID);
	}
	
	/**
	 * Use this constructor to start data platform client.
	 */
	private DataPlatformClient(Context context) {
		// Takes the store and the current session key from their shared instances; the context is
		// only used to reach the store.
		this(Store.getInstance(context), SinServiceClient.getInstance().getSessionId());
	}

	@Override
	public void setSessionId(String sessionID) {
		// The write lock keeps readers of lastMetricValueByType from seeing a half-reset state
		// while the session switches.
		lock.writeLock().lock();
		try {
			// Restarts numbering so the next event of the new session gets seq 1.
			eventSeqNumber.set(0);
			currentSession = new Session();
			currentSession.setKey(sessionID);
			currentSession.setTimestamp(new Date());
			// Dropping the baselines makes the first Connection metric of the new session count as
			// new and be stored in full.
			lastMetricValueByType.clear();

			ISessionDao sessionDao = store.getSessionDao();

			// If this insert fails the error is only logged; currentSession has already been
			// replaced and later events are reported against it.
			sessionDao.create((Session)currentSession);
			Log.debug(TAG, "Created Session [%s]", currentSession.getKey());
		} catch (SQLException e) {
			Log.error(TAG, "Failed to create session [%s]", e, currentSession.getKey());
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void setSdkDate(Date sdkDate) {
		this.sdkDate = sdkDate;
	}

	@Override
	public void setSimulationMode(boolean simulationMode) {
		this.simulationMode = simulationMode;
	}

	@Override
	public boolean isSimulationMode() {
		return simulationMode;
	}

	@Override
	public ISession getCurrentSession() {
		return currentSession;
	}

	protected IStore getStore() {
		return store;
	}

	/**
	 * Returns null when the key has no baseline; reportEvent uses this to snapshot a baseline
	 * before changing it.
	 */
	public Metric getLastMetricValueByTypeValue(String keyMetric) {
		lock.readLock().lock();
		try {
			return lastMetricValueByType.get(keyMetric);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Compares newValue with the stored baseline for its key and returns what should be recorded:
	 * the whole value when there is no baseline, otherwise whatever the previous value's compare
	 * returns. A non-null result replaces the baseline with newValue.copy(). Example: the first
	 * Connection metric after a session start has no baseline, so it is returned as is and becomes
	 * the baseline; a later one whose compare yields null is not stored and returns null, or just
	 * its identifiable part for an IdentifiableMetric.
	 */
	public Metric setMetricValue(Metric newValue) {
		String key = newValue.getMetricKey();
		Metric result = newValue;

		// The read lock is released before the write lock is taken below, since a read lock cannot
		// be upgraded.
		lock.readLock().lock();
		try {
			if (lastMetricValueByType.containsKey(key)) {
				Metric lastValue = lastMetricValueByType.get(key);
				result = lastValue.compare(newValue);
			}
		} finally {
			lock.readLock().unlock();
		}

		if (result != null) {
			lock.writeLock().lock();
			try {
				// JSON serialisation only happens when debug logging is on; an
				// IncompatibleClassChangeError from Gson is logged as a placeholder instead of
				// failing the report.
				if (Log.isLoggable(TAG, LogLevel.DEBUG)) {
					try {
						Log.debug(TAG, "Recording metric [%s]", new Gson().toJson(result));
					} catch (IncompatibleClassChangeError e) {
						Log.debug(TAG, "Recording metric [COULD NOT SERIALIZE TO STRING]");
					}
				}
				Metric metric = newValue == null
						? null
						: newValue.copy();
				// The baseline becomes newValue, not the compared result, so the next comparison
				// is against the full latest value.
				lastMetricValueByType.put(key, metric);
			} finally {
				lock.writeLock().unlock();
			}
		}

		// an unchanged metric still reports its identifiable part
		if(result == null && newValue instanceof IdentifiableMetric){
			@SuppressWarnings("rawtypes")
			IdentifiableMetric identifiableMetric = (IdentifiableMetric) newValue;
			result = identifiableMetric.extractIdentifiableMetric();
		}

		return result;
	}

	/**
	 * Undoes baseline changes from a failed reportEvent: each key goes back to its snapshot, and a
	 * null snapshot means the key had no baseline, so it is removed.
	 */
	private void restoreMetricValues(HashMap<String, Metric> previousValues) {
		lock.writeLock().lock();
		try {
			for (Map.Entry<String, Metric> entry : previousValues.entrySet()) {
				if (entry.getValue() == null) {
					lastMetricValueByType.remove(entry.getKey());
				} else {
					lastMetricValueByType.put(entry.getKey(), entry.getValue());
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private int getNextSeqNumber() {
		// Atomic increment, so concurrent reporters get distinct numbers between resets; the first
		// call after a reset returns 1.
		return eventSeqNumber.addAndGet(1);
	}

	@Override
	public Throwable checkDatabaseIsOperable() {
		try {
			IEventLogDao eventLogDao = store.getEventLogDao();
			IEventMetricDao eventMetricDao = store.getEventMetricDao();
			
			boolean logDaoExists = eventLogDao.isTableExists();
			// The metric table is only queried when the event table exists.
			boolean metricDaoExists = logDaoExists && eventMetricDao.isTableExists();
			
			if (logDaoExists && metricDaoExists) {
				return null;
			}
			
			return new Throwable("Database does not contain required tables");
			
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}
	
	@Override
	public boolean reportEvent(Date when, EventType type, Serializable value, final Metric[] metrics) {
		final IEventLogDao eventLogDao;
		final IEventMetricDao eventMetricDao;
		try {
			eventLogDao = store.getEventLogDao();
			eventMetricDao = store.getEventMetricDao();
		} catch (RuntimeException e) {
			android.util.Log.e(TAG, "Failed to report event.", e);
			return false;
		}

		// Checked outside the try, so this RuntimeException reaches the caller instead of becoming
		// a false result.
		if (sdkDate == null) {
			throw new RuntimeException("sdkDate is null while reporting event!");
		}

		/* Finalizing variables to enter into anon runnable*/
		final EventLog eventLog = new EventLog();
		final IEventMetricDao eventMetricDaoCopy = eventMetricDao;
		// The number is taken before the transaction, so a failed report still consumes it and
		// stored sequences can skip values.
		eventLog.setSeq(getNextSeqNumber());
		eventLog.setType(type.toString());
		eventLog.setValue(value);
		eventLog.setTimestamp(when);
		eventLog.setSession(getCurrentSession());

		// Real-time event types are flagged as high priority
		eventLog.setHighPriority(type.realTime);

		// Baselines captured before the first change to each Connection metric key in this event,
		// so a rollback can restore them.
		final HashMap<String, Metric> previousMetricValues = new HashMap<String, Metric>();
		boolean addSuccess = false;
		try {
			final Callable<Void> runnable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The event row is stored first, before any metric is attached to it.
					eventLogDao.create(eventLog);

					boolean sdkDateMetricAdded = false;
					Metric metricDelta;
					for (Metric metric : metrics) {
						
						// A caller-supplied Sdk metric without a date gets sdkDate in place,
						// changing the caller's object, and suppresses the automatic SDK metric
						// below.
						if (metric instanceof Sdk) {
							Sdk sdkMetric = (Sdk)metric;
							if (sdkMetric.getDate() == null) {
								sdkMetric.setDate(DataPlatformClient.this.sdkDate);
							}
							eventMetricDaoCopy.insertEventMetric(eventLog, sdkMetric);
							sdkDateMetricAdded = true;

						} else if (metric instanceof Connection) {
							// Only the first snapshot per key is kept, so two Connection metrics
							// with the same key in one event still restore the value from before
							// the event.
							if (!previousMetricValues.containsKey(metric.getMetricKey())) {
								previousMetricValues.put(metric.getMetricKey(), getLastMetricValueByTypeValue(metric.getMetricKey()));
							}
							// A null delta means nothing is stored for this metric.
							metricDelta = setMetricValue(metric);
							if (metricDelta != null) {
								eventMetricDaoCopy.insertEventMetric(eventLog, metricDelta);
							}
						} else {
							eventMetricDaoCopy.insertEventMetric(eventLog, metric);
						}
					}

					// Ensures each event carries an SDK date even when no Sdk metric was passed,
					// for example from the overloads that pass an empty list.
					if (!sdkDateMetricAdded) {
						SdkMetricPerEvent sdkMetric = new SdkMetricPerEvent();
						sdkMetric.setDate(DataPlatformClient.this.sdkDate);
						eventMetricDaoCopy.insertEventMetric(eventLog, sdkMetric);
					}

					return null;
				}				
			};

			// The event and all metric rows commit together; an exception from the callable rolls
			// the transaction back and lands in the catch below.
			TransactionManager.callInTransaction(eventLogDao.getConnectionSource(), runnable);
			// Listeners are told only after the commit succeeds.
			notifyListeners(type, value, metrics);
			addSuccess = true;

			errorReportingEvent = false;
		} catch (Exception e) {
			// The rows were not kept, so the in-memory baselines are rolled back to match the
			// store.
			restoreMetricValues(previousMetricValues);
			// The first failure after a success logs at ERROR; further consecutive failures log at
			// WARN.
			LogLevel level = errorReportingEvent 
					? LogLevel.WARN
							: LogLevel.ERROR;
			errorReportingEvent = true;
			Log.log(level, TAG, "Failed to create event log entry", e);
		} 

		return addSuccess;
	}

	@Override
	public boolean reportEvent(EventType type, Serializable value, final Metric[] metrics) {
		return reportEvent(new Date(), type, value, metrics);
	}
	
	@Override
	public boolean reportCustomEvent(String type, Serializable value, final Metric[] metrics) {
		// Custom types are resolved through EventType.getCustomEvent before taking the normal
		// path.
		EventType eventType = EventType.getCustomEvent(type);
		return reportEvent(new Date(), eventType, value, metrics);		
	}

	@Override
	public boolean reportEvent(Date when, EventType type, Serializable value, Metric metric) {
		return reportEvent(when, type, value, new Metric[]{ metric });
	}

	@Override
	public boolean reportEvent(EventType type, Serializable value, Metric metric) {
		return reportEvent(new Date(), type, value, new Metric[]{ metric });
	}
	
	@Override
	public boolean reportCustomEvent(String type, Serializable value, Metric metric) {
		EventType eventType = EventType.getCustomEvent(type);
		return reportEvent(new Date(), eventType, value, metric);		
	}

	@Override
	public boolean reportEvent(Date when, EventType type, Serializable value, List<Metric> metricList) {
		// List overloads copy into an array; a null list throws here, before reportEvent's own
		// error handling.
		return reportEvent(when, type, value, metricList.toArray(new Metric[metricList.size()]));
	}

	@Override
	public boolean reportEvent(EventType type, Serializable value, List<Metric> metricList) {
		return reportEvent(new Date(), type, value, metricList.toArray(new Metric[metricList.size()]));
	}

	@Override
	public boolean reportCustomEvent(String type, Serializable value, List<Metric> metricList) {
		return reportCustomEvent(type, value, metricList.toArray(new Metric[metricList.size()]));		
	}

	@Override
	public boolean reportEvent(Date when, EventType type, Serializable value) {
		// No metrics still yields an event carrying the automatic SDK date metric.
		return reportEvent(when, type, value, Collections.<Metric>emptyList());
	}

	@Override
	public boolean reportEvent(EventType type, Serializable value) {
		return reportEvent(new Date(), type, value, Collections.<Metric>emptyList());
	}

	@Override
	public boolean reportCustomEvent(String type, Serializable value) {
		EventType eventType = EventType.getCustomEvent(type);
		return reportEvent(eventType, value);		
	}
	
	private void notifyListeners(final EventType type, final Serializable value, final Metric[] metrics) {
		handler.post(new Runnable() {
			// This field is initialised when the Runnable is created, on the reporting thread at
			// post time, so listeners added or removed before it runs do not affect this delivery.
			private final ArrayList<IDataPlatformClientListener> listenersCopy = getListeners();
			@Override
			public void run() {
				for (IDataPlatformClientListener listener : listenersCopy) {
					listener.onEventReported(type, value, metrics);
				}
			}
		});
	}
	
	/**
	 * @return a shallow copy of the current listeners
	 */
	private ArrayList<IDataPlatformClientListener> getListeners() {
		lock.readLock().lock();
		try {
			// Copied under the read lock so callbacks iterate without holding the lock while add
			// and remove change the original.
			return new ArrayList<IDataPlatformClientListener>(listeners);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	@Override
	public boolean addListener(IDataPlatformClientListener listener) {
		lock.readLock().lock();
		/* the read lock cannot be upgraded, so it is released before the write lock is taken */
		try {
			if(listeners.contains(listener)) {
				return false;
			}
		} finally {
			lock.readLock().unlock();
		}
		
		lock.writeLock().lock();
		try {
			// Checked again because another thread may have added the same listener between
			// releasing the read lock and taking the write lock.
			if (listeners.contains(listener)) {
				return false;
			}
			listeners.add(listener);
		} finally {
			lock.writeLock().unlock();
		}
		
		return true;
	}
	
	@Override
	public boolean removeListener(IDataPlatformClientListener listener) {
		lock.writeLock().lock();
		try {
			// Returns false when the listener was not registered.
			return listeners.remove(listener);
		} finally {
			lock.writeLock().unlock();
		}
	}
}
