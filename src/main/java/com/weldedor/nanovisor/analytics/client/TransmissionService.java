/*
 * Android bound service that sends stored analytics event logs to a REST collector. Binding,
 * restored connectivity, newly reported events and timer expiry all call onTriggered, which posts
 * a TransmitEvents runnable onto one handler thread, so passes run one after another. Each pass
 * checks the service state under stateLock, switches to TRANSMITTING, then sends pending events
 * from the DAO in batches and schedules a FLUSH or RETRY timer. stateLock also guards the single
 * pending timer task, and onCreate must run before any trigger because it builds the handler, DAO
 * and clients. A successful response may carry a new device IP address, which is stored and passed
 * to an observer registered through the binder.
 */
package com.weldedor.nanovisor.analytics.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.weldedor.common.logging.Log;
import com.weldedor.common.net.ConnectivityMonitor;
import com.weldedor.common.net.ConnectivityMonitorUtil;
import com.weldedor.common.net.IConnectivityObserver;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.NetworkUtil;
import com.weldedor.nanovisor.analytics.ClientConfiguration;
import com.weldedor.nanovisor.analytics.DataPlatformException;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.IDataPlatformClientListener;
import com.weldedor.nanovisor.analytics.IDataPlatformResponse;
import com.weldedor.nanovisor.analytics.IDataPlatformRestClient;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.analytics.IEventLogDao;
import com.weldedor.nanovisor.analytics.IStore;
import com.weldedor.nanovisor.analytics.ITransmissionService;
import com.weldedor.nanovisor.analytics.StoreException;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.IConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Bound service that transmits pending analytics event logs to the data
 * platform service on a dedicated handler thread.
 */

