package com.weldedor.nanovisor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.weldedor.common.geo.BaseLocationObserver;
import com.weldedor.common.geo.LocationMonitor;
import com.weldedor.common.gson.JsonArray;
import com.weldedor.common.gson.JsonElement;
import com.weldedor.common.gson.JsonObject;
import com.weldedor.common.gson.JsonParser;
import com.weldedor.common.logging.Log;
import com.weldedor.common.net.NetworkType;
import com.weldedor.common.util.AndroidUtil;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.LatestTaskExecutor;
import com.weldedor.common.util.NetworkUtil;
import com.weldedor.common.util.ProxyInterceptionUtil;
import com.weldedor.common.util.Random;
import com.weldedor.nanovisor.acceleration.AccelerationService;
import com.weldedor.nanovisor.acceleration.AccelerationState;
import com.weldedor.nanovisor.acceleration.IAccelerationService;
import com.weldedor.nanovisor.acceleration.IAccelerationServiceObserver;
import com.weldedor.nanovisor.acceleration.NanovisorProxy;
import com.weldedor.nanovisor.acceleration.NanovisorProxySelector;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.client.DataPlatformClient;
import com.weldedor.nanovisor.analytics.client.DataPlatformRestClient;
import com.weldedor.nanovisor.analytics.client.ITransmissionServiceObserver;
import com.weldedor.nanovisor.analytics.client.ITxService;
import com.weldedor.nanovisor.analytics.client.TransmissionService;
import com.weldedor.nanovisor.analytics.event.Event;
import com.weldedor.nanovisor.analytics.event.EventException;
import com.weldedor.nanovisor.analytics.event.ObjectLoadEvent;
import com.weldedor.nanovisor.analytics.metrics.Device;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.analytics.metrics.Network;
import com.weldedor.nanovisor.analytics.metrics.Sdk;
import com.weldedor.nanovisor.analytics.metrics.Service;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.IConfigurationProvider;
import com.weldedor.nanovisor.sin.ISinAuthResponse;
import com.weldedor.nanovisor.sin.ISinServiceClient;
import com.weldedor.nanovisor.sin.Parameter;
import com.weldedor.nanovisor.sin.SinServiceClient;
import com.weldedor.nanovisor.sin.SinServiceException;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One instance holds all engine state and serves as both the engine behind the SDK front end and
 * the listener to which DPRConnectionChecker reports results. Most fields below are therefore
 * touched by several threads: the caller's thread, the main thread, the SIN task and the binder
 * threads of the service callbacks.
 */
class NanovisorEngine implements IDPRConnectionCheckerListener, INanovisorEngine
{
    private static final String TAG = NanovisorEngine.class.getSimpleName();

    /**
     * Holds the fully qualified name of AccelerationService, not of this class.
     * isAccelerationServiceRunning matches it against the class names in the running-service list.
     */
    private static final String CLASS_NAME = AccelerationService.class.getName();
    /**
     * Below this API level, setAuxiliaryInterceptor only logs and leaves the AUXILIARY_INTERCEPTOR
     * flag untouched.
     */
    private static final int MIN_API_LEVEL_FOR_DIRECT_PROXY = 19;
    /**
     * Upper bound in seconds for the connect and read timeouts taken from the sdk_dpr_traffic_test
     * policy. parsePolicy ignores values outside 1 to this bound and logs the value the checker
     * keeps.
     */
    private static final int MAX_DPR_CHECK_TIMEOUT = 10; // seconds

