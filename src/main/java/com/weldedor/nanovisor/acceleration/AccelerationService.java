/*
 * Runs the bound service that starts and stops the native acceleration proxy, reports its
 * lifecycle to analytics and forwards state and connectivity changes to one remote observer.
 * Binding calls startAcceleration, which may launch StartKwicrProxyService on a new thread and
 * registers for connectivity broadcasts. NanovisorProxy then calls back
 * onAccelerationStateChanged, which sends analytics events and passes the state on through
 * notifyDprClientStateChange. When no observer is bound, the latest state is kept and replayed
 * once setObserver is called. The lock guards the observer reference together with that pending
 * state.
 */
package com.weldedor.nanovisor.acceleration;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.weldedor.common.logging.Log;
import com.weldedor.common.net.ConnectivityMonitor;
import com.weldedor.common.net.ConnectivityMonitorUtil;
import com.weldedor.common.net.IConnectivityObserver;
import com.weldedor.common.net.NetworkType;
import com.weldedor.common.net.ProxyConfigurator;
import com.weldedor.common.util.AndroidUtil;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.NetworkUtil;
import com.weldedor.common.util.UniqueDevIDFactory;
import com.weldedor.nanovisor.Nanovisor;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.IDataPlatformRestClient;
import com.weldedor.nanovisor.analytics.client.DataPlatformClient;
import com.weldedor.nanovisor.analytics.client.DataPlatformRestClient;
import com.weldedor.nanovisor.analytics.metrics.Configuration;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.ISinServiceClient;
import com.weldedor.nanovisor.sin.Parameter;
import com.weldedor.nanovisor.sin.SinServiceClient;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Android service that manages lifecycle of DPR client. It is meant to be used by
 * Nanovisor module only.
 * <p/>
 * <i>
 * Internal class that shouldn't be used directly by consumers.
 * </i>
 */