public class TransmissionService extends Service implements IConnectivityObserver, IDataPlatformClientListener,
		ITransmissionService {

	/**
	 * Converts the FLUSH_EVENTS_FREQUENCY setting, given in seconds, into the milliseconds that
	 * flushDelay and the timer use.
	 */
	private final static int MILLISECONDS_PER_SECOND = 1000;

	public static final String TAG = TransmissionService.class.getSimpleName();
	/**
	 * Guards access to the observer reference.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Set in onCreate from getPackageName.
	 */
	String applicationPackage;

	/**
	 * onTriggered posts through this handler, so triggers depend on onCreate having created it and
	 * its thread.
	 */
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	/**
	 * Registered as a broadcast receiver in onCreate and unregistered in onDestroy.
	 */
	private ConnectivityMonitor connectivityMonitor;

	/**
	 * Held weakly so the service does not keep the observer alive; null when no observer is set,
	 * and read or written only under lock.
	 */
	private WeakReference<ITransmissionServiceObserver> observer;

	private IEventLogDao eventLogDao;

	private IConfigurationProvider provider;

	private IDataPlatformRestClient restClient;

	private IDataPlatformClient client;

	/*
	 * <Timer Management>
	 * 
	 * Fields for the currently scheduled transmission timer (if any).
	 */
	private Timer triggerTimer = new Timer();

	/**
	 * The one pending timer task, or null; while non-null, scheduleTrigger schedules nothing. It
	 * stays set after the task fires until a TransmitEvents pass calls cancelScheduledTrigger.
	 */
	private TriggerTransmissionTask triggerTask = null;

	/**
	 * Milliseconds between timer flushes; a value below 1 turns off the FLUSH timer and makes
	 * onTriggered treat every trigger as a flush.
	 */
	private long flushDelay;

	/* </Timer Management> */

	private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

	/**
	 * Read and written under stateLock; see State for the transitions.
	 */
	private State serviceState;

	/**
	 * Takes the read lock, which a thread already holding the write lock may also take, so
	 * TransmitEvents can call this inside its write-locked sections.
	 */
	private State getServiceState() {
		stateLock.readLock().lock();
		try {
			return serviceState;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	/**
	 * The write lock is reentrant, so this works while the caller already holds it; a change is
	 * logged only when the state actually differs.
	 */
	private void setServiceState(State newState) {
		stateLock.writeLock().lock();
		try {
			if (serviceState != newState) {
				Log.verbose(TAG, "Changing service state from [%s] to [%s]", serviceState, newState);
				serviceState = newState;
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * READY is set before the receiver and client listener are registered, so triggers they
	 * deliver find the service ready rather than being ignored as STARTING.
	 */
	public void onCreate() {
		setServiceState(State.STARTING);
		super.onCreate();

		handlerThread = new HandlerThread("Transmitter");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		this.connectivityMonitor = new ConnectivityMonitor(this);

		provider = ConfigurationProvider.getInstance(this);

		String serviceHost = (String) provider.getConfigurationValue(Parameter.ANALYTICS_SERVICE_HOST);

		// The host is set on the shared REST client before this service fetches it below for
		// sending.
		DataPlatformRestClient.getInstance().setServiceHost(serviceHost);
		//get flush delay duration
		int delaySeconds = (Integer)provider.getConfigurationValue(Parameter.FLUSH_EVENTS_FREQUENCY);
		// For example, a setting of 60 seconds gives a flushDelay of 60000 ms.
		flushDelay = delaySeconds * MILLISECONDS_PER_SECOND;

		applicationPackage = getPackageName();
		Log.debug(TAG, "Created by [%s]", applicationPackage);

		restClient = DataPlatformRestClient.getInstance();
		client = DataPlatformClient.getInstance(getApplicationContext());
		// Assumes the client instance is a DataPlatformClient, since the store is reached through
		// that class.
		IStore store = ((DataPlatformClient)client).getStore();
		eventLogDao = store.getEventLogDao();

		setServiceState(State.READY);

		ConnectivityMonitorUtil.registerReceiver(this, connectivityMonitor);
		client.addListener(this);
	}

	/**
	 * STOPPING is set first so later scheduleTrigger calls refuse to use the cancelled timer;
	 * quitting the handler thread drops queued passes but does not stop one already running.
	 */
	public void onDestroy() {
		setServiceState(State.STOPPING);
		cancelScheduledTrigger();
		triggerTimer.cancel();

		ConnectivityMonitorUtil.unregisterReceiver(this, connectivityMonitor);
		client.removeListener(this);

		if (handlerThread != null) {
			handlerThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * One transmission pass, run on the handler thread; flushLogs makes it send batches of any
	 * size.
	 */
	private class TransmitEvents implements Runnable {

		private final ITransmissionService.TriggerType type;
		private final boolean flushLogs;

		public TransmitEvents(TriggerType type, boolean flushLogs) {
			this.type = type;
			this.flushLogs = flushLogs;
		}

		@Override
		public void run() {
			// SESSION_START skips these READY and connectivity checks; its state is still checked
			// under the write lock below.
			if (type != ITransmissionService.TriggerType.SESSION_START) {
				Log.verbose(TAG, "Checking current state of the service...");
				State currentState = getServiceState();
				if (currentState != State.READY) {
					Log.verbose(TAG, "Ignoring transmission trigger because the service is [%s].", currentState);
					return;
				} else {
					if (NetworkUtil.isConnected(TransmissionService.this)) {
					} else {
						Log.debug(TAG, "Ignoring transmission trigger because there is no connectivity.", currentState);
						return;
					}
				}
			}
			try {
				// Serializes passes with any other code that synchronizes on the same Application
				// object.
				synchronized (getApplication()) {
					// Clears the pending timer task so that this trigger takes its place and a new
					// task can be scheduled at the end of the pass.
					cancelScheduledTrigger();

					/*
					 * Reset transmission counter for every new session so that
					 * we always start with a clean slate.
					 */
					if (type == TriggerType.SESSION_START) {
						try {
							eventLogDao.resetTransmissionCount();
						} catch (StoreException e) {
							Log.error(TAG, "Failed to reset transmission count", e);
						}
					}

					// Holding the write lock makes the READY check and the switch to TRANSMITTING
					// one step, so two passes cannot both start sending.
					stateLock.writeLock().lock();
					State state = getServiceState();
					if (state != State.READY) {
						stateLock.writeLock().unlock();
						// A busy or starting service retries after a random delay; a stopping one
						// does not. The finally block below still runs after this return.
						if (state != State.STOPPING) {
							scheduleTrigger(TriggerType.RETRY);
						}
						return;
					}
					setServiceState(State.TRANSMITTING);
					stateLock.writeLock().unlock();

					/*
					 * Start to flush a batch of event logs
					 */
					Date startTxTs = new Date();
					// Pending events are fetched against the same start time on each loop, so
					// events marked sent drop out and the loop ends once none qualify.
					List<EventLog> eventBatch = eventLogDao.getPendingEvents(startTxTs);
					boolean success = true;
					int batchSize = eventBatch.size();
					boolean analyticEnabled = (Boolean) provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED);
					Log.verbose(TAG, "Event batch size: batchSize[%d] analyticEnabled[%b]", batchSize, analyticEnabled);

					/*
					 * Transmit event records if "any" is true: 1) flush is
					 * enabled; 2) we have at least
					 * ClientConfiguration.MINIMUM_EVENT_LOG_COUNT records; 3)
					 * the batch contains high-priority event logs.
					 */
					while (batchSize > 0
							&& analyticEnabled
							&& (flushLogs || batchSize >= ClientConfiguration.MINIMUM_EVENT_LOG_COUNT || eventLogDao
									.hasHighPriorityEventLogs(eventBatch))) {

						// A false result retries later and leaves the loop; an exception is
						// handled by the outer catch, which also retries. A disabled analytics
						// flag makes transmit return true without sending, and the re-read flag
						// then ends the loop.
						if (transmit(eventBatch, batchSize)) {
							Log.verbose(TAG, "transmitted events successfully.");
							//continue to get a batch of event logs...loop back
							eventBatch = eventLogDao.getPendingEvents(startTxTs);
							batchSize = eventBatch.size();
							analyticEnabled = (Boolean) provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED);
						} else {
							Log.verbose(TAG, "Event transmission failed, will call shedulerTriggert()");
							success = false;
							if (getServiceState() != State.STOPPING) {
								scheduleTrigger(TriggerType.RETRY);
							}
							break;
						}
					}
					
					// Reached with success still true when the loop ran out of qualifying events,
					// including a batch below the minimum that was never sent; those wait for the
					// FLUSH timer.
					if (success && flushDelay > 0) { //re-start timer if timer based flush is needed.
						Log.verbose(TAG, "call scheduleTrigger() batchSize[%d] TriggerType[FLUSH}", batchSize);
						if (getServiceState() != State.STOPPING) {
							scheduleTrigger(TriggerType.FLUSH);
						}
					}

				}

			} catch (Exception e) {
				// A failed hostname lookup is logged as a warning; any other failure is logged as
				// an error.
				if (e.getCause() instanceof UnknownHostException) {
					Log.warning(TAG, "Could not transmmit analytics data. Can't resolve hostname", e);
				} else {
					Log.error(TAG, "Could not transmmit analytics data", e);
				}
				if (getServiceState() != State.STOPPING) {
					scheduleTrigger(TriggerType.RETRY);
				}
			} finally {
				// Only TRANSMITTING goes back to READY, so a STOPPING state set by onDestroy
				// during the pass is kept.
				stateLock.writeLock().lock();
				if (getServiceState() == State.TRANSMITTING) {
					setServiceState(State.READY);
				}
				stateLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Returns true without sending or marking anything when analytics are disabled; otherwise
	 * stamps each event, sends the batch and counts only status 200 as success.
	 */
	private boolean transmit(List<EventLog> eventBatch, int batchSize) throws DataPlatformException, StoreException {
		boolean success = false;
		/*
		 * Check whether analytics are enabled upon transmitting...
		 */
		boolean analyticsEnabled = (Boolean) provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED);
		if (analyticsEnabled) {

			Log.debug(TAG, "Transmitting [%d] event logs", batchSize);

			ArrayList<IEventLog> eventLogs = new ArrayList<IEventLog>();

			String authToken = (String) provider.getConfigurationValue(Parameter.AUTHENTICATION_TOKEN);
			int maxRetries = (Integer) provider.getConfigurationValue(Parameter.NETWORK_RETRY_COUNT);

			for (EventLog eventLog : eventBatch) {
				/*
				 * Make sure that each transmission attempt is represented by a
				 * proper update to the local DB...
				 */
				eventLogs.add(eventLog);
				// Stamped before the request is sent, so a failed attempt is still recorded
				// locally.
				eventLogDao.updateLastTransmissionTime(eventLog);
			}

			int applicationId = (Integer) provider.getConfigurationValue(Parameter.CLIENT_APP_ID);
			int accountId = (Integer) provider.getConfigurationValue(Parameter.CLIENT_ACCT_ID);
			IDataPlatformResponse response = restClient.sendEvents(authToken, eventLogs, applicationId, accountId,
					client.isSimulationMode(), maxRetries);

			if (response != null) {
				// Any status other than 200, including other 2xx codes, counts as failure.
				success = (response.getStatus() == 200) ? true : false;
			} else {
				Log.debug(TAG, "Got NULL response from collector");
			}

			if (success) {

				Log.debug(TAG, "Transmitted [%d] events to data platform service. %s responsData[%s]", batchSize,
						Convert.toString(response.getWarningMessage()), Convert.toString(response));
				eventLogDao.markEventsAsSent(eventBatch);

				// The response is read as a configuration provider to find a collector-reported IP
				// address.
				String newIpAddress = processDvIpAddress(response);
				if (!newIpAddress.isEmpty()) {
					notifyDvIpAddressChange(newIpAddress);
				}
			} else {
				Log.error(TAG, "Transmission of %d events failed: %s", batchSize, response);
			}

		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Runs on the caller's thread (binder, receiver or timer) and only posts the work. With
	 * flushDelay 0 every trigger flushes; with 60000 a NEW_EVENT trigger gives flushNow false.
	 */
	@Override
	public void onTriggered(TriggerType type) {

		Log.verbose(TAG, "Transmission triggered by [%s] flushDelay[%d]", type, flushDelay);
		boolean flushNow = type == TriggerType.FLUSH || flushDelay < 1;
		handler.post(new TransmitEvents(type, flushNow));
		Log.verbose(TAG, "Finished handling transmission trigger: [%s]", type);
	}

	/**
	 * Timer-task class that wraps the triggering of transmission with the
	 * trigger-type it was scheduled for.
	 */
	private class TriggerTransmissionTask extends TimerTask {
		/**
		 * Passed back to onTriggered when the timer fires, so a FLUSH task forces a flush.
		 */
		public final TriggerType triggerType;

		public TriggerTransmissionTask(TriggerType triggerType) {
			this.triggerType = triggerType;
		}

		@Override
		public void run() {
			Log.verbose(TAG, "Transmission TimerTask starts");
			// Runs on the Timer thread; onTriggered moves the actual transmission onto the handler
			// thread.
			onTriggered(triggerType);
		}
	}

	/**
	 * Schedules a task to call onTriggered() after the flush delay for FLUSH
	 * triggers, or after {@link ClientConfiguration#pickRandomDelay()}
	 * otherwise. Does nothing if a task is already scheduled.
	 */
	private void scheduleTrigger(TriggerType triggerType) {

		// Early check under the read lock; the STOPPING check below is made under the write lock
		// just before scheduling.
		stateLock.readLock().lock();
		try {
			if (this.triggerTask != null) {
				Log.verbose(TAG, "Ignoring request to start timer. Timer is already running");
				return;
			}
		} finally {
			stateLock.readLock().unlock();
		}

		/*
		 * Pick the next wake-up time...
		 */
		long triggerDelay;
		if (triggerType == TriggerType.FLUSH) {
			triggerDelay = flushDelay;
		}
		else {
			triggerDelay = ClientConfiguration.pickRandomDelay();
		}

		// For logging only: 125000 ms gives 2 minutes and 05 seconds; whole hours are dropped by
		// the modulo.
		int seconds = (int) (triggerDelay / 1000) % 60;
		int minutes = (int) ((triggerDelay / (1000 * 60)) % 60);
		Log.verbose(TAG, "Will attempt to transmit again in %d minutes and %02d seconds", minutes, seconds);

		stateLock.writeLock().lock();
		try {
			// onDestroy sets STOPPING before it cancels the timer; scheduling on a cancelled
			// timer would throw IllegalStateException.
			if (serviceState == State.STOPPING) {
				return;
			}
			triggerTask = new TriggerTransmissionTask(triggerType);
			triggerTimer.schedule(triggerTask, triggerDelay);
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Cancelling stops a task that has not run yet; the reference is cleared whether or not a task
	 * existed.
	 */
	private void cancelScheduledTrigger() {

		stateLock.writeLock().lock();
		try {
			if (triggerTask != null) {
				Log.verbose(TAG, "Transmission service has woken up. Cancelling timer.");
				triggerTask.cancel();
			}
			/*
			 * Nullify triggerTask so that a new trigger can be scheduled.
			 */
			triggerTask = null;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Triggers unless noConnectivity is true and neither mobile nor wifi is set.
	 */
	@Override
	public void onConnectivityChanged(Context context, boolean noConnectivity, boolean mobile, boolean wifi) {
		if (!noConnectivity || mobile || wifi) {
			onTriggered(TriggerType.NETWORK_UP);
		}
	}

	@Override
	public void onEventReported(EventType type, Serializable value, Metric[] metrics) {
		onTriggered(TriggerType.NEW_EVENT);
	}

	/**
	 * Scans the Parameter values for CLIENT_IP_ADDRESS and reads that value from the response. If
	 * present and different from the stored value (stored A, received B), B is saved through the
	 * ConfigurationProvider singleton and returned; otherwise the empty string comes back.
	 */
	public String processDvIpAddress(IConfigurationProvider dpResponsProvider) {

		// For collector reported device ip address:
		// if it exists and differs from the current one, store it and
		// return it; otherwise return an empty string
		Parameter[] parameterList = Parameter.values();
		String ipAddress = "";
		String newIpAddress = "";

		String oldIpAddress = (String) provider.getConfigurationValue(Parameter.CLIENT_IP_ADDRESS);
		Log.debug(TAG, "oldIpAddress[%s]", oldIpAddress);

		for (Parameter parameter : parameterList) {
			if (parameter == Parameter.CLIENT_IP_ADDRESS) {

				Serializable value = (Serializable) dpResponsProvider.getConfigurationValue(parameter);
				Log.debug(TAG, "rx ip address[%s] from collector", value);
				if (value != null) {
					// Appending to the empty string turns the value into its string form for
					// comparison.
					newIpAddress += value;
					if (!(oldIpAddress.equals(newIpAddress))) {
						Log.debug(TAG, "oldIpAddress[%s] != newIpAddress[%s]", oldIpAddress, newIpAddress);
						ConfigurationProvider.getInstance().setConfigurationValue(parameter, value);
						ipAddress = newIpAddress;
					}
				}
				// Only one parameter matches, so the scan stops here whether or not a value was
				// found.
				break;
			}
		}

		return ipAddress;
	}

	/**
	 * Binder returned from onBind; remote clients use it to register or clear the observer.
	 */
	private final ITxService.Stub service = new ITxService.Stub() {
		@Override
		public void setObserver(ITransmissionServiceObserver observer) throws RemoteException {
			TransmissionService.this.setObserver(observer);
		}
	};

	/**
	 * A null observer clears the registration; any other replaces it.
	 */
	private void setObserver(ITransmissionServiceObserver observer) {
		lock.writeLock().lock();
		try {
			if (observer == null) {
				this.observer = null;
				Log.verbose(TAG, "Transmission Service is not being observed.");
			} else {
				this.observer = new WeakReference<ITransmissionServiceObserver>(observer);
				Log.verbose(TAG, "Transmission Service is being observed by [%s]", observer);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns null when no observer is set or the referent has been collected.
	 */
	private ITransmissionServiceObserver getObserver() {
		lock.readLock().lock();
		try {
			return observer == null ? null : observer.get();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * SESSION_START resets the transmission counts and skips the READY and connectivity prechecks.
	 */
	public IBinder onBind(Intent intent) {
		/*
		 * Binding starts a new session: make sure pending analytics data
		 * gets sent.
		 */
		onTriggered(TriggerType.SESSION_START);
		return service;
	}

	/**
	 * Returning false means Android will not call onRebind for later bindings.
	 */
	public boolean onUnbind(Intent intent) {
		setObserver(null);
		super.onUnbind(intent);
		return false;
	}

	/**
	 * Called on the handler thread during a successful transmit; a RemoteException from the
	 * observer is logged and does not fail the transmission.
	 */
	private void notifyDvIpAddressChange(String deviceIpAddress) {
		Log.debug(TAG, "notifyDvIpAddressChange() deviceIpaddress[%s]", deviceIpAddress);

		ITransmissionServiceObserver observer = getObserver();
		try {
			if (observer != null) {
				Log.debug(TAG, "Will notify observer about device IP address changed");
				observer.deviceIpAddressChanged(deviceIpAddress);
			} else {
				Log.debug(TAG, "Observer is null");
			}
		} catch (RemoteException e) {
			Log.debug(TAG, "Failed to notify observer[%s] about Device IP address change", e, observer);
		}
	}

	/**
	 * STARTING lasts through onCreate until READY; TRANSMITTING covers one pass; STOPPING is set
	 * by onDestroy and nothing in this class leaves it.
	 */
	private enum State {
		STARTING, READY, TRANSMITTING, STOPPING
	}

}