    /**
     * Result of the per-session decision in flipAccelerationSwitch, made either by the app
     * override or by the random flip. prepareForStart, prepareForRestart and
     * startServicesForNewConfig reset it to false before a new decision. It is read by
     * updateInterceptors (through isAccelarationSwitchOn), by
     * calculateNewStatusOnConnectivityChanged and by the CONNECTED branch of
     * matchStateNanovisorStatus.
     */
    private boolean accelerationSwitch;
    // The volatile is for refer to it without synchronization.
    private volatile boolean networkAccelerable;
    private String licenseKey;
    /**
     * Copied from the start options before anything else. It only takes effect when the SIN policy
     * sets sdk_dpr_switch, and the DEFAULT value leaves the decision to the random flip.
     */
    private Nanovisor.UseDPR useDPRSwitch = Nanovisor.UseDPR.DEFAULT;   // allow to set DPR by host.
    private boolean allowSDKDPRSwitch = false;      // whether allow client sdk_dpr_switch from SIN server.
    /**
     * Set from config.dpr.sdk_http_monitoring in the SIN response, where any nonzero integer means
     * true. It keeps its current value when that element is absent or can't be read as an integer.
     */
    private boolean sdk_http_monitoring = true;
    /**
     * These header flags are returned by addXForwardedForHeader() and addViaHeader(). parsePolicy
     * overwrites each one only when the policy holds the matching key as a readable boolean.
     */
    private boolean addXForwardedForHeader = true;
    private boolean addViaHeader = true;
    /**
     * Trimmed value of urlFilter.directProxy_exclusion from the SIN profile, or null.
     * updateUrlFilters passes it to ProxyInterceptionUtil, and the resume handler adds it to the
     * proxy change broadcast.
     */
    private String directProxyExclusions = null;
    /**
     * Inclusion and exclusion rules from the profile's urlFilter, each entry trimmed.
     * parseExclusionLists replaces a list only when the response holds the matching array, and
     * updateUrlFilters hands both lists to the proxy selector.
     */
    private List<String> urlExclusionsList = null;
    private List<String> urlInclusionsList = null;
    /**
     * Guards the engine fields and the two bound service handles. Start, stop, restart and the
     * post-auth work take it for writing; updateStatus, listener notifications and the
     * service-handle readers take it for reading.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Guards systemProxySet and auxInterceptorCurrentPort, so the selector and the system proxy
     * change only on a real transition even when several threads call updateInterceptors.
     */
    private final ReentrantReadWriteLock interceptorsLock = new ReentrantReadWriteLock();
    /**
     * updateStatus runs under the read lock, which several threads can hold at once. This second
     * lock serialises the bodies of updateStatus so that the internal and external status always
     * change together.
     */
    private final ReentrantLock localStatusLock = new ReentrantLock();
    /**
     * Stored once by prepareForStart; a later start with a different Application instance is
     * refused. Many methods treat null as "not started" and return early or warn.
     */
    private Application application;
    /**
     * Value of ACCELERATION_SWITCH read back from the provider after flipAccelerationSwitch writes
     * it. updateNanovisorStatusWithAccelerationFailReason uses it to choose between REJECTED and
     * ACCELERATION_NOT_SELECTED.
     */
    private boolean accelSwitch;
    /**
     * Outcome of the last SIN authentication. An HTTP 200 clears both flags, any other response
     * sets only sinAuthFailed, and a SinServiceException sets both. resetConfig clears them before
     * each new attempt.
     */
    private boolean sinCommunictionError;
    private boolean sinAuthFailed;
    /**
     * Created in doStartNanovisor before prepareForStart. Readers such as isAnalyticsEnabled rely
     * on it existing once startCalled is true.
     */
    private NanovisorConfigurationProvider provider;
    /**
     * SIN reason codes and message stored by NanovisorConfigurationProvider.updateConfiguration
     * and by the post-auth failure path. Zero means no reason, and resetReasonCode zeroes both
     * codes at the start of each auth.
     */
    private int dprReasonCode;
    private String sinDprReasonMessage;
    private int monitorReasonCode;
    /**
     * Set after the first attempt to replace the URL stream handlers, whether that attempt
     * succeeded or failed. The reflection therefore runs at most once per engine.
     */
    private boolean initializedInterceptor = false;
    private boolean initializedOnce = false;
    private final Random random = new Random();
    /**
     * Registered on the Application in startNanovisor. Its state decides whether SIN auth waits
     * for a GUI, when a session restart is due and what time session-end events carry.
     */
    private final ActivityLifecycleListener activityListener = new ActivityLifecycleListener();
    /**
     * Sends each non-null location to analytics as a LOCATION_CHANGED event with a Device metric.
     * It is added after SIN auth completes and removed on the main thread by stopNanovisor.
     */
    private LocationListener locationListener = new BaseLocationObserver()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            super.onLocationChanged(location);
            if (location != null)
            {
                Device device = new Device();
                device.setLocation(location);
                IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
                analytics.reportEvent(EventType.LOCATION_CHANGED, null, device);
            }
        }
    };

    /**
     * Binder proxy of the acceleration service. It is null until onServiceConnected, and becomes
     * null again after a disconnect or an unbind; getClientProxyPort and isBoundToService read it
     * under the read lock.
     */
    private IAccelerationService service;
    private NanovisorStatusListener statusListener;
    private BroadcastReceiver testReceiver;
    /**
     * Receives acceleration service callbacks on binder threads. Both callbacks end in status
     * recalculation, and the connectivity callback also refreshes interceptors and reporting.
     */
    private final IAccelerationServiceObserver.Stub observer = new IAccelerationServiceObserver.Stub()
    {
        @Override
        public void onConnectivityChanged(boolean noConnection, boolean mobile, boolean wifi) throws RemoteException
        {
            Log.verbose(TAG, "onConnectivityChanged: noConnection[%b] mobile[%b] wifi[%b]", noConnection, mobile, wifi);

            // networkChanged makes the next isCurrentNetworkAccelerable call evaluate the network
            // again instead of returning the cached verdict; noConnectivity is read by
            // updateInterceptors.
            networkChanged.set(true);
            noConnectivity.set(noConnection);
            // Skips recalculation while the reported status carries the INITIALIZATION_IN_PROGRESS
            // code, so a connectivity change can't overwrite the in-progress status during auth.
            // Interceptors and network reporting below still run.
            if(getStatus().getReasonCode() != LocalErrorCode.INITIALIZATION_IN_PROGRESS.getSdkStatusECode()) {
                calculateNewStatusOnConnectivityChanged(noConnection, mobile, wifi);
            }

            // Runs after the flags and the status above have been updated, so the interceptor
            // decision sees the new connectivity state.
            updateInterceptors();

            considerReportingNetworkChangeEvent();
        }

        @Override
        public void onAccelerationStateChanged(AccelerationState state, String sessionId)
        {
            // A null session id can't be matched to the current session, so the state is only
            // logged and not applied.
            if (sessionId == null)
            {
                Log.verbose(TAG, "onAccelerationStateChanged invoked with invalid sessionID[null] state[%s]", state.toString());
            }
            else
            {
                Log.verbose(TAG, "onAccelerationStateChanged invoked with state[%s] sessionId[%s]", state.toString(), sessionId);

                // discard any state when a new session is started.
                if (sessionId != null && !sessionId.equals(getSessionId()))
                {
                    // States from an earlier session can arrive after prepareForRestart has issued
                    // a new id. Applying them would overwrite the new session's status, so they
                    // are only logged.
                    Log.verbose(TAG, "state[%s] belongs to old session, sessionId[%s], current sessionId[%s]", state.toString(), sessionId, getSessionId());
                }
                else
                {
                    // Any state other than CONNECTED invalidates the synthetic DPR check. A later
                    // CONNECTED must pass a fresh check before acceleration is reported.
                    if (state != AccelerationState.CONNECTED)
                    {
                        dprConnectionChecker.reset();
                    }
                    calculateNewNanovisorStatus(state);
                }
            }
        }
    };
    private ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            // A lost connection counts as CLOSED_WITH_ERROR. The status update runs while the
            // write lock is still held, after the handle has been cleared.
            lock.writeLock().lock();
            try
            {
                service = null;
                calculateNewNanovisorStatus(AccelerationState.CLOSED_WITH_ERROR);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.verbose(TAG, "ComponentName[%s]", name);

            // The observer is registered before the handle is published under the write lock, so
            // no reader sees a service whose callbacks are not yet wired. A RemoteException here
            // is rethrown unchecked on the thread delivering the connection.
            IAccelerationService _service = IAccelerationService.Stub.asInterface(binder);
            try
            {
                _service.setObserver(observer);
                Log.debug(TAG, "AccelerationService observer is set");
            }
            catch (RemoteException e)
            {
                throw new RuntimeException("Failed to observe Nanovisor acceleration Service!", e);
            }
            lock.writeLock().lock();
            try
            {
                service = _service;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    };

    private ITxService txService;
    /**
     * Same connect and disconnect pattern as the acceleration connection, but a disconnect changes
     * only the handle and leaves the status unchanged.
     */
    private ServiceConnection txServiceConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            lock.writeLock().lock();
            try
            {
                txService = null;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.verbose(TAG, "ComponentName[%s]", name);

            ITxService _txService = ITxService.Stub.asInterface(binder);
            try
            {
                _txService.setObserver(TxServiceObserver);
                Log.debug(TAG, "TransmissionService observer is set");
            }
            catch (RemoteException e)
            {
                throw new RuntimeException("Failed to observe Nanovisor Transmission Service!", e);
            }
            lock.writeLock().lock();
            try
            {
                txService = _txService;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    };
    /**
     * Forwards each device IP change reported by the transmission service directly to
     * NanovisorProxy.
     */
    private ITransmissionServiceObserver.Stub TxServiceObserver = new ITransmissionServiceObserver.Stub()
    {
        @Override
        public void deviceIpAddressChanged(String ipAddress)
        {
            NanovisorProxy.deviceIpAddressChanged(ipAddress);
        }
    };
    /**
     * startCalled is true from prepareForStart until stopNanovisor or restartSession clears it,
     * and onPostExecute discards auth results when it is false. startRequested marks an auth
     * deferred until an activity appears; startSINAuthIfRequested consumes it.
     */
    private AtomicBoolean startCalled = new AtomicBoolean(false);
    private AtomicBoolean startRequested = new AtomicBoolean(false);
    /**
     * currentLicense holds the key that the running or last auth task used. prepareForStart and
     * prepareForRestart compare a requested key against it to avoid restarting a session for the
     * same key.
     */
    private SINAuthenticateTask currentSinAuthTask = null;
    private String currentLicense = null;
    /**
     * Listener callbacks are queued here so that application code runs on its own thread instead
     * of the thread that changed the status.
     */
    private LatestTaskExecutor appNotificationsExecutor = new LatestTaskExecutor(Executors.newSingleThreadExecutor());

    //Direct Proxy interception mechanism
    private final NanovisorProxySelector router  = new NanovisorProxySelector(this);
    /**
     * Runs a synthetic request through the accelerated port when the status becomes
     * NEED_DPR_CHECK_TEST_RUN, then reports back through onDPRConnectionCheckSucceeded or
     * onDPRConnectionCheckFailed. It is reset on start, restart and stop, and whenever the core
     * leaves CONNECTED.
     */
    private final DPRConnectionChecker dprConnectionChecker = new DPRConnectionChecker(this);
    private boolean systemProxySet = false; // synchronized over interceptorsLock
    /**
     * Set by parsePolicy when direct_proxy_exclude_android_4 is true and the device is below API
     * 21, and cleared by resetConfig. While it is set, setAuxProxyInterceptor clears the system
     * proxy instead of setting it.
     */
    private boolean auxInterceptorDisabledBySin = false;
    /**
     * internalStatus holds the local error code. externalStatus is rebuilt from it by
     * getExternalReason on each change and is what getStatus returns. Both fields are replaced
     * with new objects rather than changed in place.
     */
    private volatile NanovisorStatus internalStatus = new NanovisorStatus(false, false, 0, ""); // used internally by SDK
    private volatile NanovisorStatus externalStatus = new NanovisorStatus(false, false, 0, ""); // provided to application
    private boolean integrationStatusLogged = false;

    /**
     * Port the system proxy currently points at, or 0 when this engine has not set one. Comparing
     * it with a new port avoids setting the same proxy again.
     */
    private int auxInterceptorCurrentPort = 0;  //synchronized over interceptorsLock

    /**
     * Starts as true so that the first call to isCurrentNetworkAccelerable evaluates the network
     * instead of returning the default cached false.
     */
    private AtomicBoolean networkChanged = new AtomicBoolean(true);
    private AtomicBoolean noConnectivity = new AtomicBoolean(false);
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Network technology last sent in a session-start or network-change event. A NETWORK_CHANGE
     * event is reported only when the current technology differs from it.
     */
    private NetworkType lastReportedNetTechnology = NetworkType.UNKNOWN;

    public NanovisorEngine()
    {
    }

    @Override
    public void startNanovisor(final Nanovisor.Options opts, final String sinHost)
    {
        // Do not do any heavy initialization on UI thread.
        // At the same time generally we should do most of initialization on UI thread - this is assumed in several places in SDK
        // So we do some quick initialization on the same thread and, if heavy additional operation is needed, we run
        // additional DO part on another thread
        final boolean isCalledFromApplicationOnCreate = checkIfCalledFromApplicationOnCreate();
        useDPRSwitch = opts.useDPR; // save this first, cause it is needed to decide whether to start DOStartNanovisor()

        // Unregistering before registering keeps the listener registered at most once per
        // Application across repeated starts. When a different Application is passed, the
        // previously stored one drops the listener.
        if (opts.application != null)
        {
            if (opts.application != application && application != null)
            {
                application.unregisterActivityLifecycleCallbacks(activityListener);
            }
            opts.application.unregisterActivityLifecycleCallbacks(activityListener);
            opts.application.registerActivityLifecycleCallbacks(activityListener);
        }

        // isCalledFromApplicationOnCreate was computed above, before any thread switch, because
        // the new thread's stack no longer holds the caller's frames.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                doStartNanovisor(opts, sinHost, isCalledFromApplicationOnCreate);
            }
        };
        // On the main thread the start runs on a new thread. From any other thread it runs inline,
        // so the caller blocks until auth has been launched or startup has failed.
        boolean onMainThread = (Looper.myLooper() == Looper.getMainLooper()) ? true : false;
        if (onMainThread)
        {
            new Thread(runnable).start();
        }
        else
        {
            runnable.run();
        }
    }

    private void doStartNanovisor(final Nanovisor.Options opts, final String sinHost, boolean isCalledFromApplicationOnCreate)
    {
        Log.debug(TAG, "doStartNanovisor is called. waitForForeground[%b]", opts.waitForForeground);
        // The whole start runs under the write lock, so it can't interleave with stop, restart or
        // the post-auth thread.
        lock.writeLock().lock();
        try
        {
            if (sinHost != null)
            {
                ISinServiceClient sinClient = SinServiceClient.getInstance();
                sinClient.setServiceHost(sinHost);
                Log.verbose(TAG, "set SIN host[%s]", sinHost);
            }

            // Finds the first declared field of java.net.URL whose type is a Hashtable, reads it
            // as a static map from protocol to handler, and wraps the http and https handlers in
            // NanovisorURLStreamHandler. Any failure is logged and the platform handlers stay;
            // Nanovisor.installedURLStreamHandlers is set only when every step succeeds.
            if (!initializedInterceptor && opts.installURLInterceptor)
            {
                try
                {
                    Hashtable<String, URLStreamHandler> streamHandlersTable = null;
                    Field[] fields = URL.class.getDeclaredFields();
                    for (Field field:fields)
                    {
                        if (Hashtable.class.isAssignableFrom(field.getType()))
                        {
                            field.setAccessible(true);
                            streamHandlersTable = (Hashtable<String, URLStreamHandler>)field.get(null);
                            break;
                        }
                    }
                    if (streamHandlersTable == null)
                    {
                        Log.warning(TAG, "Cannot identify URLStreamHandlers table in URL class - 'via' header and others " +
                                "cannot be populated");
                        throw new Exception("Will not install custom URLStreamHandlers");
                    }
                    // creating URLs makes sure the http and https handlers are loaded into the table
                    new URL("https://www.vendor.example");
                    new URL("http://www.vendor.example");

                    URLStreamHandler handler;
                    // The instanceof test prevents a handler that is already wrapped from being
                    // wrapped a second time.
                    handler = streamHandlersTable.get("http");
                    if (!(handler instanceof NanovisorURLStreamHandler))
                    {
                        if (handler == null)
                        {
                            Log.warning(TAG, "Could not retrieve http handler from URL");
                            throw new Exception("Will not install custom URLStreamHandlers");
                        }
                        Log.info(TAG, "Replacing http URLStreamHandler %s", handler.getClass().getCanonicalName());
                        streamHandlersTable.put("http", new NanovisorURLStreamHandler(handler));
                    }
                    handler = streamHandlersTable.get("https");
                    if (!(handler instanceof NanovisorURLStreamHandler))
                    {
                        if (handler == null)
                        {
                            Log.warning(TAG, "Could not retrieve https handler from URL");
                            throw new Exception("Will not install custom URLStreamHandlers");
                        }
                        Log.info(TAG, "Replacing https URLStreamHandler %s", handler.getClass().getCanonicalName());
                        streamHandlersTable.put("https", new NanovisorURLStreamHandler(handler));
                    }
                    Log.info(TAG, "Custom URLStreamHandlers successfully installed.");
                    Nanovisor.installedURLStreamHandlers = true;
                }
                catch (Exception e)
                {
                    Log.debug(TAG, "Unable to install custom URLStreamHandler: [%s] [%s]", e.getClass().toString(), e.getMessage());
                }
                finally
                {
                    // Set in finally, so a failed attempt is not retried on a later start.
                    initializedInterceptor = true;
                }
            }

            if (opts.statusListener != null)
            {
                setStatusListener(opts.statusListener);
            }

            networkChanged.set(true);   // recalculate switch acceleration.

            // Without an Application nothing can be bound or stored. The status becomes CLOSED,
            // the listener is notified, and no auth runs.
            if (opts.application == null)
            {
                android.util.Log.e(TAG, "doStartNanovisor called without Application object. Service will NOT be started");
                updateStatus(false, false, LocalErrorCode.CLOSED, true);
                return;
            }
            provider = new NanovisorConfigurationProvider(opts.application);

            // If the analytics database fails to open, its files are deleted and the open is tried
            // once more. A second failure ends startup with FAILED_TO_OPEN_DB and no SIN auth.
            Throwable o = tryOpenDatabase(opts.application);
            if (o != null)
            {
                android.util.Log.e(TAG, "Failed to open database file. Will try to delete and create new one.", o);

                tryRemoveDatabase(opts.application);

                o = tryOpenDatabase(opts.application);
                if (o != null)
                {
                    android.util.Log.e(TAG, "Nanovisor database is not operable. Service will NOT be started", o);
                    updateStatus(true, false, LocalErrorCode.FAILED_TO_OPEN_DB, true);
                    return;
                }
                else
                {
                    android.util.Log.e(TAG, "Failed to open database file. Deleted and created new one successfully.");
                }
            }

            // prepareForStart throws IllegalStateException for a null license key. The exception
            // leaves this method after the finally block has released the write lock.
            boolean needsNewSinAuth = prepareForStart(opts.application, opts.licenseKey, false);
            if (needsNewSinAuth)
            {
                // Auth is deferred only when all three conditions hold: the caller asked to wait,
                // no activity has been created or resumed yet, and the call came from
                // Application.onCreate. The activity listener later starts the auth through
                // startRequested.
                if (opts.waitForForeground && !activityListener.appHasGUI() && isCalledFromApplicationOnCreate)
                {
                    Log.verbose(TAG, "Delaying SIN auth until some Activity is presented to the user");
                    startRequested.set(true);
                }
                else
                {
                    startNewSINAuthTask();
                }
            }

            // DIRECT interception turns on the AUXILIARY_INTERCEPTOR flag on API 19 and above. The
            // system proxy itself is set only once the acceleration service reports a client proxy
            // port.
            if(opts.interceptMethod == Nanovisor.InterceptMethod.DIRECT)
            {
                Log.debug(TAG,"Direct Proxy interception mechanism requested. Will call setAuxiliaryInterceptor() now");
                setAuxiliaryInterceptor();
            }
            initializedOnce = true;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null when the analytics database is usable. Otherwise it returns what
     * checkDatabaseIsOperable reported, or the exception thrown while getting the client.
     */
    private Throwable tryOpenDatabase(Context context)
    {
        Throwable result;
        try
        {
            IDataPlatformClient manager = DataPlatformClient.getInstance(context);
            result = manager.checkDatabaseIsOperable();
        }
        catch (Exception e)
        {
            result = e;
        }
        return result;
    }

    /**
     * Deletes the analytics database file and its journal file. Failures are only logged; the
     * caller's second open attempt decides whether startup continues.
     */
    private void tryRemoveDatabase(Context context)
    {
        File dbFile = context.getDatabasePath("Analytics.db");
        File journalFile = context.getDatabasePath("Analytics.db-journal");
        if (dbFile != null && dbFile.delete())
        {
            Log.warning(TAG, "Deleted database file successfully at " + dbFile);
        }
        else
        {
            Log.warning(TAG, "Failed to deleted database file at " + dbFile);
        }
        if (journalFile != null && journalFile.delete())
        {
            Log.warning(TAG, "Deleted journal file successfully at " + journalFile);
        }
        else
        {
            Log.warning(TAG, "Failed to deleted journal file at " + journalFile);
        }
    }

    /**
     * @param forceRestart restart even if already started with the same license key
     * @return whether new SIN Authentication is needed
     */
    private boolean prepareForStart(Application application, String licenseKey, boolean forceRestart)
    {
        Log.debug(TAG, "prepareForStart is called. ForceRestart[%b]", forceRestart);
        long startTimestamp = System.currentTimeMillis();
        lock.writeLock().lock();
        try
        {
           // Any previous synthetic check result is dropped before the start decision is made.
           dprConnectionChecker.reset();

            // A null key still records the Application and the SDK build date before throwing, so
            // later calls have a context even though this start fails.
            if (licenseKey == null)
            {
                if (this.application == null)
                {
                    this.application = application;
                    IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
                    analytics.setSdkDate( BuildInfo.BUILD_DATE );
                }
                throw new IllegalStateException("Please, specify the license key");
            }
            accelerationSwitch = false; // reset acceleration flag
            // getAndSet marks the engine as started and returns whether it already was, in one
            // atomic step.
            boolean isAlreadyStarted = startCalled.getAndSet(true);
            // First start: the key and Application are stored, the session id already held by the
            // analytics client is announced, and a new auth is requested.
            if (this.application == null)
            {
                this.licenseKey = licenseKey;
                this.application = application;
                IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
                analytics.setSdkDate( BuildInfo.BUILD_DATE );
                String newSessionId = DataPlatformClient.getInstance(application).getCurrentSession().getKey();
                sendSessionIDChangeBroadcast(newSessionId);
                return true;
            }
            else
            {
                // A different Application instance is refused without auth, and startCalled stays
                // true.
                if (this.application != application)
                {
                    Log.error(TAG, "startNanovisor called multiple times with different Application instance");
                    return false;
                }
                // An unforced start with the same key on a running engine keeps the current
                // session and returns false. After stopNanovisor, isAlreadyStarted is false, so
                // the next start goes through prepareForRestart and gets a new session id.
                if (isAlreadyStarted && !forceRestart && licenseKey.equals(currentLicense))
                {
                    return false;
                }
                prepareForRestart(licenseKey);
                return true;
            }
        }
        finally
        {
            lock.writeLock().unlock();
            long delta = System.currentTimeMillis() - startTimestamp;
            Log.debug(TAG, "prepareForStart returned in %dms", delta);
        }
    }

    private void prepareForRestart(String licenseKey)
    {
        Log.debug(TAG, "prepareForRestart is called");
        lock.writeLock().lock();
        try
        {
            dprConnectionChecker.reset();
            // While auth is still running for the same key, the session and token are kept and
            // nothing else is reset. A different key cancels the running task and continues with
            // the restart.
            if(isSINAuthInProgress())
            {
                // do not reset the SIN token
                if(licenseKey.equals(currentLicense))
                {
                    return;
                }

                // cancel the currentSINTask
                if( currentSinAuthTask != null ) currentSinAuthTask.cancel(true);
            }
            // The old session is closed, stamped with the last time the app went to background (or
            // now if it never did), before a new session id is issued.
            onSessionEnded(activityListener.lastBackgroundingTime());
            this.licenseKey = licenseKey;
            // The new id goes to analytics and to the broadcast. resetNextHttpId restarts the HTTP
            // ids for the new session.
            String newSessionId = SinServiceClient.getInstance().renewSessionId();
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.setSessionId(newSessionId);
            networkChanged.set(true);   // recalculate switch acceleration.
            accelerationSwitch = false; // reset acceleration flag

            sendSessionIDChangeBroadcast(newSessionId);
            Nanovisor.resetNextHttpId();
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Announces a new session id in two ways: an application-wide broadcast with the id in the
     * sessionID extra, and a listener callback on the notification executor. The listener is read
     * when the task runs, so it reaches whichever listener is set at that moment. application must
     * already be set; both callers assign it first.
     */
    private void sendSessionIDChangeBroadcast( final String newSessionId )
    {
        Intent intent = new Intent("com.weldedor.nanovisor.sessionid_changed");
        intent.putExtra("sessionID", newSessionId);
        this.application.sendBroadcast(intent);

        appNotificationsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lock.readLock().lock();
                try
                {
                    if ( statusListener != null ) {
                        statusListener.onSessionIdChanged(newSessionId);
                    }
                }
                finally {
                    lock.readLock().unlock();
                }
            }
        });

        Log.debug(TAG, "Sent broadcast: [%s]", intent.toString());
    }


    /**
     * Scans the current thread's stack for Instrumentation.callApplicationOnCreate, the platform
     * frame that invokes Application.onCreate. Any exception counts as "not called from there".
     */
    private boolean checkIfCalledFromApplicationOnCreate()
    {
        try
        {
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

            for (int i = 0; i < stacktrace.length; i++)
            {
                if (stacktrace[i].getClassName().equals("android.app.Instrumentation")
                        && stacktrace[i].getMethodName().equals("callApplicationOnCreate"))
                {
                    Log.verbose(TAG, "checkIfCalledFromApplicationOnCreate: called from Application.onCreate method");
                    return true;
                }
            }
            Log.verbose(TAG, "checkIfCalledFromApplicationOnCreate: NOT called from Application.onCreate method");
            return false;
        }
        catch (Exception e)
        {
            Log.verbose(TAG, "checkIfCalledFromApplicationOnCreate: failed to determine. Defaulting to false", e);
            return false;
        }
    }

    /**
     * Uses the internal status as the in-progress marker: startNewSINAuthTask sets
     * INITIALIZATION_IN_PROGRESS and the first later status update replaces it.
     */
    private boolean isSINAuthInProgress()
    {
        boolean result = false;
        if (internalStatus.getReasonCode() == LocalErrorCode.INITIALIZATION_IN_PROGRESS.getSdkStatusECode())
        {
            Log.debug(TAG, "SIN authentication task is already in progress");
            result = true;
        }
        else
        {
            Log.debug(TAG, "SIN authentication task is not running");
        }
        return result;
    }
    
    /**
     * Starts a deferred auth only once, because getAndSet clears startRequested and later activity
     * callbacks then do nothing. Nothing starts if start was never called or the engine has been
     * stopped.
     */
    private void startSINAuthIfRequested()
    {
        Log.debug(TAG, "startSINAuthIfRequested is called");
        if (startCalled.get() && startRequested.getAndSet(false))
        {
            Log.debug(TAG, "Will start new SIN auth task as requested by requestKwicrAcceleration");
            startNewSINAuthTask();
        }
    }

    private void startNewSINAuthTask()
    {
        Log.debug(TAG, "startNewSINAuthTask is called");
        lock.writeLock().lock();
        try
        {
            if (currentSinAuthTask != null)
            {
                currentSinAuthTask.cancel(true);
            }
            // The license is captured and the resettable parameters are restored to their defaults
            // before the status changes, so the new task starts from a clean configuration.
            currentLicense = licenseKey;
            resetConfig();

            LocalErrorCode reason = LocalErrorCode.INITIALIZATION_IN_PROGRESS;
            Log.verbose(TAG, "Setting initial status during SIN auth in progress: sdkReady[false] accelerating[false] reasonCode[%d]", reason.getSdkStatusECode());
            // notifyApp is false, so the listener is not told about the in-progress state.
            updateStatus(false, false, reason, false);

            // The task is created and executed on the main thread. From any other thread the work
            // is posted to the main handler, and the posted runnable takes the write lock itself
            // because this method's lock is released by the time it runs.
            boolean onMainThread = (Looper.myLooper() == Looper.getMainLooper()) ? true : false;
            if (onMainThread)
            {
                currentSinAuthTask = new SINAuthenticateTask(currentLicense);
                executeCurrentSinAuthTask();
            }
            else
            {
                mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        currentSinAuthTask = new SINAuthenticateTask(currentLicense);
                        lock.writeLock().lock();
                        executeCurrentSinAuthTask();
                        lock.writeLock().unlock();
                    }
                });
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * From API 11 the task runs on the shared thread pool instead of the default serial executor;
     * older platforms use execute().
     */
    @SuppressLint("InlinedApi")
    private void executeCurrentSinAuthTask()
    {
        if(android.os.Build.VERSION.SDK_INT >= 11)
        {
            currentSinAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            currentSinAuthTask.execute();
        }
    }

    @Override
    public void stopNanovisor()
    {
        Log.debug(TAG, "stopNanovisor was called.");

        lock.writeLock().lock();
        try
        {
            dprConnectionChecker.reset();
            // A pending auth task is cancelled even when the engine was never started.
            // getAndSet(false) then makes every stop after the first one return here.
            if (currentSinAuthTask != null)
            {
                currentSinAuthTask.cancel(true);
            }
            if (!startCalled.getAndSet(false))
            {
                return;
            }

            // cancel location tracking when Nanovisor stops
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LocationMonitor.getInstance(application).removeListener(locationListener);
                }
            });

            // The session end is reported before the services are unbound and the status becomes
            // CLOSED, which notifies the listener.
            onSessionEnded(activityListener.lastBackgroundingTime());

            stopAccelerationService();
            stopTransmissionService();
            updateStatus(false, false, LocalErrorCode.CLOSED, true);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unbinds each service only when the activity manager lists it as running under this process's
     * uid, then logs the elapsed time. restartSession calls this between cancelling auth and
     * starting again.
     */
    public void stopServicesSynchronously()
    {
        long startTimestamp = System.currentTimeMillis();
        if(isAccelerationServiceRunning())
        {
            Log.debug(TAG, "Acceleration service will be stopped synchronously");
            stopAccelerationService();
            Log.debug(TAG, "Acceleration service successfully stopped for reinitialization");
        }
        else
        {
            Log.debug(TAG, "Acceleration service is already stopped. Will reinitialize");
        }
        if(isTransmissionServiceRunning())
        {
            Log.debug(TAG, "Transmission service will be stopped synchronously");
            stopTransmissionService();
            Log.debug(TAG, "Transmission service successfully stopped for reinitialization");
        }
        else
        {
            Log.debug(TAG, "Transmission service is already stopped. Will reinitialize");
        }
        long delta = System.currentTimeMillis() - startTimestamp;
        Log.debug(TAG, "Acceleration and Transmission services were stopped synchronously. It tool %dms", delta);
    }

    /**
     * Performs a full stop and start without the app's involvement. It runs on the thread created
     * by onAppMovedToForeground and reuses the stored key and listener, with waitForForeground off
     * and the SIN host left unchanged.
     */
    private void restartSession()
    {
        if(startCalled.get())
        {
            Log.debug(TAG, "Will restart Nanovisor session...");
            long restartTimestamp = System.currentTimeMillis();

            // Kill current SIN auth task first, unconditionally
            if (currentSinAuthTask != null)
            {
                currentSinAuthTask.cancel(true);
            }
            // Clearing startCalled makes prepareForStart go through prepareForRestart, which ends
            // the old session and issues a new session id.
            startCalled.set(false);

            // Stop acceleration and Transmission services
            stopServicesSynchronously();

            // Now restart SIN auth task and services
            Nanovisor.Options opts = Nanovisor.configure(application, licenseKey).statusListener(statusListener).waitForForeground(false);
            doStartNanovisor(opts, null, false);

            long timeDelta = System.currentTimeMillis() - restartTimestamp;
            Log.debug(TAG, "Nanovisor service restarted after background. It took %dms", timeDelta);
        }
        else
        {
            Log.debug(TAG, "Nanovisor session was not started when moved to background. No restart");
        }
    }

    /**
     * Clears the auth outcome flags and the SIN block on the auxiliary interceptor, then writes
     * each resettable Parameter back to its default. Non-resettable parameters keep their stored
     * values across auths.
     */
    private void resetConfig()
    {
        accelSwitch = false;
        sinCommunictionError = false;
        sinAuthFailed = false;
        auxInterceptorDisabledBySin = false;

        for (Parameter param : Parameter.values())
        {
            if (param.resetable)
            {
                Log.verbose(TAG, "Reseting " + param.group + "." + param.key + " parameter to default value of [" + param.defaultValue + "]");
                provider.setConfigurationValue(param, param.defaultValue);
            }
        }
    }

    /**
     * Replaces the listener that the notification tasks read when they run; a null listener
     * silences later notifications.
     */
    @Override
    public void setStatusListener(NanovisorStatusListener listener)
    {
        lock.readLock().lock();
        try
        {
            this.statusListener = listener;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Guards the configuration accessors by throwing IllegalStateException until prepareForStart
     * has stored an Application.
     */
    private void throwIfUninitialized()
    {
        lock.readLock().lock();
        try
        {
            if (this.application == null)
            {
                throw new IllegalStateException("Nanovisor library in not initialized!");
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the external snapshot with the app-facing reason codes, not the internal status with
     * local error codes.
     */
    @Override
    public NanovisorStatus getStatus()
    {
        return getExternalStatus();
    }

    private NanovisorStatus getExternalStatus()
    {
        return externalStatus;
    }

    /**
     * always called in locked mode
     */
    private ExternalReason getExternalReason()
    {
        Log.debug(TAG, "getExternalReason: begins. Internal status: " + internalStatus);
        ExternalReason result;
        // The order of checks matters: an auth failure wins over any reason code, and specific
        // local codes are checked before the fallback. A code of 1000 or more that is not matched
        // earlier maps to NOT_AUTHORIZED, and any code not listed maps to
        // ACCELERATION_CONNECT_FAIL.
        if (sinAuthFailed || sinCommunictionError)
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.CONNECT_FAIL);
            result = ExternalReason.CONNECT_FAIL;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.FAILED_TO_LOAD_NATIVE_LIBRARY.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.CONNECT_FAIL);
            result = ExternalReason.CONNECT_FAIL;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.ACCELERATION_NOT_SELECTED.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.ACCELERATION_NOT_SELECTED);
            result = ExternalReason.ACCELERATION_NOT_SELECTED;
        }
        // Not authorized on network, analytics only, or a reason code of 1000 and above
        else if(internalStatus.getReasonCode() == LocalErrorCode.ACCELERATION_NOT_AUTHORIZED_ON_NETWORK.getSdkStatusECode()
                ||internalStatus.getReasonCode()== LocalErrorCode.ANALYTICS_ONLY.getSdkStatusECode()
                || internalStatus.getReasonCode() >= 1000)
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.NOT_AUTHORIZED);
            result = ExternalReason.NOT_AUTHORIZED;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.NO_ERROR.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.ACCELERATION_CONNECTED);
            result = ExternalReason.ACCELERATION_CONNECTED;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.NEED_DPR_CHECK_TEST_RUN.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.INITIALIZING);
            result = ExternalReason.INITIALIZING;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.SYSTEM_PROXY_IN_USE.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.NOT_AUTHORIZED + " because system proxy is set.");
            // Mapping to this reason also sends a DPR_OFF policy event, so each status change into
            // SYSTEM_PROXY_IN_USE reports one event.
            reportWifiProxySetEvent();
            result = ExternalReason.NOT_AUTHORIZED;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.INITIALIZATION_IN_PROGRESS.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.INITIALIZING);
            result = ExternalReason.INITIALIZING;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.CLOSED.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.CLOSED);
            result = ExternalReason.CLOSED;
        }
        else if (internalStatus.getReasonCode() == LocalErrorCode.FAILED_TO_OPEN_DB.getSdkStatusECode())
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.FAILED);
            result = ExternalReason.FAILED;
        }
        else
        {
            Log.debug(TAG, "getExternalReason: returns " + ExternalReason.ACCELERATION_CONNECT_FAIL);
            result = ExternalReason.ACCELERATION_CONNECT_FAIL;
        }
        return result;
    }

    /**
     * Goes through this.reportEvent, so the event is dropped whenever checkIfCanReportEvents
     * refuses it.
     */
    private void reportWifiProxySetEvent()
    {
        Service serviceMetric = new Service();
        serviceMetric.setPolicy("DPR_OFF");
        serviceMetric.setReason("WIFI_PROXY");
        this.reportEvent(EventType.SERVICE_POLICY, null, new Metric[]{serviceMetric});
        Log.verbose(TAG, "Reported DPR_OFF service.policy event with reason \"WIFI_PROXY\"");
    }

    /**
     * Converts through java.net.URL and getNanovisorUrl. Input that URL can't parse is logged and
     * returned unchanged, as it is when the engine isn't started.
     */
    @Override
    public Uri getNanovisorUri(Uri uri)
    {
        if(application == null)
        {
            Log.verbose(TAG, "Could not create Nanovisor Uri because Nanovisor is not started");
        }
        else
        {
            try
            {
                URL url = new URL(uri.toString());
                uri = Uri.parse(getNanovisorUrl(url).toString());
            }
            catch (MalformedURLException e)
            {
                Log.error(TAG, "Could not create Nanovisor Uri out of \"" + uri.toString() + "\"");
            }
        }
        return uri;
    }

    @Override
    public URL getNanovisorUrl(URL url)
    {
        if(application == null)
        {
            Log.verbose(TAG, "Could not create Nanovisor Url because Nanovisor is not started");
        }
        else if(!url.getProtocol().equals("http"))
        {
            Log.debug(TAG, "getNanovisorUrl(): schema is not \"http\". Will return original URL");
        }
        else if(ProxyInterceptionUtil.isSystemWideProxyUsed())
        {
            Log.debug(TAG, "getNanovisorUrl(): System-wide wifi proxy is in use. Will return original URL");
        }
        else if(!isAcceleratableUrl(url))
        {
            Log.debug(TAG, "getNanovisorUrl(): Url is not accelerable. Will return original URL");
        }
        else
        {
            int localPort = 0;
            if(mayUseDPR(url))
            {
                localPort = (Integer) provider.getConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT);
                Log.debug(TAG, "getNanovisorUrl(): Local port is " + localPort + " that is accelerating port");
            }
            else if(shouldUseAnalytics())
            {
                localPort = (Integer) provider.getConfigurationValue(Parameter.KWICR_CURRENT_MONITOR_PORT);
                Log.debug(TAG, "getNanovisorUrl(): Local port is " + localPort + " that is monitoring port");
            }

            // Port 0 means no local proxy is listening for the chosen role;
            // stopAccelerationService writes 0 to both ports.
            if(localPort == 0)
            {
                Log.debug(TAG, "getNanovisorUrl(): Analytics and acceleration are both not ready. Will return original URL");
            }
            else
            {
                String portStr = "80";
                // A URL without an explicit port (getPort() returns -1) gets 80, so the rewritten
                // path always carries both host and port.
                if (url.getPort() > 0) portStr = "" + url.getPort();
                String path = "/kwicr-accelerate/" + url.getHost() + "/" + portStr + url.getFile();
                try
                {
                    URL u = new URL("http", "localhost", localPort, path);
                    Log.debug(TAG, "getNanovisorUrl(): Created Nanovisor url [%s] out of original [%s]", u.toString(), url.toString());
                    url = u;
                }
                catch (MalformedURLException e)
                {
                    Log.error(TAG, "Can't make Nanovisor URL", e);
                }
            }
        }
        return url;
    }

    /**
     * URI.create rejects some strings that URL accepts, such as ones with unescaped spaces. Those
     * are treated as not acceleratable instead of throwing.
     */
    private boolean isAcceleratableUrl(URL url)
    {
        try
        {
            return isAcceleratable(URI.create("" + url));
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * Requires analytics to be enabled in configuration, a ready external status and a reporting
     * level above 0. Without a provider it warns and analyticsEnabled stays false.
     */
    private boolean shouldUseAnalytics()
    {
        boolean analyticsEnabled = false;
        if (provider == null)
        {
            Log.warning(TAG, "can't convert URL to Nanovisor URL. Please make sure startNanovisor is invoked before getNanovisorUrl or getNanovisorUri");
        }
        else
        {
            analyticsEnabled = ((Boolean) provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED)).booleanValue();
        }
        boolean analyticsAvailable = getStatus().isReady();
        int monitoringLevel = getMonitoringLevel();
        Log.debug(TAG, "shouldUseAnalytics(): analyticsEnabled[%b], analyticsAvailable[%b], monitoringLevel[%d]",
                analyticsEnabled, analyticsAvailable, monitoringLevel);

        return (analyticsEnabled && analyticsAvailable && monitoringLevel > 0);
    }

    /**
     * Requires KWICR_ENABLED and an external status that reports accelerating. The URL argument is
     * not read here.
     */
    private boolean mayUseDPR(URL url)
    {
        boolean dprEnabled = false;
        if (provider == null)
        {
            Log.warning(TAG, "can't convert URL to Nanovisor URL. Please make sure startNanovisor is invoked before getNanovisorUri or getNanovisorUrl");
        }
        else
        {
            dprEnabled = (Boolean) provider.getConfigurationValue(Parameter.KWICR_ENABLED);
        }
        boolean dprAvailable = getStatus().isAccelerating();
        Log.debug(TAG, "mayUseDPR(): dprEnabled[%b], dprAvailable[%b]", dprEnabled, dprAvailable);

        return (dprEnabled && dprAvailable);
    }

    /**
     * Delegates to the proxy selector, which applies the inclusion and exclusion lists set by
     * updateUrlFilters.
     */
    @Override
    public boolean isAcceleratable(URI uri)
    {
        return router.isAcceleratable(uri);
    }

    @Override
    public String getName()
    {
        return "Nanovisor";
    }

    @Override
    public String getVersion()
    {
        return "R3.2-2222";
    }

    @Override
    public int getBuildNumber() {
        return BuildInfo.BUILD_NUMBER;
    }

    @Override
    public String getReleaseLevel()
    {
        return "production";
    }

    @Override
    public Date getBuildDate()
    {
        return Convert.toDateFromUtcTimestamp(BuildInfo.BUILD_DATE);
    }

    @Override
    public <T extends Application> T getApplication()
    {
        return (T) application;
    }

    @Override
    public IConfigurationProvider getConfigurationProvider()
    {
        throwIfUninitialized();
        return provider;
    }

    /**
     * Returns false before start and after stop, whatever the stored configuration says. Otherwise
     * it reads ANALYTICS_ENABLED as last written by SIN or by the defaults.
     */
    @Override
    public boolean isAnalyticsEnabled()
    {
        if (!startCalled.get())
        {
            return false;
        }

        return ((Boolean) provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED)).booleanValue();
    }

    @Override
    public boolean isAccelerationServiceEnabled()
    {
        if (!startCalled.get())
        {
            return false;
        }
        return ((Boolean) provider.getConfigurationValue(Parameter.KWICR_ENABLED)).booleanValue();
    }

    @Override
    public int getAccelerationServiceEnabledErrCode()
    {
        throwIfUninitialized();
        return (Integer)provider.getConfigurationValue(Parameter.KWICR_ENABLED_REASON_CODE);
    }

    @Override
    public int getAnalyticsEnabledErrCode()
    {
        throwIfUninitialized();
        return (Integer)provider.getConfigurationValue(Parameter.ANALYTICS_ENABLED_REASON_CODE);
    }

    @Override
    public boolean sdk_http_monitoring()
    {
        return sdk_http_monitoring;
    }

    @Override
    public boolean addXForwardedForHeader() { return addXForwardedForHeader; }
    
    @Override
    public boolean addViaHeader() { return addViaHeader; }


    /**
     * Queries ActivityManager for the running services and matches AccelerationService by class
     * name within this app's uid. Without an Application it returns false.
     */
    @Override
    public boolean isAccelerationServiceRunning()
    {
        boolean isMyServiceRunning = false;
        if (application != null)
        {
            ActivityManager manager = (ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                // The two nested ifs form one condition: same uid and matching class name.
                if(service.uid == android.os.Process.myUid())
                if (CLASS_NAME.equals(service.service.getClassName()))
                {
                    isMyServiceRunning = true;
                    break;
                }
            }
        }
        return isMyServiceRunning;
    }

    public boolean isTransmissionServiceRunning()
    {
        boolean isMyServiceRunning = false;
        if (application != null)
        {
            ActivityManager manager = (ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if(service.uid == android.os.Process.myUid() && TransmissionService.class.getName().equals(service.service.getClassName()))
                {
                    isMyServiceRunning = true;
                    break;
                }
            }
        }
        return isMyServiceRunning;
    }

    @Override
    public List<java.net.Proxy> getAcceleratedProxyConfiguration()
    {
        return NanovisorProxy.getAcceleratedProxyConfiguration();
    }

    @Override
    public List<java.net.Proxy> getMonitorProxyConfiguration()
    {
        return NanovisorProxy.getMonitorProxyConfiguration();
    }

    @Override
    public String getSessionId()
    {
        return SinServiceClient.getInstance().getSessionId();
    }

    /**
     * Routes traffic only while the selector is installed as the default one; otherwise it returns
     * NO_PROXY_LIST so callers connect directly.
     */
    @Override
    public List<java.net.Proxy> selectFn(URI uri, boolean debugOn, NanovisorProxySelector.SelectRVs rvs )
    {
        return (router != null && router.isSetAsDefaultSelector()) ?
            router.selectFn(uri, debugOn, rvs) :
            NanovisorProxy.NO_PROXY_LIST;
    }

    /**
     * always called in locked mode
     */
    private boolean flipAccelerationSwitch(){
        // getConfigurationProvider throws until an Application is stored, so this can't run before
        // prepareForStart.
        IConfigurationProvider configProvider = getConfigurationProvider();
        float probability = ((Float)configProvider.getConfigurationValue(Parameter.KWICR_PROBABILITY)).floatValue();

        Log.debug(TAG, "sdk_dpr_switch: allowSDKDPRSwitch[%b] useDPRSwitch[%s]", allowSDKDPRSwitch, useDPRSwitch.toString());

        // The app override applies only when SIN allows it through sdk_dpr_switch and the app
        // chose ON or OFF. It also reports a DPR_ON or DPR_OFF policy event with reason
        // APP_SELECTED.
        if(this.allowSDKDPRSwitch &&
                this.useDPRSwitch != Nanovisor.UseDPR.DEFAULT)
        {
            accelerationSwitch = (this.useDPRSwitch == Nanovisor.UseDPR.ON) ? true : false;
            // The switch is written to the provider and read back into accelSwitch, so accelSwitch
            // holds whatever the store returns; the failure-reason path reads it later.
            provider.setBooleanField( Parameter.ACCELERATION_SWITCH, accelerationSwitch);
            accelSwitch = ((Boolean) configProvider.getConfigurationValue(Parameter.ACCELERATION_SWITCH)).booleanValue();
            Log.debug(TAG, "Client sdk_dpr_switch sets acceleration switch[%b]", accelSwitch);

            Service serviceMetric = new Service();
            serviceMetric.setPolicy(accelerationSwitch?"DPR_ON":"DPR_OFF");
            serviceMetric.setReason("APP_SELECTED");
            this.reportEvent(EventType.SERVICE_POLICY, null, new Metric[]{serviceMetric});
        }
        else
        {
            // Without an override, the switch comes from the random helper, which is given
            // KWICR_PROBABILITY; no policy event is reported on this path.
            accelerationSwitch = random.nextBoolean(probability);
            provider.setBooleanField( Parameter.ACCELERATION_SWITCH, accelerationSwitch);
            accelSwitch = ((Boolean) configProvider.getConfigurationValue(Parameter.ACCELERATION_SWITCH)).booleanValue();
            Log.debug(TAG, "Flipped random acceleration switch[%b], currentProbability[%f]", accelSwitch, probability);
        }
        return accelSwitch;
    }

    @Override
    public boolean isAccelarationSwitchOn(){
        return accelerationSwitch;
    }

    /**
     * Reports SESSION_STARTED to the analytics client with device, application, SDK and network
     * metrics, bypassing checkIfCanReportEvents. It then records the current network technology as
     * the baseline for later network-change events.
     */
    protected void onSessionStarted()
    {
        Log.debug(TAG, "session[%s]", getSessionId());
        IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
        ArrayList<Metric> metricList = new ArrayList<>();
        metricList.add(Device.getDeviceMetrics(application));
        metricList.add(com.weldedor.nanovisor.analytics.metrics.Application.getApplicationMetrics(application));
        Sdk sdkMetric = new Sdk();
        sdkMetric.setName("Nanovisor");
        // These literals repeat getVersion and getReleaseLevel. Change them together.
        sdkMetric.setVersion("R3.2-2222");
        sdkMetric.setBuild(BuildInfo.BUILD_NUMBER);
        sdkMetric.setDate(BuildInfo.BUILD_DATE);
        sdkMetric.setReleaseLevel("production");
        // Without the native library, both proxy version fields are reported as 0.
        if (NanovisorProxy.isNativeLibLoaded())
        {
            sdkMetric.setProxyMajorVersion(NanovisorProxy.getProxyMajorVersion());
            sdkMetric.setProxyMinorVersion(NanovisorProxy.getProxyMinorVersion());
            Log.debug(TAG, "NanovisorProxyMajorVersion[%d] NanovisorProxyMinorVersion[%d]",
                    NanovisorProxy.getProxyMajorVersion(), NanovisorProxy.getProxyMinorVersion());
        }
        else
        {
            sdkMetric.setProxyMajorVersion(0);
            sdkMetric.setProxyMinorVersion(0);
            Log.error(TAG, "Failed to load native library.");
        }
        metricList.add(sdkMetric);
        metricList.add(getNetworkMetrics());
        analytics.reportEvent(EventType.SESSION_STARTED, null, metricList);

        lastReportedNetTechnology = NetworkUtil.getNetworkTechnology(application);

    }

    /**
     * Reports SESSION_ENDED stamped with the given time. A null time means the app never went to
     * background, and the current time is used instead.
     */
    protected void onSessionEnded(Date lastBackgroundTime)
    {
        if(lastBackgroundTime == null)
        {
            lastBackgroundTime = new Date();
        }
        
        Log.debug(TAG, "session.end for session[%s] at %s", getSessionId(), "" + lastBackgroundTime);
        IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
        ArrayList<Metric> metricList = new ArrayList<>();
        metricList.add(Device.getDeviceMetrics(application));
        analytics.reportEvent(lastBackgroundTime, EventType.SESSION_ENDED, null, metricList);
    }

    /**
     * Acts only while the status is still NEED_DPR_CHECK_TEST_RUN. A result that arrives after
     * another state change is ignored, so it can't revive an outdated status.
     */
    @Override
    public void onDPRConnectionCheckSucceeded()
    {
        if(internalStatus.getReasonCode() == LocalErrorCode.NEED_DPR_CHECK_TEST_RUN.getSdkStatusECode()) {
            Log.verbose(TAG, "Synthetic DPR check succeeded.");
            updateStatus(true, true, LocalErrorCode.NO_ERROR, true);
        }
        else
        {
            Log.verbose(TAG, "DPR check succeeded BUT local SDK status is not " + LocalErrorCode.NEED_DPR_CHECK_TEST_RUN +
                             " anymore. Current local state is " + internalStatus);
        }
    }

    /**
     * A failed check marks the SDK ready but not accelerating, with
     * CONNECT_FAIL_CANT_SEND_REQUEST, and notifies the app.
     */
    @Override
    public void onDPRConnectionCheckFailed(Throwable t)
    {
        if(internalStatus.getReasonCode() == LocalErrorCode.NEED_DPR_CHECK_TEST_RUN.getSdkStatusECode()) {
            Log.error(TAG, "Synthetic DPR check failed.", t);
            updateStatus(true, false, LocalErrorCode.CONNECT_FAIL_CANT_SEND_REQUEST, true);
        }
        else
        {
            Log.verbose(TAG, "DPR check failed BUT local SDK status is not " + LocalErrorCode.NEED_DPR_CHECK_TEST_RUN +
                             " anymore. Current local state is " + internalStatus);
        }
    }

    /**
     * Restarts the session only when the native core reports that it is idle; a busy core keeps
     * the current session running.
     */
    private void onAppMovedToForeground()
    {
        Log.verbose(TAG, "Application moved to foreground");

        // Do native call in non-main thread to avoid ANRs
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!NanovisorProxy.isNativeLibLoaded())
                {
                    Log.verbose(TAG, "Native library is not loaded. Will not check is core is Idle");
                }
                else if(NanovisorProxy.isCoreIdle())
                {
                    Log.verbose(TAG, "Core is IDLE. Will restart Nanovisor session.");
                    restartSession();
                }
                else
                {
                    Log.verbose(TAG, "Core is not IDLE. Will not restart Nanovisor session.");
                }
            }
        }).start();
    }

    private void parseExclusionLists(JsonElement profileElement)
    {
        //Parse exclusion URL list from SIN response
        JsonElement exclusionUrlJsonElement = null;
        try
        {
            // A null profile makes getAsJsonObject throw NullPointerException, which ends parsing
            // and leaves all three values as they were.
            exclusionUrlJsonElement = profileElement.getAsJsonObject().get("urlFilter");
        }
        catch( NullPointerException e)
        {
            Log.debug(TAG, "Could not parse exclusions list in SIN response", e);
            return;
        }


        //Parse direct proxy exclusions list from SIN response
        try
        {
            // A missing urlFilter or a missing directProxy_exclusion key sets the value to null,
            // which clears what an earlier response provided.
            JsonElement directProxyExclusionsElement =
                    ((exclusionUrlJsonElement != null)) ?
                            exclusionUrlJsonElement.getAsJsonObject().get("directProxy_exclusion") : null;
            directProxyExclusions =
                    ((directProxyExclusionsElement != null)) ? directProxyExclusionsElement.getAsString().trim() : null;
        }
        catch(NullPointerException e)
        {
            Log.debug(TAG, "Could not parse directProxy_exclusion list in SIN response", e);
        }
        catch(IllegalStateException e)
        {
            Log.debug(TAG, "Could not parse directProxy_exclusion list in SIN response", e);
        }

        //Parse exclusion URL list from SIN response
        try
        {
            JsonElement rulesJsonElement =
                    (exclusionUrlJsonElement != null) ?
                            exclusionUrlJsonElement.getAsJsonObject().get("exclusion_url") : null;
            JsonArray rulesJsonArray =
                    (rulesJsonElement != null) ? rulesJsonElement.getAsJsonArray() : null;
            List<String> rules = new ArrayList<String>();

            // Unlike the direct-proxy string, each list is replaced only when its array is
            // present, so an absent array keeps the previous list and an empty array installs an
            // empty one.
            if (rulesJsonArray != null)
            {
                for (int i = 0; i < rulesJsonArray.size(); i++)
                {
                    String rule = rulesJsonArray.get(i).getAsString();
                    rules.add(rule.trim());
                }
                urlExclusionsList = rules;
            }
        }
        catch(NullPointerException e)
        {
            Log.debug(TAG, "Could not parse exclusions list in SIN response", e);
        }
        catch(IllegalStateException e)
        {
            Log.debug(TAG, "Could not parse exclusions list in SIN response", e);
        }

        //Parse inclusion URL list from SIN response
        try
        {
            JsonElement rulesJsonElement =
                    (exclusionUrlJsonElement != null) ?
                            exclusionUrlJsonElement.getAsJsonObject().get("inclusion_url") : null;
            JsonArray rulesJsonArray =
                    (rulesJsonElement != null) ? rulesJsonElement.getAsJsonArray() : null;
            List<String> rules = new ArrayList<String>();

            if (rulesJsonArray != null)
            {
                for (int i = 0; i < rulesJsonArray.size(); i++)
                {
                    String rule = rulesJsonArray.get(i).getAsString();
                    rules.add(rule.trim());
                }
                urlInclusionsList = rules;
            }
        }
        catch(NullPointerException e)
        {
            Log.debug(TAG, "Could not parse inclusions list in SIN response", e);
        }
        catch(IllegalStateException e)
        {
            Log.debug(TAG, "Could not parse inclusions list in SIN response", e);
        }
    }

    private void parsePolicy(JsonElement profileElement)
    {
        //Parse policy from SIN response
        JsonObject policyJsonObject = null;
        try
        {
            // A missing profile or policy raises NullPointerException and ends all policy parsing,
            // leaving every policy-driven field unchanged.
            policyJsonObject = profileElement.getAsJsonObject().get("policy").getAsJsonObject();
            if( policyJsonObject == null )
            {
                throw new NullPointerException("policy element does not exist or is not a JsonObject");
            }
        }
        catch(NullPointerException e)
        {
            Log.debug(TAG, "Could not parse policy in SIN response: " + e.getMessage());
            return;
        }
        JsonElement sdk_dpr_switch = policyJsonObject.get("sdk_dpr_switch");
        if(sdk_dpr_switch != null){
            try
            {
                allowSDKDPRSwitch = sdk_dpr_switch.getAsBoolean();
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert sdk_dpr_switch value to boolean", e);
            }
        }

        try
        {
            JsonElement jsonElement = (policyJsonObject != null) ? policyJsonObject.getAsJsonObject().get("direct_proxy_exclude_android_4") : null;
            // The flag disables the auxiliary interceptor only below API 21. It is recomputed on
            // each response, so dropping the key from a later response enables the interceptor
            // again.
            boolean excluded = (jsonElement != null) && jsonElement.getAsBoolean();
            auxInterceptorDisabledBySin = excluded && (Build.VERSION.SDK_INT < 21);

            if (auxInterceptorDisabledBySin)
            {
                Log.debug(TAG, "Direct interceptor is disabled by SIN for current Android version");
            }
        }
        catch (NullPointerException e)
        {
            Log.debug(TAG, "Could not parse Android 4 direct interceptor disable flag in SIN response", e);
        }
        catch (IllegalStateException e)
        {
            Log.debug(TAG, "Could not parse Android 4 direct interceptor disable flag in SIN response", e);
        }

        JsonElement add_xforwardedfor_header_JsonElement = policyJsonObject.get("add_xforwardedfor_header");
        if(add_xforwardedfor_header_JsonElement != null){
            try
            {
                this.addXForwardedForHeader = add_xforwardedfor_header_JsonElement.getAsBoolean();
                Log.info(TAG, "addXForwardedForHeader = %b", this.addXForwardedForHeader);
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert add_xforwardedfor_header value to boolean", e);
            }
        }

        JsonElement add_via_header_JsonElement = policyJsonObject.get("add_via_header");
        if(add_via_header_JsonElement != null){
            try
            {
                this.addViaHeader = add_via_header_JsonElement.getAsBoolean();
                Log.info(TAG, "addViaHeader = %b", this.addViaHeader);
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert add_via_header value to boolean", e);
            }
        }

        // parse sdk_dpr_traffic_test
        JsonObject sdkDprTrafficTestJsonObject = null;
        try
        {
            // A missing sdk_dpr_traffic_test object returns early. Because it is parsed last, the
            // switch and header settings above still take effect.
            sdkDprTrafficTestJsonObject = policyJsonObject.get("sdk_dpr_traffic_test").getAsJsonObject();
            if( sdkDprTrafficTestJsonObject == null )
            {
                throw new NullPointerException("sdk_dpr_traffic_test element does not exist or is not a JsonObject");
            }
        }
        catch(NullPointerException e)
        {
            Log.debug(TAG, "Could not parse sdk_dpr_traffic_test in SIN response: " + e.getMessage());
            return;
        }

        // parse sdk_dpr_traffic_test_enabled
        JsonElement sdkDprTrafficTestEnabledJsonElement = sdkDprTrafficTestJsonObject.get("enabled");
        // Each checker setting is applied on its own; a bad value is logged and the checker keeps
        // its current setting.
        if(sdkDprTrafficTestEnabledJsonElement != null)
        {
            try
            {
                boolean sdkDprTrafficTestEnabled = sdkDprTrafficTestEnabledJsonElement.getAsBoolean();
                dprConnectionChecker.setEnabled(sdkDprTrafficTestEnabled);
                Log.info(TAG, "sdk_dpr_traffic_test_enabled = %b", sdkDprTrafficTestEnabled);
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert sdk_dpr_traffic_test_enabled value to boolean", e);
            }
        }

        // parse sdk_dpr_traffic_test_url
        JsonElement sdkDprTrafficTestUrlJsonElement = sdkDprTrafficTestJsonObject.get("url");
        if(sdkDprTrafficTestUrlJsonElement != null)
        {
            try
            {
                String sdkDprTrafficTestUrl = sdkDprTrafficTestUrlJsonElement.getAsString();
                URL dprTrafficTestUrl = new URL(sdkDprTrafficTestUrl);
                dprConnectionChecker.setUrl(dprTrafficTestUrl);
                Log.info(TAG, "sdk_dpr_traffic_test_url = %s", sdkDprTrafficTestUrl);
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert sdk_dpr_traffic_test_url value to URL object. Will use current url " +
                        dprConnectionChecker.getUrl(), e);
            }
        }

        // parse sdk_dpr_traffic_test_connect_timeout
        JsonElement sdkDprTrafficTestConnectTimeoutJsonElement = sdkDprTrafficTestJsonObject.get("connect_timeout");
        if(sdkDprTrafficTestConnectTimeoutJsonElement != null)
        {
            try
            {
                int connectTimeout = sdkDprTrafficTestConnectTimeoutJsonElement.getAsInt();
                // For example, a connect_timeout of 15 is outside 1 to 10 and is ignored, while 5
                // is applied.
                if(connectTimeout >= 1 && connectTimeout <= MAX_DPR_CHECK_TIMEOUT)
                {
                    dprConnectionChecker.setConnectTimeout(connectTimeout);
                    Log.info(TAG, "sdk_dpr_traffic_test_connect_timeout = %d", connectTimeout);
                }
                else
                {
                    Log.error(TAG, "sdk_dpr_traffic_test_connect_timeout value " + connectTimeout +
                            " is not in range 1-" + MAX_DPR_CHECK_TIMEOUT + ". Will use current value of " +
                            dprConnectionChecker.getConnectTimeout());
                }
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert sdk_dpr_traffic_test_connect_timeout value to int", e);
            }
        }

        // parse sdk_dpr_traffic_test_read_timeout
        JsonElement sdkDprTrafficTestReadTimeoutJsonElement = sdkDprTrafficTestJsonObject.get("read_timeout");
        if(sdkDprTrafficTestReadTimeoutJsonElement != null)
        {
            try
            {
                int readTimeout = sdkDprTrafficTestReadTimeoutJsonElement.getAsInt();
                if(readTimeout >= 1 && readTimeout <= MAX_DPR_CHECK_TIMEOUT)
                {
                    dprConnectionChecker.setReadTimeout(readTimeout);
                    Log.info(TAG, "sdk_dpr_traffic_test_read_timeout = %d", readTimeout);
                }
                else
                {
                    Log.error(TAG, "sdk_dpr_traffic_test_read_timeout value " + readTimeout +
                            " is not in range 1-" + MAX_DPR_CHECK_TIMEOUT + ". Will use current value of "
                            + dprConnectionChecker.getReadTimeout());
                }
            }
            catch(Exception e)
            {
                Log.error(TAG, "Failed to convert sdk_dpr_traffic_test_read_timeout value to int", e);
            }
        }
    }

    /**
     * Copies the rules from the last parsed response to the selector and the direct-proxy
     * exclusions to ProxyInterceptionUtil; startServicesForNewConfig calls this after a successful
     * auth.
     */
    private void updateUrlFilters() {
        // Copy the lists to the proxy selector
        router.setRoutingLists(this.urlInclusionsList, this.urlExclusionsList);
        ProxyInterceptionUtil.setExclusionList(directProxyExclusions);
    }

    /**
     * REPORTING_LEVEL from configuration. Level 0 still allows custom events but blocks built-in
     * events and monitoring-port routing.
     */
    private int getMonitoringLevel()
    {
        return ((Integer)provider.getConfigurationValue(Parameter.REPORTING_LEVEL)).intValue();
    }

    /**
     * Binding failures are logged rather than thrown, so the post-auth work continues without the
     * transmission service.
     */
    private void startTransmissionService()
    {
        try
        {
            bindToTxService();
            Log.debug(TAG, "Binding to Transmission Service requested");
        }
        catch (Throwable t)
        {
            Log.error(TAG, "Failed to bind to Transmission Service", t);
        }
    }

    /**
     * Binds the acceleration service when either acceleration or analytics is enabled. Status
     * changes then arrive through the observer after the connection is made.
     */
    private void startAccelerationService()
    {
        throwIfUninitialized();

        boolean accelerationEnabled = isAccelerationServiceEnabled();
        boolean analyticEnabled = isAnalyticsEnabled();


        if(!accelerationEnabled && !analyticEnabled)
        {
            Log.warning(TAG, "Nanovisor acceleration service is disabled!");
        }
        else
        {
            try
            {
                bindToDprService();
            }
            catch (Throwable t)
            {
                Log.error(TAG, "Failed to start Nanovisor acceleration service", t);
            }
        }
    }

    /**
     * The ports are zeroed in finally, so getNanovisorUrl stops rewriting even if the unbind
     * throws.
     */
    private void stopAccelerationService()
    {
        try
        {
            Log.debug(TAG, "Will unbind AcceerationService.");
            unbindFromDprService();
        }
        catch (Throwable t)
        {
            Log.error(TAG, "Failed to stop Nanovisor acceleration service", t);
        }
        finally
        {
            provider.setConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT, 0);
            provider.setConfigurationValue(Parameter.KWICR_CURRENT_MONITOR_PORT, 0);
        }
    }

    private void stopTransmissionService()
    {
        try
        {
            Log.debug(TAG, "Will unbind Transmission Service.");

            unbindFromTxService();
        }
        catch (Throwable t)
        {
            Log.error(TAG, "Failed to stop Nanovisor transmission service", t);
        }
    }

    /**
     * Records the choice in AUXILIARY_INTERCEPTOR and tries to set the system proxy at once.
     * setAuxProxyInterceptor makes no change while the client port is still 0.
     */
    @Override
    public void setAuxiliaryInterceptor()
    {
        if(Build.VERSION.SDK_INT < MIN_API_LEVEL_FOR_DIRECT_PROXY)
        {
            Log.info(TAG, "Android API[%d] does not support DIRECT Proxy Interception mechanism. Must be %d at least",
                    Build.VERSION.SDK_INT, MIN_API_LEVEL_FOR_DIRECT_PROXY);
        }
        else
        {
            provider.setBooleanField(Parameter.AUXILIARY_INTERCEPTOR, true);
            setAuxProxyInterceptor();
        }
    }

    @Override
    public void setSimulationMode(boolean active)
    {
        // Passes straight through to the analytics client; it needs the stored Application.
        IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
        analytics.setSimulationMode(active);
    }

    @Override
    public boolean isSimulationMode()
    {
        IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
        return analytics.isSimulationMode();
    }

    /**
     * All report methods share one gate: checkIfCanReportEvents(false) for built-in event types
     * and checkIfCanReportEvents(true) for custom events, which are still allowed at monitoring
     * level 0. The overloads without a date stamp the event with the current time.
     */
    @Override
    public void reportEvent(Date when, EventType type, Serializable value, List<Metric> metrics)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(when, type, value, metrics);
        }
    }

    @Override
    public void reportEvent(EventType type, Serializable value, List<Metric> metrics)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(new Date(), type, value, metrics);
        }
    }

    @Override
    public void reportCustomEvent(String name, Serializable value, List<Metric> metrics)
    {
        if (checkIfCanReportEvents(true))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportCustomEvent(name, value, metrics);
        }
    }

    @Override
    public void reportEvent(Date when, EventType type, Serializable value, Metric[] metrics)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(when, type, value, metrics);
        }
    }

    @Override
    public void reportEvent(EventType type, Serializable value, Metric[] metrics)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(new Date(), type, value, metrics);
        }
    }

    @Override
    public void reportCustomEvent(String name, Serializable value, Metric[] metrics)
    {
        if (checkIfCanReportEvents(true))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportCustomEvent(name, value, metrics);
        }
    }

    @Override
    public void reportEvent(Date when, EventType type, Serializable value, Metric metric)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(when, type, value, metric);
        }
    }

    @Override
    public void reportEvent(EventType type, Serializable value, Metric metric)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(new Date(), type, value, metric);
        }
    }

    @Override
    public void reportCustomEvent(String name, Serializable value, Metric metric)
    {
        if (checkIfCanReportEvents(true))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportCustomEvent(name, value, metric);
        }
    }

    @Override
    public void reportEvent(Date when, EventType type, Serializable value)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(when, type, value);
        }
    }

    @Override
    public void reportEvent(EventType type, Serializable value)
    {
        if (checkIfCanReportEvents(false))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportEvent(new Date(), type, value);
        }
    }

    @Override
    public void reportCustomEvent(String name, Serializable value)
    {
        if (checkIfCanReportEvents(true))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            analytics.reportCustomEvent(name, value);
        }
    }

    /**
     * Before an ObjectLoadEvent is reported, reflection calls its private setAccelerationEnabled
     * method with the internal accelerating flag. Reflection failures are rethrown as
     * EventException, and the method returns false when the gate refuses the event.
     */
    @Override
    public boolean reportEvent(Event event) throws EventException
    {
        boolean result = false;
        if (checkIfCanReportEvents(true))
        {
            IDataPlatformClient analytics = DataPlatformClient.getInstance(application);
            try
            {
                if (event instanceof ObjectLoadEvent)
                {
                    ObjectLoadEvent ole = (ObjectLoadEvent)event;
                    Method setDprMethod = ObjectLoadEvent.class.getDeclaredMethod("setAccelerationEnabled",boolean.class);
                    setDprMethod.setAccessible(true);
                    setDprMethod.invoke(ole, internalStatus.isAccelerating());
                }
                result = analytics.reportEvent(event.geEventType(), null, event.getMetricsList());
            }
            catch (EventException ex)
            {
                Log.error(TAG, "Exception while reporting event.", ex);
                throw ex;
            }catch (NoSuchMethodException ex2)
            {
                Log.error(TAG,"Can't set acceleration state for event.",ex2);
                throw new EventException("Can't set acceleration state for event.");
            }catch (IllegalAccessException ex3)
            {
                Log.error(TAG,"Can't set acceleration state for event.",ex3);
                throw new EventException("Can't set acceleration state for event.");
            }catch (InvocationTargetException ex4)
            {
                Log.error(TAG,"Can't set acceleration state for event.",ex4);
                throw new EventException("Can't set acceleration state for event.");
            }
        }
        return result;
    }

    /**
     * Checks, in this order: the engine has started, SIN auth succeeded, analytics is enabled,
     * and, for built-in events only, the monitoring level is above 0. For example, at level 0
     * reportCustomEvent passes while reportEvent is refused.
     */
    private boolean checkIfCanReportEvents(boolean forCustomEvents)
    {
        boolean result = false;
        if (application == null)
        {
            Log.warning(TAG, "Can't report events before startNanovisor is called");
        }
        else if (this.sinCommunictionError || this.sinAuthFailed)
        {
            Log.warning(TAG, "Can't report events: not authorized");
        }
        else if (!this.isAnalyticsEnabled())
        {
            Log.warning(TAG, "Can't report events: analytics disabled");
        }
        else if ((this.getMonitoringLevel() == 0) && !forCustomEvents)
        {
            Log.warning(TAG, "Can't report events: only Application analytics is allowed");
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Decides from the SIN network lists whether the current network may be accelerated and caches
     * the verdict in networkAccelerable, which is volatile so other threads can read it without a
     * lock.
     */
    @Override
    public boolean isCurrentNetworkAccelerable()
    {
        boolean accelerable;

        // getAndSet(false) reads and clears the flag in one step, so only the first caller after a
        // change recomputes; callers after that get the cached verdict.
        if (!networkChanged.getAndSet(false))
        {
            accelerable = networkAccelerable;
        }
        else{
            NetworkType currentNetwork = NetworkUtil.getNetworkType(getApplication());
            if (currentNetwork == NetworkType.WIFI) {
                Log.debug(TAG, "currentNetwork==wifi");
            } else if (currentNetwork == NetworkType.CELL) {
                Log.debug(TAG, "currentNetwork==Cell");
            }
            else
            {
                Log.debug(TAG, "currentNetwork==others");
            }

            // With no network, the cached verdict is returned without recomputing and without
            // updating the cache.
            if (currentNetwork == NetworkType.NONE)
            {
                accelerable = networkAccelerable;
                Log.debug(TAG, "currentNetwork[NetworkType.NONE] accelerable[%b]", networkAccelerable);
            }
            else {
                // 1. If the network types list is empty, then we assume that SIN implies all network types to be accelerated
                String[] networkTypes = (String[]) provider.getConfigurationValue(Parameter.KWICR_NETWORK_TYPES);
                if (networkTypes == null || networkTypes.length == 0) {
                    accelerable = true;
                    Log.debug(TAG, "1 accelerable == true");
                } else {
                    accelerable = false;
                    // The loop stops at the first entry that makes the network accelerable. For
                    // example, the list ["cell","wifi"] on Wi-Fi gives false after "cell" and true
                    // after "wifi". Unknown entries leave the verdict false.
                    for (int i = 0; !accelerable && i < networkTypes.length; i++) {
                        // 2. It is expected that the values may be any of cell/other/wifi/all
                        String networkType = Convert.toString(networkTypes[i]).trim().toLowerCase();
                        if ("all".equals(networkType)) {
                            accelerable = true;
                            Log.debug(TAG, "2 networkType == ACCELERATE_ALL accelerable[%b]", accelerable);
                        } else if ("wifi".equals(networkType)) {
                            if (currentNetwork == NetworkType.WIFI) {
                                accelerable = true;
                            } else {
                                accelerable = false;
                            }
                            Log.debug(TAG, "3 currentNetwork==WIFI? accelerable[%b]", accelerable);
                        } else if ("cell".equals(networkType)) {
                            if (currentNetwork == NetworkType.CELL) {
                                accelerable = true;
                            } else {
                                accelerable = false;
                            }
                            Log.debug(TAG, "4 In list: networkType[%s] currentNetwork == NetworkType.CELL?  accelerable[%b]",
                                    networkType, accelerable);
                        } else if ("other".equals(networkType)) {
                            if ((currentNetwork != NetworkType.WIFI) && !currentNetwork.isRadioNetwork()) {
                                accelerable = true;
                            } else {
                                accelerable = false;
                            }
                            Log.debug(TAG, "5 accelerable[%b]", accelerable);
                        }
                    }
                }
                // 3. If it is not WIFI, also check the radio type against the disabled list
                if (accelerable && (currentNetwork != NetworkType.WIFI)) {
                    NetworkType radioType = NetworkUtil.getRadioType(getApplication());
                    String[] disabledNetworks = (String[]) provider.getConfigurationValue(Parameter.KWICR_DISABLED_NETWORK_TYPES);
                    boolean isDisabledNetwork = false;
                    // On a non-Wi-Fi network, an UNKNOWN radio type counts as disabled; otherwise
                    // the radio type name is matched, ignoring case, against
                    // KWICR_DISABLED_NETWORK_TYPES. A disabled network also reports a DPR_OFF
                    // policy event with reason NETWORK_SUBTYPE.
                    if (radioType != NetworkType.UNKNOWN) {
                        for (String disabledNetwork : disabledNetworks) {
                            if (disabledNetwork.equalsIgnoreCase(radioType.name)) {
                                isDisabledNetwork = true;
                                break;
                            }
                        }
                    } else {
                        isDisabledNetwork = true;
                    }
                    if (isDisabledNetwork) {
                        Log.debug(TAG, "Current network radio type[" + radioType.name + "] is disabled by SIN or Unknown.");
                        Service serviceMetric = new Service();
                        serviceMetric.setPolicy("DPR_OFF");
                        serviceMetric.setDetail(radioType.name);
                        serviceMetric.setReason("NETWORK_SUBTYPE");
                        this.reportEvent(EventType.SERVICE_POLICY, null, new Metric[]{serviceMetric});

                        accelerable = false;
                    }
                }

                // cache the flag for using buy reader threads
                networkAccelerable = accelerable;

                Log.verbose(TAG, "isCurrentNetworkAccelerable returns " + accelerable);
            }
        }
        return accelerable;
    }

    /**
     * Reports NETWORK_CHANGE only once auth has finished, while a network is present and its
     * technology differs from the last one reported. A NONE reading leaves the baseline untouched,
     * so losing and regaining the same network reports nothing. When a system-wide proxy is in
     * use, the Wi-Fi proxy policy event is reported as well.
     */
    private void considerReportingNetworkChangeEvent()
    {
        NetworkType newNetTechnology = NetworkUtil.getNetworkTechnology(application);
        if(getStatus().getReasonCode() != LocalErrorCode.INITIALIZATION_IN_PROGRESS.getSdkStatusECode())
        {
            if (newNetTechnology != NetworkType.NONE
                    && lastReportedNetTechnology != newNetTechnology)
            {
                // update lastReportedNetTechnology
                lastReportedNetTechnology = newNetTechnology;

                Nanovisor.reportEvent(EventType.NETWORK_CHANGE, null, getNetworkMetrics());

                if(ProxyInterceptionUtil.isSystemWideProxyUsed()){
                    reportWifiProxySetEvent();
                }

                Log.debug(TAG, "Reported network change event. New network technology is " + newNetTechnology);
            }
        }
    }

    /**
     * Splits the enum into its numeric code and its name and delegates to the full overload.
     */
    public void updateStatus(final boolean sdkReady, final boolean isAccelerating, final LocalErrorCode reason, boolean notifyApp)
    {
        updateStatus(sdkReady, isAccelerating, reason.getSdkStatusECode(), reason.getSdkStatusECodeName(), notifyApp);
    }

    /**
     * Radio networks get their technology, carrier name and roaming state; Wi-Fi gets the network
     * name as its SSID; any other network gets only its type.
     */
    private Network getNetworkMetrics()
    {
        NetworkType networkType = NetworkUtil.getNetworkType(application);
        String networkType_value = networkType.name;
        String networkName = Convert.toString(NetworkUtil.getNetworkName(application));
        Network networkMetric = new Network();
        networkMetric.setType(networkType_value);
        if (networkType.isRadioNetwork()) {
            NetworkType newNetTechnology = NetworkUtil.getNetworkTechnology(application);
            networkMetric.setMode(newNetTechnology.name);
            networkMetric.setCarrierName(networkName);
            networkMetric.setCarrierRoam(NetworkUtil.isRoaming(application));
        } else if (NetworkUtil.isWifiNetwork(application)) {
            networkMetric.setWifiSsid(networkName);
        }
        return networkMetric;
    }

    public void updateStatus(final boolean sdkReady, final boolean isAccelerating, final int reasonCode, final String reasonMessage, boolean notifyApp)
    {
        lock.readLock().lock();
        try
        {
            localStatusLock.lock();
            // An unchanged triple of ready, accelerating and reason code skips the rewrite and the
            // notification, but still refreshes interceptors because the network or the check
            // state may have moved. The reason message is not compared.
            if (internalStatus.isReady() == sdkReady &&
                    internalStatus.isAccelerating() == isAccelerating &&
                    internalStatus.getReasonCode() == reasonCode)
            {
                Log.debug(TAG, "updateStatus called but there is no changes in status: sdkReady[%b] accelerating[%b] reasonCode[%d]",
                        sdkReady, isAccelerating, reasonCode);
                updateInterceptors();
                return;
            }
            Log.debug(TAG, "updateStatus called sdkReady[%b] accelerating[%b] reasonCode[%d] reasonMessage[%s] notifyApp[%b]",
                    sdkReady, isAccelerating, reasonCode, reasonMessage, notifyApp);

            NanovisorStatus newStatus = new NanovisorStatus(sdkReady, isAccelerating, reasonCode, reasonMessage);
            Log.debug(TAG, "updateStatus: internal status will change from " + internalStatus + " to " + newStatus);
            internalStatus = newStatus;

            NanovisorStatus previousExternalStatus = externalStatus;
            // getExternalReason reads the new internalStatus and the auth flags, so internalStatus
            // must be assigned before this call.
            ExternalReason reason = getExternalReason();
            externalStatus = new NanovisorStatus(sdkReady, isAccelerating, reason.code, reason.message);
            Log.debug(TAG, "updateStatus: external status changed from " + previousExternalStatus + " to " + externalStatus);


            // The provider can be null when this runs before doStartNanovisor creates it, as with
            // the CLOSED status for a missing Application.
            if (provider != null)
            {
                provider.setBooleanField(Parameter.SDK_READY, sdkReady);
                provider.setBooleanField(Parameter.ACCELERATED, isAccelerating);
                provider.setIntField(Parameter.REASON_CODE, reasonCode);
            }

            // Entering NEED_DPR_CHECK_TEST_RUN starts the synthetic check on the accelerated port.
            // Its result comes back through the checker callbacks, which call updateStatus again.
            if(reasonCode == LocalErrorCode.NEED_DPR_CHECK_TEST_RUN.getSdkStatusECode())
            {
                int acceleratedPort =
                        (Integer) provider.getConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT);
                dprConnectionChecker.startCheck(acceleratedPort);
            }
            updateInterceptors();
            if(sdkReady)
            {
                logIntegrationStatus();
            }
            // The app is told only when notifyApp is set and the external status actually differs,
            // so two internal codes that map to the same external reason produce one notification.
            if (notifyApp && !previousExternalStatus.equals(externalStatus))
            {
                Log.debug(TAG, "updateStatus: will notify app with external status " + externalStatus);
                android.util.Log.i(TAG, "Nanovisor status changed: ready[" + externalStatus.isReady() +
                              "] accelerating[" + externalStatus.isAccelerating() + "] reason_code[" + externalStatus.getReasonCode()
                                + "] " + externalStatus.getReasonMessage());

                // The task reads externalStatus when it runs, not the value computed here, so a
                // quick second update makes it report the newer status.
                appNotificationsExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lock.readLock().lock();
                        try
                        {
                            if(statusListener != null)
                            {
                                statusListener.onAccelerationStateChanged(externalStatus.isReady(), externalStatus.isAccelerating(),
                                        externalStatus.getReasonCode(), externalStatus.getReasonMessage());
                            }
                        }
                        finally
                        {
                            lock.readLock().unlock();
                        }
                    }
                });
            }
        }
        finally
        {
            localStatusLock.unlock();
            lock.readLock().unlock();
        }
    }

    /**
     * Sets or clears the proxy selector and the system proxy together. Setting them requires all
     * of: a ready status, connectivity, auth not failed, no disallowed system-wide Wi-Fi proxy, a
     * core that is CONNECTED with a passed DPR check or in ACCEPTING_NONDPR, active acceleration
     * or monitoring, and an accelerable current network.
     */
    private void updateInterceptors()
    {
        if (this.application == null)
        {
            // if application is not set yet we can't do anything
            return;
        }

        AccelerationState coreState = NanovisorProxy.getState();
        boolean coreConnected = (coreState == AccelerationState.CONNECTED);
        boolean connectedAndCheckedOK = coreConnected && dprConnectionChecker.isSuccessful();
        boolean needToNonDPR = (coreState == AccelerationState.ACCEPTING_NONDPR);
        boolean dprConnectable = connectedAndCheckedOK || needToNonDPR;

        boolean isMonitoringOrAccelerating = (isAccelerationServiceEnabled() && isAccelarationSwitchOn())
                || (isAnalyticsEnabled() && getMonitoringLevel() > 0);

        // Becomes true when no system-wide proxy is in use, or when QFProxy_Allow_wifi_proxy in
        // qfproxy_shared_pref is true. It is false only when a proxy is set and not allowed.
        boolean wifiSystemWideProxyIsNotSet = false;
        SharedPreferences prefs = this.application.getSharedPreferences("qfproxy_shared_pref", 0);
        if (!prefs.getBoolean("QFProxy_Allow_wifi_proxy", false) && ProxyInterceptionUtil.isSystemWideProxyUsed()){
            wifiSystemWideProxyIsNotSet = false;
        }else{
            wifiSystemWideProxyIsNotSet = true;
        }

        boolean sdkReady = internalStatus.isReady();
        boolean sdkNoNetwork = noConnectivity.get();
        boolean sinAuthSucceeded = !sinAuthFailed;
        boolean currentNetworkAccelerable = false;

        if (sdkReady && !sdkNoNetwork && sinAuthSucceeded && wifiSystemWideProxyIsNotSet && dprConnectable && isMonitoringOrAccelerating)
        {
            currentNetworkAccelerable = isCurrentNetworkAccelerable();
            if(currentNetworkAccelerable)
            {
                setProxyInterceptor();
                setAuxProxyInterceptor();
                Log.debug(TAG, "Nanovisor interceptors are set: sdkReady[%b] noNetwork[%b] sinAuthFailed[%b] isWorkableState[%b] coreState[%s] dprCheckSuccess[%b] state[%s] isCurrentNetworkAccelerable[%b] wifiSystemWideProxyIsNotSet[%b]",
                        sdkReady, sdkNoNetwork, sinAuthFailed, dprConnectable, coreState,
                        dprConnectionChecker.isSuccessful(), internalStatus.getReasonMessage(), currentNetworkAccelerable, wifiSystemWideProxyIsNotSet);
                return;
            }
        }

        unsetProxyInterceptor();
        unsetAuxProxyInterceptor();
        Log.debug(TAG, "Nanovisor interceptors are unset: sdkReady[%b] noNetwork[%b] sinAuthFailed[%b] isWorkableState[%b] coreState[%s] dprCheckSuccess[%b] state[%s] isCurrentNetworkAccelerable[%b] wifiSystemWideProxyIsNotSet[%b]",
                sdkReady, sdkNoNetwork, sinAuthFailed, dprConnectable, coreState,
                dprConnectionChecker.isSuccessful(), internalStatus.getReasonMessage(), currentNetworkAccelerable, wifiSystemWideProxyIsNotSet);
    }


    /**
     * Reports whether the proxy selector is installed; the system proxy is tracked separately
     * through auxInterceptorCurrentPort.
     */
    @Override
    public boolean interceptorsAreSet()
    {
        return systemProxySet;
    }

    /**
     * @return the DPR reason code reported by SIN or set after a failed SIN authentication
     */
    public int getSinDprReasonCode()
    {
        return dprReasonCode;
    }

    public void setSinDprReasonCode(int sinDprReasonCode)
    {
        this.dprReasonCode = sinDprReasonCode;
    }

    public void setSinDprReasonMessage(String sinDprReasonMessage)
    {
        this.sinDprReasonMessage = sinDprReasonMessage;
    }

    public String getSinDprReasonMessage()
    {
        return sinDprReasonMessage;
    }

    public int getMonitorReasonCode()
    {
        return monitorReasonCode;
    }

    public void setMonitorReasonCode(int analyticsReasonCode)
    {
        this.monitorReasonCode = analyticsReasonCode;
    }

    /**
     * Called at the start of each auth so that codes from an earlier response don't carry over;
     * the DPR reason message is kept.
     */
    public void resetReasonCode()
    {
        setMonitorReasonCode(0);
        setSinDprReasonCode(0);
    }

    /**
     * Installs the selector only when moving from unset to set, under interceptorsLock, so the
     * repeated calls from updateInterceptors change nothing once it is installed.
     */
    private void setProxyInterceptor()
    {
        interceptorsLock.writeLock().lock();
        try
        {
            if (!systemProxySet)
            {
                router.setAsDefaultSelector();
                systemProxySet = true;
            }
        }
        finally
        {
            interceptorsLock.writeLock().unlock();
        }
    }

    private void unsetProxyInterceptor()
    {
        interceptorsLock.writeLock().lock();
        try
        {
            if (systemProxySet)
            {
                router.unsetAsDefaultSelector();
                systemProxySet = false;
            }
        }
        finally
        {
            interceptorsLock.writeLock().unlock();
        }
    }

    /**
     * Recomputes the status after a connectivity change only when the native library is loaded,
     * auth succeeded, acceleration is enabled and the status is ready. An accelerable network with
     * the switch on reuses the core-state mapping; with the switch off the result is
     * ACCELERATION_NOT_SELECTED; a network that is not accelerable gives
     * ACCELERATION_NOT_AUTHORIZED_ON_NETWORK.
     */
    public void calculateNewStatusOnConnectivityChanged(boolean noConnection, boolean mobile, boolean wifi)
    {
        Log.verbose(TAG, "calculateNewStatusOnConnectivityChanged() starts");
        if (!NanovisorProxy.isNativeLibLoaded())
        {
            Log.debug(TAG, "calculateNewStatusOnConnectivityChanged: Native library is not loaded. Will not change status");
            return;
        }
        boolean sdkReady = this.internalStatus.isReady();
        if (sinCommunictionError || sinAuthFailed || !isAccelerationServiceEnabled() || !sdkReady)
        {
            Log.debug(TAG, "exits: sinCommunictionError[%b] sinAuthFailed[%b] !isAccelerationServiceEnabled[%b] sdkReady[%b]",
                    sinCommunictionError, sinAuthFailed, !isAccelerationServiceEnabled(), sdkReady);
            return;
        }

        boolean accelerable = isCurrentNetworkAccelerable();

        if (accelerable)
        {
            if (accelerationSwitch){
                Log.debug(TAG, "accelerable network && +flip");
                AccelerationState state = NanovisorProxy.getState();
                matchStateNanovisorStatus(state);
            }
            else
            {
                Log.debug(TAG, "acceleration not selected");
                this.updateStatus(true, false,  LocalErrorCode.ACCELERATION_NOT_SELECTED, true);
            }
        }
        else
        {
            Log.debug(TAG, "Nanovisor acceleration service is available but acceleration is not authorized on network.");
            this.updateStatus(true, false, LocalErrorCode.ACCELERATION_NOT_AUTHORIZED_ON_NETWORK, true);
        }
    }

    private void calculateNewNanovisorStatus(AccelerationState state)
    {
        Log.verbose(TAG, "calculateNewNanovisorStatus(%s) called", state.toString());
        matchStateNanovisorStatus(state);
    }


    /**
     * Chooses the status when the core accepts only non-DPR traffic, or when both acceleration and
     * analytics are off. A SIN reason code wins, named by LocalErrorCode when known and by the SIN
     * message otherwise. With no code, accelSwitch true gives REJECTED and false gives
     * ACCELERATION_NOT_SELECTED.
     */
    private void updateNanovisorStatusWithAccelerationFailReason()
    {
        int reasonCode = getSinDprReasonCode();
        if (reasonCode != 0)
        {
            String reasonMessage;
            LocalErrorCode errCode = LocalErrorCode.valueOf(reasonCode);
            if(errCode != null) {
                reasonMessage = errCode.getSdkStatusECodeName();
            }
            else {
                reasonMessage = getSinDprReasonMessage();
            }
            this.updateStatus(true, false, reasonCode, reasonMessage, true);
        }
        else
        {
            if(accelSwitch) {
                this.updateStatus(true, false, LocalErrorCode.REJECTED, true);

            }
            else
            {
                this.updateStatus(true, false, LocalErrorCode.ACCELERATION_NOT_SELECTED, true);
            }
        }
    }

    /**
     * Maps a core state to a status. The closing states keep the current ready flag and don't
     * notify the app; the error states mark ready, not accelerating, and notify.
     */
    private void matchStateNanovisorStatus(AccelerationState state)
    {
        boolean noNetwork;
        switch (state)
        {
            case CLOSED:
                this.updateStatus(this.internalStatus.isReady(), false, LocalErrorCode.CLOSED, false);
                break;

            case CLOSED_WITH_ERROR:
                this.updateStatus(this.internalStatus.isReady(), false, LocalErrorCode.CLOSED_WITH_ERROR, false);
                break;

            case CLOSING:
                this.updateStatus(this.internalStatus.isReady(), false, LocalErrorCode.CLOSED, false);
                break;

            case CONNECT_FAIL_CANT_SEND_REQUEST:
                this.updateStatus(true, false, LocalErrorCode.CONNECT_FAIL_CANT_SEND_REQUEST, true);
                break;

            case CONNECT_FAIL_NO_RESPONSE:
                this.updateStatus(true, false, LocalErrorCode.CONNECT_FAIL_NO_RESPONSE, true);
                break;

            // CONNECTED is the only path to an accelerating status. The network must be
            // accelerable or absent, the switch on, no system-wide proxy in use, and the synthetic
            // check passed. Until the check passes, the status becomes not ready with
            // NEED_DPR_CHECK_TEST_RUN, which starts the check inside updateStatus.
            case CONNECTED:
                noNetwork = NetworkUtil.getNetworkType(this.application) == NetworkType.NONE;
                if (!noNetwork  && !isCurrentNetworkAccelerable())
                {
                        updateStatus(true, false,  LocalErrorCode.ACCELERATION_NOT_AUTHORIZED_ON_NETWORK, true);
                }
                else{
                    if (accelerationSwitch)
                    {
                        if (ProxyInterceptionUtil.isSystemWideProxyUsed())
                        {
                            Log.error(TAG,"A proxy setting is detected for the current WiFi access point");
                            this.updateStatus(true, false,  LocalErrorCode.SYSTEM_PROXY_IN_USE, true);
                        }
                        // synthetic DPR traffic check must succeed before reporting acceleration
                        else if (dprConnectionChecker.isSuccessful())
                        {
                            this.updateStatus(true, true, LocalErrorCode.NO_ERROR, true);
                        }
                        else
                        {
                            this.updateStatus(false, false, LocalErrorCode.NEED_DPR_CHECK_TEST_RUN, false);
                        }
                    }
                    else
                    {
                        this.updateStatus( true, false,  LocalErrorCode.ACCELERATION_NOT_SELECTED, true);
                    }
                }
                break;

            case ACCEPTING_NONDPR:
                updateNanovisorStatusWithAccelerationFailReason();
                break;

            case DNS_ERROR:
                this.updateStatus(true, false, LocalErrorCode.DNS_ERROR, true);
                break;

            case DPR_PORT_BIND_FAILED:
            case NON_DPR_PORT_BIND_FAILED:
                this.updateStatus(true, false,  LocalErrorCode.PORT_BIND_FAILED, true);
                break;

            case PROXY_PORT_ACCEPT_EXITED:
                this.updateStatus(true, false,  LocalErrorCode.PROXY_PORT_ACCEPT_EXITED, true);
                break;

            case REJECTED:
                this.updateStatus(true, false,  LocalErrorCode.REJECTED, true);
                break;

            case REJECTED_NOT_ENOUGH_RESOURCE:
                this.updateStatus(true, false, LocalErrorCode.REJECTED_NOT_ENOUGH_RESOURCE, true);
                break;

            case REJECTED_WRONG_VERSION:
                this.updateStatus(true, false, LocalErrorCode.REJECTED_WRONG_VERSION, true);
                break;

            // States not listed leave the status unchanged.
            default:
                break;
        }
    }


    // Returns the port on which the Interceptor should forward requests
    @Override
    public int getClientProxyPort()
    {
        // The result stays 0 unless the status is ready and the service is bound; a
        // RemoteException also gives 0. setAuxProxyInterceptor reads 0 as "no port" and clears the
        // system proxy.
        int proxyPort = 0;
        lock.readLock().lock();
        try
        {
            boolean sdkReady = internalStatus.isReady();
            if (sdkReady && this.service != null)
            {
                proxyPort = this.service.getClientProxyPort();
            }
        }
        catch (RemoteException e)
        {
            Log.debug(TAG, "Can't get client proxy port", e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return proxyPort;
    }

    @Override
    public void logIntegrationStatus()
    {
        // The integration message is logged once per engine, on the first ready status.
        if(!integrationStatusLogged)
        {
            Log.info(TAG, "Nanovisor successfully integrated.");
            integrationStatusLogged = true;
        }
    }

    private void bindToDprService()
    {
        Log.debug(TAG, "Requesting binding to Acceleration Service");

        // BIND_AUTO_CREATE creates the service when needed. A refused bind throws here, and
        // startAccelerationService catches the exception.
        boolean bindResult = this.application.bindService(new Intent(this.application, AccelerationService.class), connection,
                Context.BIND_AUTO_CREATE);
        if (!bindResult)
        {
            Log.warning(TAG, "Failed to bind to Acceleration Service");
            throw new RuntimeException("Failed to bind to Acceleration Service.");
        }
    }

    private void unbindFromDprService()
    {
        Log.debug(TAG, "Will unbind from Acceleration Service");
        try
        {
            // Unbinding a connection that isn't bound throws IllegalArgumentException with a
            // message starting "Service not registered"; that case is not logged. The handle is
            // cleared afterwards either way.
            this.application.unbindService(connection);
        }
        catch(Throwable error)
        {
            //Logging exception only if this is a real exception.
            if(!error.getMessage().startsWith("Service not registered"))
            {
                Log.debug(TAG, "Failed to unbind from Nanovisor acceleration Service", error);
            }
        }
        lock.writeLock().lock();
        service = null;
        lock.writeLock().unlock();
    }

    /**
     * @return true if the acceleration service connection is available
     */
    public boolean isBoundToService(){
        boolean result = false;
        lock.readLock().lock();
        try
        {
            result = (service != null);
            Log.verbose(TAG, "Acceleration service[%s]", service);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return result;
    }

    private void bindToTxService()
    {
        Log.debug(TAG, "Requesting binding to Transmission Service");
        boolean bindResult = this.application.bindService(new Intent(this.application, TransmissionService.class),
                txServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindResult)
        {
            Log.warning(TAG, "Failed to bind to Transmission service");
            throw new RuntimeException("Failed to bind to Transmission service.");
        }
    }

    private void unbindFromTxService()
    {
        Log.debug(TAG, "Will unbind from Transmission Service");

        try
        {
            // Same pattern as the acceleration service, but only messages starting with the prefix
            // below are left unlogged.
            this.application.unbindService(txServiceConnection);
        }
        catch(Throwable error)
        {
            //Logging exception only if this is a real exception.
            if (!error.getMessage().startsWith("Transmission Service not registered"))
            {
                Log.debug(TAG, "Failed to unbind from Transmission Service", error);
            }
        }

        lock.writeLock().lock();
        txService = null;
        lock.writeLock().unlock();
    }

    public boolean isBoundToTxService()
    {
        boolean result = false;
        lock.readLock().lock();
        try
        {
            result = (txService != null);
            Log.verbose(TAG, "service[%s]", txService);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return result;
    }



    /**
     * Points the system proxy at the client proxy port, unless the auxiliary interceptor is disabled by SIN.
     */
    private void setAuxProxyInterceptor()
    {
        if(auxInterceptorDisabledBySin)
        {
            unsetAuxProxyInterceptor();
        }
        else
        {
            boolean auxInterceptorEnabled =
                    (Boolean) provider.getConfigurationValue(Parameter.AUXILIARY_INTERCEPTOR);
            if(auxInterceptorEnabled)
            {
                // Get proxy port before taking interceptorsLock
                int port = getClientProxyPort();

                interceptorsLock.writeLock().lock();
                try
                {
                    if (auxInterceptorCurrentPort != port) // current port != 0 means it is already set
                    {
                        if (port > 0)
                        {
                            // the collector and SIN hosts bypass the proxy
                            String dataplatformHost = DataPlatformRestClient.getInstance().getServiceHost();
                            String sinHost = SinServiceClient.getInstance().getServiceHost();
                            String[] exclusionList = {dataplatformHost, sinHost};
                            ProxyInterceptionUtil.setSystemProxy(this.application, "127.0.0.1", port, exclusionList);
                            Log.debug(TAG, "Auxiliary Interceptor set to port" + port);
                            auxInterceptorCurrentPort = port;
                        }
                        else
                        {
                            unsetAuxProxyInterceptor();
                        }
                    }
                }
                finally
                {
                   interceptorsLock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * Clears the system proxy only if this engine set one, then zeroes the tracked port.
     */
    private void unsetAuxProxyInterceptor()
    {
        interceptorsLock.writeLock().lock();
        try
        {
            if (auxInterceptorCurrentPort > 0)
            {
                ProxyInterceptionUtil.unsetSystemProxy(this.application);
                auxInterceptorCurrentPort = 0;
                Log.debug(TAG, "Auxiliary Interceptor turned off");
            }
        }
        finally
        {
            interceptorsLock.writeLock().unlock();
        }
    }

    /**
     * Authenticates the license with SIN off the main thread and stores the response's
     * configuration and policy. onPostExecute then starts the services or reports the auth
     * failure. Cancellation is checked between steps, so a superseded task stops before applying
     * further results.
     */
    private class SINAuthenticateTask extends AsyncTask<Void, Void, Void>
    {
        private String license;
        /**
         * Set only in the failure branch of onPostExecute, to the code that is reported.
         */
        LocalErrorCode errorCode;
        public SINAuthenticateTask(String license)
        {
            this.license = license;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.verbose(TAG, "Executing authenticate client application task ..");
            String packageName = NanovisorEngine.this.application.getPackageName();

            // Zeroing the reason codes first means the failure path later reads only codes set
            // during this attempt.
            NanovisorEngine.this.resetReasonCode();
            if (!isCancelled())
            {
                int proxyMajorVersion = 0;
                int proxyMinorVersion = 0;
                SinServiceException error = null;
                ISinServiceClient client = SinServiceClient.getInstance();
                if (NanovisorProxy.isNativeLibLoaded())
                {
                    proxyMajorVersion = NanovisorProxy.getProxyMajorVersion();
                    proxyMinorVersion = NanovisorProxy.getProxyMinorVersion();
                }
                try
                {
                    // Retry count and interval come from the shared ConfigurationProvider and are
                    // passed along with the license, package name, native proxy versions, SDK
                    // version and user agent.
                    int sinAuthMaxRetries = ((Integer) ConfigurationProvider.getInstance(NanovisorEngine.this.application).getConfigurationValue(
                            Parameter.SIN_AUTH_MAX_TIME_SECONDS)).intValue();
                    int sinAuthRetryInterval = ((Integer) ConfigurationProvider.getInstance(NanovisorEngine.this.application).getConfigurationValue(
                            Parameter.SIN_AUTH_DELAY_BETWEEN_RETRIES_SECONDS)).intValue();
                    String userAgentReqHeader = AndroidUtil.getUserAgentString(NanovisorEngine.this.application);
                    ISinAuthResponse response = client.authenticate(this.license, packageName, proxyMajorVersion, proxyMinorVersion,sinAuthMaxRetries, sinAuthRetryInterval, getVersion(), userAgentReqHeader);

                    // Only HTTP 200 counts as success. An error code inside the body is logged,
                    // but the response is still applied.
                    if ((response != null) && (response.getStatus() == 200))
                    {
                        NanovisorEngine.this.sinCommunictionError = false;
                        NanovisorEngine.this.sinAuthFailed = false;

                        // pass SIN response to native library
                        String sinResponse = response.toString();
                        // The raw response goes to the native library before any parsing on the
                        // Java side.
                        if (NanovisorProxy.isNativeLibLoaded())
                        {
                            NanovisorProxy.setSinResponseData(sinResponse);
                        }
                        Log.verbose(TAG, "SIN response received, status[%d]", response.getStatus());
                        if (isCancelled()) {
                            return null;
                        }
                        if (response.getErrorCode() != 0)
                        {
                            Log.error(TAG, "SIN error %d: %s", response.getErrorCode(), response.getErrorDescription());
                        }
                        // updateConfiguration returns false when SIN reported a DPR or monitor
                        // reason code, but the configuration is stored in both cases.
                        if (NanovisorEngine.this.provider.updateConfiguration(response)) {
                            Log.info(TAG, "SIN authentication succeeded.");
                        }
                        NanovisorEngine.this.provider.setConfigurationValue(Parameter.AUTHENTICATION_TOKEN, response.getToken());



                        JsonElement profileElement = null;
                        JsonObject configObj = null;
                        // Extracts config.profile for the exclusion and policy parsers. When any
                        // level is missing, profileElement stays null and both parsers stop early.
                        try
                        {
                            JsonParser parser = new JsonParser();
                            JsonElement root = parser.parse(sinResponse);
                            JsonObject rootObj = (root != null) ? root.getAsJsonObject() : null;
                            JsonElement configElement = (rootObj != null) ? rootObj.get("config") : null;
                            configObj = (configElement != null) ? configElement.getAsJsonObject() : null;
                            profileElement = (configObj != null) ? configObj.get("profile") : null;
                        }
                        catch (NullPointerException e)
                        {
                            Log.debug(TAG, "Could not parse config.profile in SIN response", e);
                        }


                        // Parse SIN response to get config.dpr.sdk_http_monitoring
                        try
                        {
                            // Any failure while reading config.dpr, including a null configObj, is
                            // caught, and sdk_http_monitoring keeps its current value.
                            JsonElement dprElement = configObj.get("dpr");
                            JsonElement urlElement =
                                    dprElement.getAsJsonObject().get("sdk_http_monitoring");
                            if (urlElement != null)
                            {
                                try
                                {
                                    int iSdk_http_monitoring = urlElement.getAsInt();
                                    NanovisorEngine.this.sdk_http_monitoring = (iSdk_http_monitoring != 0);
                                    Log.info(TAG, "sdk_http_monitoring = %d", iSdk_http_monitoring);
                                }
                                catch (Exception e)
                                {
                                    Log.error(TAG, "Failed to convert sdk_http_monitoring value to integer", e);
                                }
                            }
                            else
                            {
                                Log.debug(TAG, "sdk_http_monitoring not found under config.dpr element");
                            }
                        }
                        catch (Exception e)
                        {
                            Log.debug(TAG, "sdk_http_monitoring not found under config.dpr element");
                        }

                        parseExclusionLists(profileElement);
                        parsePolicy(profileElement);
                        return null;
                    }
                    // A null or non-200 response counts as an auth failure without a communication
                    // error, which onPostExecute reports as AUTH_FAILED.
                    NanovisorEngine.this.sinCommunictionError = false; // SIN responded, so no communication error
                    NanovisorEngine.this.sinAuthFailed = true;

                    if (isCancelled())
                    {
                        return null;
                    }
                    if (response == null)
                    {
                        Log.warning(TAG, "SIN authentication failed: response is null");
                    }
                    else
                    {
                        Log.error(TAG, "SDK authentication error, HTTP response code %d", response.getStatus());
                    }
                    return null;
                }
                catch (SinServiceException e)
                {
                    error = e;
                }

                if (isCancelled())
                {
                    return null;
                }
                // A SinServiceException sets both flags, which onPostExecute maps to
                // AUTH_SERVER_NOT_REACHABLE.
                NanovisorEngine.this.sinCommunictionError = true;
                NanovisorEngine.this.sinAuthFailed = true;

                if (!isCancelled())
                {
                    String errMessage = "";
                    // Joins the message of each cause in the chain, each followed by three spaces.
                    for (Throwable cause = error; cause != null; cause = cause.getCause())
                    {
                        errMessage = errMessage + cause.getLocalizedMessage() + "   ";
                    }
                    Log.error(TAG, "SIN authentication failed: " + errMessage);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The follow-up work runs on a new thread because it takes the write lock and binds
            // services; location tracking is added on the main thread straight away.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.verbose(TAG, "SINAuthenticateTask onPostExecute ..");

                    lock.writeLock().lock();
                    try
                    {
                        // A stop during auth has cleared startCalled, so the results are discarded
                        // here.
                        if(!startCalled.get())
                        {
                            Log.warning(TAG, "Nanovisor was stopped before SIN auth succeeded.");
                            return;
                        }

                        boolean dprEnabled = isAccelerationServiceEnabled();
                        if(!dprEnabled){
                            Log.info(TAG, "Nanovisor acceleration service is not available.");
                            int reasonCode =
                                    ((Integer) provider.getConfigurationValue(Parameter.KWICR_ENABLED_REASON_CODE)).intValue();
                            if (reasonCode > 0)
                            {
                                String message = (String) provider.getConfigurationValue(Parameter.KWICR_ENABLED_REASON);
                                Log.info(TAG, "Failed to get DPR configuration from SIN. Code "+reasonCode+": " + message);
                            }
                        }

                        boolean analyticsEnabled = isAnalyticsEnabled();
                        if(analyticsEnabled){
                            Log.info(TAG, "Nanovisor analytics service is available.");
                        }
                        else{
                            Log.info(TAG, "Nanovisor analytics service is not available.");
                        }

                        // The session-start event is sent even when auth failed, before the
                        // failure status is set.
                        onSessionStarted();
                        if(NanovisorEngine.this.sinAuthFailed){
                            if(NanovisorEngine.this.sinCommunictionError) {
                                NanovisorEngine.this.setSinDprReasonCode(LocalErrorCode.AUTH_SERVER_NOT_REACHABLE.getSdkStatusECode());
                                errorCode = LocalErrorCode.AUTH_SERVER_NOT_REACHABLE;
                            }
                            else{
                                NanovisorEngine.this.setSinDprReasonCode(LocalErrorCode.AUTH_FAILED.getSdkStatusECode());
                                errorCode = LocalErrorCode.AUTH_FAILED;
                            }

                            Log.debug(TAG, "SIN response error, reasonCode[%s]", errorCode.getSdkStatusECodeName());
                            updateStatus(true, false, errorCode, true);
                        }
                        else {
                            startServicesForNewConfig();
                        }
                    }
                    finally
                    {
                        lock.writeLock().unlock();
                    }
                }

                // Starts the transmission service when analytics is enabled. Without the native
                // library it reports FAILED_TO_LOAD_NATIVE_LIBRARY. Otherwise it applies the URL
                // filters and, with acceleration enabled, flips the switch, sets the status and
                // binds the acceleration service when the flip is on or analytics needs it. In
                // monitor-only mode the service is bound only when the reporting level is above 0.
                private void startServicesForNewConfig() {
                    Log.verbose(TAG, "startServicesForNewConfig invoked.");
                    boolean accelerationEnabled = isAccelerationServiceEnabled();
                    boolean analyticsEnabled = isAnalyticsEnabled();

                    if(analyticsEnabled) {
                        startTransmissionService();
                    }

                    accelerationSwitch = false;

                    if (!NanovisorProxy.isNativeLibLoaded())
                    {
                        Log.error(TAG, "Native library was not loaded", NanovisorProxy.getLibLoadException());
                        updateStatus(true, false, LocalErrorCode.FAILED_TO_LOAD_NATIVE_LIBRARY, true);
                    }
                    else {
                        // Updates the url filter with information from SIN
                        updateUrlFilters();

                        if (accelerationEnabled) {
                            boolean flipResult = flipAccelerationSwitch();  //accelerationSwitch

                            // A present but non-accelerable network decides the status over the
                            // flip result; the service may still be bound for analytics.
                            if ((NetworkUtil.getNetworkType(application) != NetworkType.NONE)
                                    && !isCurrentNetworkAccelerable()) {
                                Log.info(TAG, "Nanovisor acceleration service is available but acceleration is not authorized on network.");
                                updateStatus(true, false, LocalErrorCode.ACCELERATION_NOT_AUTHORIZED_ON_NETWORK, true);
                                Log.debug(TAG, "get dprReasonCode[%d]", getSinDprReasonCode());
                            } else if (flipResult) {
                                Log.debug(TAG, "Nanovisor acceleration service is available and will accelerate.");
                            } else {
                                Log.debug(TAG, "Nanovisor acceleration service is available but coin flip result is negative.");
                                updateStatus(true, false, LocalErrorCode.ACCELERATION_NOT_SELECTED, true);
                            }

                            if (flipResult || analyticsEnabled) {
                                startAccelerationService();
                            }
                        } else //Monitor only mode
                        {
                            if (analyticsEnabled) {
                                if (getMonitoringLevel() == 0) {
                                    Log.verbose(TAG, "Analytics only mode. monitor.level==0 in SIN response");
                                    updateStatus(true, false, LocalErrorCode.ANALYTICS_ONLY, true);
                                } else {
                                    Log.verbose(TAG, "Monitor only mode. Acceleration disabled, analytics enabled, monitor.level > 0");
                                    startAccelerationService();
                                }
                            } else {
                                updateNanovisorStatusWithAccelerationFailReason();
                            }
                        }
                    }
                }
            }).start();
            // start location tracking
            LocationMonitor.getInstance(application).addListener(locationListener);
        }

        @Override
        protected void onCancelled(Void result)
        {
            Log.info(TAG, "SIN Auth task was cancelled.");
        }
    }

    /**
     * Wraps the shared ConfigurationProvider for this context; the setter overrides only forward
     * to the superclass.
     */
    private class NanovisorConfigurationProvider extends ConfigurationProvider
    {
        protected NanovisorConfigurationProvider(Context context) {
            super(ConfigurationProvider.getInstance(context));
        }
        @Override
        public void setConfigurationValue(Parameter parameter, Serializable value)
        {
            super.setConfigurationValue(parameter, value);
        }
        @Override
        public void setBooleanField(Parameter parameter, boolean booleanValue)
        {
            super.setBooleanField(parameter, booleanValue);
        }
        @Override
        public void setIntField(Parameter parameter, int value)
        {
            super.setIntField(parameter, value);
        }

        /**
         * Copies the configuration values from an IConfigurationProvider
         * into the local configuration store.
         *
         * @param provider A provider that adhere to the IConfigurationProvider
         *                 interface.
         * @return false if SIN reported a DPR or monitor reason code
         */
        public boolean updateConfiguration(IConfigurationProvider provider) {

            boolean result = true;
            Parameter[] parameterList = Parameter.values();
            Log.debug(TAG, "updateConfiguration() starts");

            Log.verbose(TAG, "go through the parameterList");
            // Every Parameter is read from the response. Non-null values overwrite the stored
            // ones, while null values keep them. The DPR and monitor reason parameters are also
            // copied into the engine's reason fields.
            for (Parameter parameter : parameterList) {
                Log.debug(TAG, "updateConfiguration() call SinAuthResponse getConfigurationValue()");
                Serializable value = (Serializable) provider.getConfigurationValue(parameter);
                Log.debug(TAG, "updateConfiguration(): " + parameter + " == " + value);
                if(parameter == Parameter.KWICR_ENABLED) {
                    boolean acceleration_enabled = Convert.toBoolean(value);
                    Log.debug(TAG, "will update Parameter[%s] --> [%b]", parameter.toString(), acceleration_enabled);
                }else if(parameter == Parameter.KWICR_ENABLED_REASON_CODE){
                    int reasonCode = Convert.toInt(value);
                    // For example, a KWICR_ENABLED_REASON_CODE of 3 sets result to false and
                    // stores 3 as the DPR reason code, while 0 stores 0 and leaves result
                    // unchanged.
                    if(reasonCode > 0){
                        Log.verbose(TAG, "SIN respond with DPR reason code %d", reasonCode);
                        result = false;
                    }
                    NanovisorEngine.this.setSinDprReasonCode(reasonCode);
                }
                else if(parameter == Parameter.KWICR_ENABLED_REASON){
                    String reason = "";
                    if(value != null)
                    {
                        reason += value;
                        Log.verbose(TAG, "SIN respond with DPR reason message: %s", reason);
                    }
                    NanovisorEngine.this.setSinDprReasonMessage(reason);
                }
                else if(parameter == Parameter.ANALYTICS_ENABLED_REASON_CODE){
                    int analyticReasonCode = Convert.toInt(value);
                    if(analyticReasonCode > 0){
                        Log.verbose(TAG, "SIN respond with Monitor reason code %d", analyticReasonCode);
                        result = false;
                    }
                    NanovisorEngine.this.setMonitorReasonCode(analyticReasonCode);
                }
                else if(parameter == Parameter.CLIENT_IP_ADDRESS){
                    String deviceIpAddr = "";
                    if(value != null)
                    {
                        deviceIpAddr += value;
                    }
                    Log.verbose(TAG, "deviceIpAddr[%s]", deviceIpAddr);
                }
                if (value != null) {
                    setConfigurationValue(parameter, value);
                }
            }
            return result;
        }
    }

    /**
     * Tracks whether any activity has appeared and when the app last left the foreground. It uses
     * this to trigger a deferred auth and session restarts.
     */
    class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Time in milliseconds of the last pause or stop, or 0 until the first one; read by
         * lastBackgroundingTime and the resume check.
         */
        private long timeWentToBackground = 0;
        private boolean appHasActivities = false;
        private boolean isInForeground = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            Log.verbose(TAG, "Activity[%s] created, isRoot[%b]", activity, activity.isTaskRoot());
            appHasActivities = true;
            // Creating the first activity starts an auth that was deferred at startup.
            startSINAuthIfRequested();
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            Log.verbose(TAG, "Activity[%s] started", activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            Log.verbose(TAG, "Activity[%s] resumed", activity);

            appHasActivities = true;
            startSINAuthIfRequested();

            // A restart is considered only when returning from background, not on the first
            // resume. For example, with SESSION_TIMEOUT 30, 45000 ms in background calls
            // onAppMovedToForeground, while 20000 ms does not.
            if(!isInForeground && timeWentToBackground > 0)
            {
                long timeSpentInBackground = System.currentTimeMillis() - timeWentToBackground;
                int sessionTimeout = (Integer)provider.getConfigurationValue(Parameter.SESSION_TIMEOUT);
                if(timeSpentInBackground >= sessionTimeout * 1000)
                {
                    Log.verbose(TAG, "App was in background for %d ms. sessionTimeout[%d]", timeSpentInBackground, sessionTimeout);
                    onAppMovedToForeground();
                }
                else
                {
                    Log.verbose(TAG, "Activity moved to foreground. timeSpentInBackground[%dms] < sessionTimeout[%dms]",
                            timeSpentInBackground, sessionTimeout * 1000);
                }
            }
            isInForeground = true;

            // Interceptors are refreshed on every resume, so the proxy state matches the current
            // network when the app becomes visible.
            updateInterceptors();

            // Asynchronously send a proxy change broadcast so that WebView picks up the current proxy
            if (auxInterceptorCurrentPort > 0)
            {
                Log.verbose(TAG, "Will notify WebView about proxy presence");
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The broadcast is sent after 800 ms, and the port is checked again
                            // first, so nothing is sent if the proxy was cleared in the meantime.
                            Thread.sleep(800);
                        }
                        catch (InterruptedException e)
                        {
                            // ignore
                        }
                        if(auxInterceptorCurrentPort > 0)
                        {
                            ProxyInterceptionUtil.sendProxyChangeBroadcast(application,
                                    "127.0.0.1", auxInterceptorCurrentPort, directProxyExclusions);
                        }
                    }
                }).start();
            }
            else
            {
                Log.verbose(TAG, "Will NOT notify WebVew about proxy presence");
            }
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            Log.verbose(TAG, "Activity[%s] paused. isFinishing[%b], isRoot[%b]", activity, activity.isFinishing(), activity.isTaskRoot());
            timeWentToBackground = System.currentTimeMillis(); // every time an activity pauses, reset the timer

            isInForeground = false;
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            Log.verbose(TAG, "Activity[%s] stopped", activity);
            timeWentToBackground = System.currentTimeMillis(); // every time an activity stops, reset the timer

            isInForeground = false;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            Log.verbose(TAG, "Activity[%s] save instace state. bundle[%s]", activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            Log.verbose(TAG, "Activity[%s] destroyed", activity);
        }

        /**
         * Returns null when the app has never paused or stopped; onSessionEnded then uses the
         * current time.
         */
        public Date lastBackgroundingTime()
        {
            Date result = null;
            if (timeWentToBackground != 0)
            {
                result = new Date(timeWentToBackground);
                Log.debug(TAG, "lastBackgroundingTime returns " + result);
            }
            return result;
        }

        public boolean appHasGUI()
        {
            return appHasActivities;
        }
    }
}