public class AccelerationService extends Service
                            implements IConnectivityObserver, IProxyStateObserver {

    private static final String TAG = AccelerationService.class.getSimpleName();
    /**
     * Fallback name for the configuration metric, used when the application label cannot be read
     * in onCreate.
     */
    private static final String DEFAULT_SERVICE_NAME = "DPR\u2122 Service";

    /**
     * Guards observer, stateBeforeObserverSet and sessionIdForStateBeforeObserverSet. Being
     * reentrant, a thread holding the write lock can still take the read lock in getObserver, so
     * the nested calls below do not block themselves.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private ConnectivityMonitor connectivityMonitor;

    /**
     * Held weakly, so the service does not keep the observer alive; getObserver returns null once
     * it has been collected.
     */
    private WeakReference<IAccelerationServiceObserver> observer;

    /**
     * Set by StartKwicrProxyService and cleared by StopKwicrProxyService; while set, it is
     * attached to the ACCELERATION_START event with the server address filled in.
     */
    private Configuration coreConfiguration = null;

    /**
     * These two flags make sure a connection produces at most one start event and one
     * end-or-failure event; see onAccelerationStateChanged.
     */
    private boolean reportedDprStart = false;
    private boolean reportedDprFailureOrEnd = false;

    /**
     * STOPPED means no state is waiting to be replayed. Any other value is the last state that
     * arrived while no observer was set.
     */
    private AccelerationState stateBeforeObserverSet = AccelerationState.STOPPED;
    private String sessionIdForStateBeforeObserverSet = null;

    private ConfigurationProvider provider;

    private NetworkType currentNetTechnology = NetworkType.UNKNOWN;

    protected Context context;

    /**
     * Returns null both when no observer was set and when the weakly held observer has already
     * been collected.
     */
    private IAccelerationServiceObserver getObserver() {
        this.lock.readLock().lock();
        try {
            if(this.observer == null) {
                return null;
            }
            return this.observer.get();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    private void setObserver(IAccelerationServiceObserver observer) {
        this.lock.writeLock().lock();
        try {
            if(observer == null) {
                this.observer = null;
                Log.verbose(TAG, "Service is not being observed.");
            } else {
                this.observer = new WeakReference<IAccelerationServiceObserver>(
                        observer);
                Log.verbose(TAG, "Service is being observed by [%s]", observer);
                // Replays a pending state to the new observer. On the main looper the remote call
                // is moved to an AsyncTask thread, and that thread then waits for the write lock
                // until this method releases it.
                if(this.stateBeforeObserverSet != AccelerationState.STOPPED) {
                    if(Looper.myLooper() == Looper.getMainLooper()) {
                        AsyncTask.execute(new Runnable() {
                                              @Override
                                              public void run() {
                                                  notifyAboutLastUnreportedState();
                                              }
                                          });
                    } else {
                        notifyAboutLastUnreportedState();
                    }
                }
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Takes the write lock so that the pending state cannot change between the check and the
     * replay; notifyDprClientStateChange then resets it to STOPPED because an observer is now
     * present.
     */
    private void notifyAboutLastUnreportedState() {
        this.lock.writeLock().lock();
        try {
            if(this.stateBeforeObserverSet != AccelerationState.STOPPED) {
                Log.verbose(TAG, "Service had DPR state change before observer was set. " +
                        "Will notify observer with last state: "  +  this.stateBeforeObserverSet);
                notifyDprClientStateChange(this.stateBeforeObserverSet,
                        this.sessionIdForStateBeforeObserverSet);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Each of these three reads unboxes the provider's value, so the provider must return a
     * non-null Boolean for the parameter.
     */
    private boolean isAnalyticsEnabled() {
        return (Boolean) this.provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED);
    }

    private boolean isAccelerationEnabled() {
        return (Boolean) this.provider.getConfigurationValue(Parameter.KWICR_ENABLED);
    }

    private boolean isFlipResultedTrue() {
        return (Boolean) this.provider.getConfigurationValue(Parameter.ACCELERATION_SWITCH);
    }

    /**
     * Binder interface returned from onBind. Its methods run on binder threads, not on the main
     * thread.
     */
    private final IAccelerationService.Stub service = new IAccelerationService.Stub() {

        @Override
        public boolean isDprEnabled() throws RemoteException {
            return isAccelerationEnabled();
        }

        @Override
        public AccelerationState getClientState() throws RemoteException {
            return NanovisorProxy.getState();
        }

        @Override
        public void setObserver(IAccelerationServiceObserver observer) throws RemoteException {
            AccelerationService.this.setObserver(observer);
        }

        // Picks a port from the configuration and the live state. With acceleration enabled, the
        // switch true and the state CONNECTED, it returns the accelerated port. With analytics
        // enabled and the state CONNECTED or ACCEPTING_NONDPR, it returns the monitor port. In
        // every other case it returns 0, for example when the state is CONNECTING.
        @Override
        public int getClientProxyPort() throws RemoteException {
            int port = 0;
            AccelerationState currtState = NanovisorProxy.getState();
            if (isAccelerationEnabled() && isFlipResultedTrue() &&
                    currtState == AccelerationState.CONNECTED) {
                Log.verbose(TAG, "getClientProxyPort will return DPR port");
                port = NanovisorProxy.getAcceleratedProxyPort();
            } else if(isAnalyticsEnabled() &&
                    (currtState == AccelerationState.CONNECTED || currtState == AccelerationState.ACCEPTING_NONDPR)) {
                Log.verbose(TAG, "getClientProxyPort will return non-DPR port");
                port = NanovisorProxy.getMonitorProxyPort();
            } else {
                Log.verbose(TAG, "getClientProxyPort will return port 0");
            }
            return port;
        }
    };

    /**
     * Each bind starts acceleration, and the same binder is returned each time.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.verbose(TAG, "onBind invoked");
        startAcceleration();
        return service;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the observer so that later state changes are stored for replay instead of being
        // sent. Returning false means onRebind will not be called.
        Log.verbose(TAG, "onUnbind invoked");
        setObserver(null);
        super.onUnbind(intent);
        return false;
    }

    /**
     * Collects six device and network values under fixed keys. These are handed to the native
     * proxy when it starts.
     */
    private DeviceInfo getDeviceInfo() {

        HashMap<String, String> clientInfo = new HashMap<>();

        UniqueDevIDFactory uuidFactory = new UniqueDevIDFactory(getApplicationContext());
        String uniqueDeviceID = uuidFactory.getDeviceID();
        Log.debug(TAG, "CUID[%s]", uniqueDeviceID);
        clientInfo.put("DEVICE_ID", uniqueDeviceID);

        String serialNumber = AndroidUtil.getSerialNumber();
        Log.debug(TAG, "serialNumber[%s]", serialNumber);
        clientInfo.put("SERIAL_NO", serialNumber);

        String deviceOs = AndroidUtil.getDeviceOs();
        Log.debug(TAG, "deviceOs[%s]", deviceOs);
        clientInfo.put("DEVICE_OS", deviceOs);

        NetworkType networkType = NetworkUtil.getNetworkTechnology(this);
        Log.debug(TAG, "Network Type[%s]", networkType);
        clientInfo.put("NET_TYPE", networkType.name);

        String networkName = Convert.toString(NetworkUtil.getNetworkName(this));
        Log.debug(TAG, "Network Name[%s]", networkName);
        clientInfo.put("NET_NAME", networkName);

        String deviceType = AndroidUtil.getDeviceModel();
        Log.debug(TAG, "deviceType[%s]", deviceType);
        clientInfo.put("DEV_TYPE", deviceType);

        return new DeviceInfo(clientInfo);
    }

    /**
     * Runs on its own thread. It sets both proxy ports, starts the native proxy, labels the
     * returned configuration and, when the auto-proxy option is on, points the system proxy at the
     * local port.
     */
    private class StartKwicrProxyService implements Runnable {
        @Override
        public void run() {
            try {
                Log.debug(TAG, "Requesting native bridge to start Nanovisor\u2122 proxy service...");

                // Set the port
                int acceleratedProxyPort =   (Integer) provider
                        .getConfigurationValue(Parameter.KWICR_ACCELERATED_PORT);
                // The native side returns the port it actually uses, which may differ from the
                // configured value, so that value is stored as the current port.
                acceleratedProxyPort = NanovisorProxy.setAcceleratedProxyPort(acceleratedProxyPort);
                provider.setConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT,
                        acceleratedProxyPort);

                int monitorProxyPort =  (Integer) provider
                        .getConfigurationValue(Parameter.KWICR_MONITOR_PORT);
                monitorProxyPort = NanovisorProxy.setMonitorProxyPort(monitorProxyPort);
                provider.setConfigurationValue(Parameter.KWICR_CURRENT_MONITOR_PORT,
                        monitorProxyPort);

                // LAUNCH THE SERVICE
                reportedDprStart = false;
                // The flags are reset before starting, so the first CONNECTED callback of this run
                // reports ACCELERATION_START again.
                reportedDprFailureOrEnd = false;
                coreConfiguration = NanovisorProxy.startNanovisorProxy(getDeviceInfo());
                coreConfiguration.setServiceName(serviceName);
                coreConfiguration.setProcessId(applicationPackage);
                // The value is kept in a field so that StopKwicrProxyService only clears a proxy
                // override when this start has set one.
                changeSystemProxy = (Boolean)provider.getConfigurationValue(
                        Parameter.KWICR_AUTO_PROXY_ENABLED);
                if(changeSystemProxy) {
                    int port;
                    if (isAccelerationEnabled()) {
                        port = NanovisorProxy.getAcceleratedProxyPort();
                    } else {
                        port = NanovisorProxy.getMonitorProxyPort();
                    }
                    // Created unresolved, so no lookup is attempted; the address is the loopback
                    // literal and port is the one chosen just above.
                    InetSocketAddress proxyAddress = InetSocketAddress.createUnresolved(
                            "127.0.0.1", port
                    );
                    ISinServiceClient sinServiceClient = SinServiceClient.getInstance();
                    IDataPlatformRestClient dataPlatformClient = DataPlatformRestClient.getInstance();
                    // The configuration and analytics hosts are listed as exclusions,
                    // comma-joined, so traffic to them skips the local proxy.
                    String exclusionsList = sinServiceClient.getServiceHost() + "," +
                            dataPlatformClient.getServiceHost();
                    ProxyConfigurator.getInstance(AccelerationService.this).setProxyOverride(
                            proxyAddress, exclusionsList);
                }
            } catch(Throwable t) {
                // Any failure, including one from the native bridge, is only logged; the service
                // stays bound and no state change is sent.
                Log.error(TAG, "Failed to start Nanovisor proxy service", t);
            }
        }
    }

    /**
     * Clears the proxy override before stopping the native proxy, so the system does not keep
     * pointing at a port that is closing.
     */
    private class StopKwicrProxyService implements Runnable {
        @Override
        public void run() {
            try {
                Log.debug(TAG, "Requesting native bridge to stop Nanovisor\u2122 proxy service...");
                if (changeSystemProxy) {
                    ProxyConfigurator.getInstance(AccelerationService.this).setProxyOverride(null);
                }
                coreConfiguration = null;
                NanovisorProxy.stopNanovisorProxy();
            } catch(Throwable t) {
                Log.error(TAG, "Failed to stop Nanovisor proxy service", t);
            }
        }
    }

    /**
     * Starts DPR client on a background thread.
     */
    private void startKwicrProxyService() {
        // Starts the proxy when either acceleration or analytics is enabled. Unlike the check in
        // startAcceleration, this one ignores the acceleration switch.
        boolean isEnabled = (Boolean) this.provider
                .getConfigurationValue(Parameter.KWICR_ENABLED);
        boolean isAnalyticsEnabled = (Boolean) this.provider
                .getConfigurationValue(Parameter.ANALYTICS_ENABLED);
        if(isEnabled || isAnalyticsEnabled) {
            // A new thread is created on every call; no two calls share state here other than the
            // service fields.
            new Thread(new StartKwicrProxyService()).start();
        } else {
            Log.warning(TAG, "Nanovisor\u2122 service is currently disabled.");
        }
    }

    /**
     * Stops the running DPR client.
     */
    private void stopKwicrProxyService() {
        new Thread(new StopKwicrProxyService()).start();
    }

    /**
     * True only when the native status equals 1; onDestroy uses it to decide whether to stop the
     * proxy.
     */
    private boolean isDprClientRunning() {
        return NanovisorProxy.dprStatus() ==
                1;
    }

    private Intent launchActivity;
    String applicationPackage;

    /**
     * Sets up the context, configuration provider and analytics client before any bind can reach
     * startAcceleration, which depends on them. It also registers this service for proxy state
     * callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.verbose(TAG, "onCreate invoked");
        context = getApplicationContext();
        application = getApplication();

        this.reportedDprStart = false;
        this.reportedDprFailureOrEnd = false;

        this.connectivityMonitor = new ConnectivityMonitor(this);
        this.provider = ConfigurationProvider.getInstance(this);
        this.analytics = DataPlatformClient.getInstance(this);

        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            // If the label resource cannot be found, getString throws NotFoundException, and the
            // default name is used instead.
            this.serviceName = getString(applicationInfo.labelRes);
        } catch(Resources.NotFoundException e) {
            this.serviceName = DEFAULT_SERVICE_NAME;
        }

        // The application's package name, used as the package for the launch intent
        // lookup.
        this.applicationPackage = getPackageName();

        //Set listener for receiving proxy state changed events
        NanovisorProxy.setProxyStateObserver(this);
    }

    /**
     * These fields are filled in onCreate or by the start runnable; serviceName keeps its default
     * until onCreate reads the label.
     */
    private String serviceName = DEFAULT_SERVICE_NAME;
    private IDataPlatformClient analytics;
    private Application application = null;
    private boolean changeSystemProxy;

    private AccelerationStatistics lastDPRStats = AccelerationStatistics.EMPTY;

    /**
     * Called from onBind. It records the current network type, looks up the launch intent and
     * starts the proxy if configuration allows, then begins listening for connectivity changes.
     */
    private void startAcceleration() {

        Log.verbose(TAG, "Received start service request from [%s] application", applicationPackage);

        currentNetTechnology = NetworkUtil.getNetworkTechnology(application);

        // A failed lookup is only logged, and acceleration continues without a launch intent.
        try {
            launchActivity = (getApplication()).
                    getPackageManager().getLaunchIntentForPackage(applicationPackage);
        } catch (Throwable t) {
            Log.warning(TAG, "Failed to find the launch activity for [%s] application",
                    applicationPackage);
        }

        // Since && binds tighter than ||, this starts the proxy when acceleration and the switch
        // are both true, or whenever analytics is enabled.
        if (isAccelerationEnabled() && (isFlipResultedTrue()) ||
                isAnalyticsEnabled()) {
            this.startKwicrProxyService(); // This will create accelerated and non-accelerated ports

            // The proxy start is still requested without a network; only a debug message is
            // logged.
            if(NetworkUtil.isConnected(this) == false) {
                Log.debug(TAG, "No network connectivity. DPR client will be started later");
            }
        }

        ConnectivityMonitorUtil.registerReceiver(this, this.connectivityMonitor);
    }

    /**
     * Unregisters the connectivity receiver first, so no reconnect is requested during teardown.
     * It then stops the proxy only when the native status reports it running, and finally removes
     * the state callback.
     */
    @Override
    public void onDestroy() {
        Log.verbose(TAG, "onDestroy invoked");
        ConnectivityMonitorUtil.unregisterReceiver(this, this.connectivityMonitor);

        if(this.isDprClientRunning()) {
            stopKwicrProxyService();
        }
        //Remove listener for proxy state changed events
        NanovisorProxy.setProxyStateObserver(null);
        super.onDestroy();
    }

    /**
     * On each connectivity broadcast, the native proxy is told to reconnect with the new network
     * name and type, but only when some connectivity exists. The observer is told about the change
     * in every case, including loss of connectivity.
     */
    @Override
    public void onConnectivityChanged(Context context, boolean noConnectivity,
                                      boolean mobile, boolean wifi) {
        Log.debug(TAG, "onConnectivityChanged called noConnectivity[%b] " +
                              "mobile[%b] wifi[%b]",
                noConnectivity, mobile, wifi);

        NetworkType newNetTechnology = NetworkUtil.getNetworkTechnology(this);

        if(!noConnectivity) {
            // Network change information to be sent to the Core
            Log.debug(TAG, "notify Core on network change " +
                    this.currentNetTechnology.name + " -> "+ newNetTechnology.name);

            // Updated only when connected, so after an outage the log shows the transition from
            // the last connected network type.
            this.currentNetTechnology = newNetTechnology;

            String networkType = newNetTechnology.name;
            String networkName = Convert.toString(NetworkUtil.getNetworkName(this));
            NanovisorProxy.reconnect(networkName, networkType);
           }

        IAccelerationServiceObserver observer = this.getObserver();
        if(observer != null) {
            try {
                observer.onConnectivityChanged(noConnectivity, mobile, wifi);
            } catch(RemoteException e) {
                Log.debug(TAG, "Failed to notify observer[%s] about connectivity change",
                        e, observer);
            }
        }
    }

    /**
     * Sends an ERROR_LOG event only for states whose reportErrorCode flag is true, using the
     * state's display name in the message.
     */
    private void reportClientStatistics(AccelerationState state) {
        if(state.getReportErrorCode()) {
            final String errorMessage = "\"connection state\": " + state.toString();
            final ArrayList<Metric> errors = new ArrayList<Metric>();
            errors.add(new com.weldedor.nanovisor.analytics.metrics.Error(errorMessage));
            Nanovisor.reportEvent(EventType.ERROR_LOG, null, errors);
        }
    }

    /**
     * Under the lock, it either clears the pending state because an observer is present or stores
     * this state for later replay. Only the latest state is kept, so earlier unsent states are
     * overwritten.
     */
    private void notifyDprClientStateChange(AccelerationState state, String sessionId) {

        Log.debug(TAG, "notifyDprClientStateChange() [" + state + "]");

        IAccelerationServiceObserver observer;
        this.lock.writeLock().lock();
        try {
            observer = getObserver();
            if(observer != null) {
                stateBeforeObserverSet = AccelerationState.STOPPED;
                sessionIdForStateBeforeObserverSet = null;
            } else {
                stateBeforeObserverSet = state;
                sessionIdForStateBeforeObserverSet = sessionId;
            }
        } finally {
            this.lock.writeLock().unlock();
        }
        // A failed remote call is only logged, and the state is not kept for a retry.
        try {
            if(observer != null) {
                Log.debug(TAG, "Will notify observer about acceleration state change");
                observer.onAccelerationStateChanged(state, sessionId);
            } else {
                Log.debug(TAG, "Observer is null. Will notify observer about latest state " +
                        "once it is set.");
            }
        } catch(RemoteException e) {
            Log.debug(TAG, "Failed to notify observer[%s] about DPR client state change",
                    e, observer);
        }
    }

    /**
     * Trace of one session: CONNECTED sends ACCELERATION_START; CLOSING then sends
     * ACCELERATION_END and clears the start flag; a later CLOSED sends nothing because the end
     * flag is set. A new CONNECTED sends a start again and clears the end flag. Failure states go
     * through the same end flag, so a failure after an end is not reported.
     */
    @Override
    public void onAccelerationStateChanged(AccelerationState state, String sessionId, String ipAddr) {
        Log.verbose(TAG, "DPR client state changed to [" + state + "] sessionId[" + sessionId + "]");

        if(!this.reportedDprStart && AccelerationState.isConnectedState(state)) {
            this.reportedDprStart = true;
            this.reportedDprFailureOrEnd = false;
            ArrayList<Metric> metrics = new ArrayList<Metric>();
            if(coreConfiguration != null) {
                coreConfiguration.setServer(ipAddr);
                metrics.add(coreConfiguration);
            }
            this.analytics.reportEvent(EventType.ACCELERATION_START, null, metrics);

        }

        // Disconnection is checked before failure. These sets do not overlap, since
        // CLOSED_WITH_ERROR counts only as a disconnection.
        if(!this.reportedDprFailureOrEnd) {
            if(AccelerationState.isDisconnectedState(state)) {
                this.reportedDprStart = false;
                this.reportedDprFailureOrEnd = true;
                this.analytics.reportEvent(EventType.ACCELERATION_END, null);
            } else
            if(AccelerationState.isFailureState(state)) {
                this.reportedDprStart = false;
                this.reportedDprFailureOrEnd = true;
                this.analytics.reportEvent(EventType.ACCELERATION_FAILURE, null);
            }
        }

        // Error logging and observer notification happen on every callback, whatever the flags
        // above decided.
        reportClientStatistics(state);
        notifyDprClientStateChange(state, sessionId);
    }
}
