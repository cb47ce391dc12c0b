/*
 * Connects Java code to a native library that runs a local HTTP proxy service. The static
 * initializer tries to load the library and records whether it loaded. startNanovisorProxy gathers
 * tuning values from the configuration provider, pushes them into native settings and starts the
 * native service; native code then calls back on state changes and on each HTTP transaction
 * record. One read-write lock guards the shared static state: the acceleration state, the observer
 * reference, and the two local proxy ports with the Proxy lists built from them. Transaction
 * records become Http metrics on a new thread and are reported through Nanovisor.reportEvent.
 */
package com.weldedor.nanovisor.acceleration;

import android.content.SharedPreferences;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.nanovisor.Nanovisor;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.metrics.Configuration;
import com.weldedor.nanovisor.analytics.metrics.Http;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.IConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;
import com.weldedor.nanovisor.sin.SinServiceClient;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All members are static, so every caller in the process shares one acceleration state, one pair
 * of local proxy ports and one observer slot.
 */
public class NanovisorProxy {
    private static final String TAG = NanovisorProxy.class.getSimpleName();

    /**
     * Set once by the static initializer, true only when System.loadLibrary returned normally;
     * calling any native method below while it is false throws UnsatisfiedLinkError.
     */
    static final boolean READY;
    /**
     * Status codes compared against native results. SUCCESS (0) also marks a proxy port as not
     * chosen yet, and is the idle result that isCoreIdle checks for.
     */
    static final int SUCCESS = 0;
    static final int BAD_STATE = -1;
    /**
     * dprStatus() must return exactly this value before getMonitorProxyConfiguration hands out the
     * monitor proxy list.
     */
    static final int RUNNING = 1;

    /**
     * Keeps the Throwable caught while loading the library, so callers can inspect the cause after
     * isNativeLibLoaded returns false; stays null after a successful load.
     */
    static Throwable libLoadException = null;
    /**
     * Guards currentState, proxyStateObserver, both proxy ports and both proxy lists. Readers take
     * the read lock, and every write after class initialization takes the write lock.
     * sinResponseData is not covered by it.
     */
    final static ReadWriteLock LOCK = new ReentrantReadWriteLock();
    /**
     * Native timestamps arrive in microseconds, and dividing by this gives the milliseconds
     * java.util.Date expects. Integer division truncates, so 2,500,999 µs becomes 2,500 ms after
     * the epoch.
     */
    static final int MICROSECONDS_IN_MILLISECONDS = 1000;
    /**
     * Both local proxies sit on the loopback host and are built with unresolved socket addresses,
     * so creating a Proxy triggers no name lookup.
     */
    static final String DEFAULT_PROXY_HOST = "127.0.0.1";
    /**
     * Last value passed to setSinResponseData. startNanovisorProxy reads it and forwards it to
     * native code through setClientSinProfile only when it is non-null; it is read and written
     * without the lock.
     */
    private static String sinResponseData = null;

    /** native log level 'Normal' */
    static final int NORMAL_LOG_LEVEL = 1;
    /** native log level 'Verbose' */
    static final int VERBOSE_LOG_LEVEL = 5;

    /** Minimum reporting level for enabling monitored HTTP transactions  */
    private static final int MIN_REPORTING_LEVEL_FOR_MONITORING = 3;

    /** Holds a weak reference to the IProxyStateObserver listener */
    private static WeakReference<IProxyStateObserver> proxyStateObserver = null;

    /**
     * Represents DPR[Dynamic Protocol Re-optimization] acceleration state.
     */
    private static AccelerationState currentState = AccelerationState.STOPPED;

    /**
     * Proxy configuration containing only {@link Proxy#NO_PROXY}, returned when
     * no local proxy should be used.
     */
    public static final List<Proxy> NO_PROXY_LIST;
    /**
     * Name passed to System.loadLibrary, which maps it to the platform's library file name.
     */
    private static final String DPR_NATIVE_LIBRARY = "nanovisor";
    static {
        // A local is needed because READY is static final and must be definitely assigned exactly
        // once; assigning it directly in both the try and the catch would not compile.
        boolean ready;
        try {
            System.loadLibrary(DPR_NATIVE_LIBRARY);
            ready = true;
        } catch(Throwable t) {
            Log.warning(TAG, "Unable to load the native library: %s", t.getMessage());
            Log.error(TAG, "Failed to load library[%s]", t, DPR_NATIVE_LIBRARY);
            ready = false;
            libLoadException = t;
        }
        READY = ready;

        // Hard-coded "Not provided/refreshed" value
        NO_PROXY_LIST = new ArrayList<Proxy>();
        // NO_PROXY_LIST is filled here because it seeds both working lists below. Those lists are
        // declared further down without initializers, so these assignments stand. Each starts as a
        // copy holding only NO_PROXY until a port setter rebuilds it.
        NO_PROXY_LIST.add(Proxy.NO_PROXY);
        acceleratedProxyList = new ArrayList<Proxy>(NO_PROXY_LIST);
        monitorProxyList = new ArrayList<Proxy>(NO_PROXY_LIST);
    }

    /**
     * Protected and empty: the class works only through static members and keeps no instance
     * state.
     */
    protected NanovisorProxy() {
    }

    /**
     * Reports the result of the single load attempt made during class initialization; the answer
     * never changes afterwards.
     */
    public static boolean isNativeLibLoaded() {
        return READY;
    }

    /**
     * Non-null only when loading failed; pair it with isNativeLibLoaded to explain why native
     * features are unavailable.
     */
    public static Throwable getLibLoadException() {
        return libLoadException;
    }

    /**
     * Switches the native log level between verbose and normal.
     * @param enabled if true selects the verbose log level, otherwise the normal one
     */
    static void enableVerboseLog(boolean enabled) {
        // Only the levels 5 and 1 can be reached from here. The int returned by the native
        // setLogLevel is discarded.
        setLogLevel(enabled ? VERBOSE_LOG_LEVEL : NORMAL_LOG_LEVEL);
    }

    /**
     * Returns the observer registered by setProxyStateObserver. Only a weak reference is held, so
     * this returns null when none was set or when the registered object has been
     * garbage-collected.
     */
    static IProxyStateObserver getProxyStateObserver() {
        LOCK.readLock().lock();
        try {
            return proxyStateObserver == null ? null : proxyStateObserver.get();
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * Because the observer is held weakly, the caller must keep its own strong reference, or
     * notifications stop once the object is collected. Passing null clears the slot.
     */
    static void setProxyStateObserver(IProxyStateObserver observer) {
        LOCK.writeLock().lock();
        try {
            if (observer == null) {
                proxyStateObserver = null;
            } else {
                proxyStateObserver = new WeakReference<IProxyStateObserver>(observer);
            }
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Obtains current state of Dynamic Protocol Re-optimization (DPR) acceleration technology.
     * @return one of {@link AccelerationState} enumeration values.
     */
    public static AccelerationState getState() {
        // Reads the state last stored by onNanovisorProxyStateChanged; it stays STOPPED until the
        // first native callback arrives.
        LOCK.readLock().lock();
        try {
            return currentState;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    //*-----------------------------------------------------------------------------------
    //                     Accelerated proxy configuration section
    private static int acceleratedProxyPort;
    /**
     * The same list object lives for the whole process. getAcceleratedProxyConfiguration returns
     * it as-is while connected, and setAcceleratedProxyPort clears and refills it in place.
     */
    private static List<Proxy> acceleratedProxyList;

    /**
     * Stores the local port for the accelerated proxy and rebuilds acceleratedProxyList. A port of
     * 0 or one equal to the monitor port is replaced by a random one, and the port actually stored
     * is returned to the caller.
     */
    protected static int setAcceleratedProxyPort(int port) {
        LOCK.readLock().lock();
        try {
            // Example: with monitorProxyPort at 20000, a request for 20000 triggers a draw;
            // nextInt(20000) returning 4321 gives 14321, so drawn ports lie in 10000..29999. The
            // loop draws again only while the result equals the monitor port.
            if (port == SUCCESS || port == monitorProxyPort) {
                do {
                    port =  10000 + new Random().nextInt(20000);
                } while(port == monitorProxyPort);
            }
        } finally {
            LOCK.readLock().unlock();
        }

        // The write lock is taken only after the read lock has been released, because a
        // ReentrantReadWriteLock cannot upgrade a held read lock; asking for the write lock while
        // still reading would block forever.
        LOCK.writeLock().lock();
        try {
            Log.debug(TAG, "Nanovisor acceleration service will be (re)started at port[%d]", port);
            acceleratedProxyPort = port;
            // The list order is the loopback HTTP proxy first and NO_PROXY second, so a caller
            // that walks the list in order has a direct connection as its last choice.
            acceleratedProxyList.clear();
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(DEFAULT_PROXY_HOST, port));
            acceleratedProxyList.add(proxy);
            acceleratedProxyList.add(Proxy.NO_PROXY);
        } finally {
            LOCK.writeLock().unlock();
        }
        return port;
    }

    /**
     * @return Current local HTTP proxy for accelerated traffic
     */
    public static int getAcceleratedProxyPort(){
        // Returns 0 before any setter has run and again after stopNanovisorProxy has cleared the
        // ports.
        LOCK.readLock().lock();
        try {
            return acceleratedProxyPort;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    //*-----------------------------------------------------------------------------------
    //                     Monitored proxy configuration section
    private static int monitorProxyPort;
    private static List<Proxy> monitorProxyList;

    /**
     * Mirror of setAcceleratedProxyPort for the monitor proxy. It uses the same 10000..29999 draw
     * when the port is 0 or clashes with the accelerated port, rebuilds the list the same way, and
     * returns the port finally stored.
     */
    protected static int setMonitorProxyPort(int port) {
        LOCK.readLock().lock();
        try {
            if (port == SUCCESS || port == acceleratedProxyPort) {
                do {
                    port =  10000 + new Random().nextInt(20000);
                } while(port == acceleratedProxyPort);
            }
        } finally {
            LOCK.readLock().unlock();
        }

        // Same lock order as the accelerated setter: the read lock is released before the write
        // lock is requested, since an upgrade would deadlock.
        LOCK.writeLock().lock();
        try {
            Log.debug(TAG, "Nanovisor monitor service will be (re)started at port[%d]", port);
            monitorProxyPort = port;
            // Cleared and refilled in place under the write lock, so anyone holding the list
            // returned by getMonitorProxyConfiguration sees the new entries.
            monitorProxyList.clear();
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(DEFAULT_PROXY_HOST, port));
            monitorProxyList.add(proxy);
            monitorProxyList.add(Proxy.NO_PROXY);
        } finally {
            LOCK.writeLock().unlock();
        }
        return port;
    }

    /**
     * @return Current local HTTP proxy for monitored traffic
     */
    public static int getMonitorProxyPort(){
        // Returns 0 until setMonitorProxyPort runs, and again after stopNanovisorProxy.
        LOCK.readLock().lock();
        try {
            return monitorProxyPort;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    //*-----------------------------------------------------------------------------------
    //                       Nanovisor Core Service configuration section
    /**
     * Obtains actual proxy configuration for {@link Proxy.Type#HTTP}. If DPR acceleration
     * technology is not {@link AccelerationState#CONNECTED connected} returns
     * value of: <code>{@link #NO_PROXY_LIST}</code>.
     * @return Accelerated proxy configuration
     */
    public static List<Proxy> getAcceleratedProxyConfiguration(){
        LOCK.readLock().lock();
        try {
            // The accelerated list is handed out only while the last state from the native
            // callback is CONNECTED. Every other state, including the initial STOPPED, yields the
            // shared NO_PROXY_LIST, so traffic goes direct.
            return currentState == AccelerationState.CONNECTED ? acceleratedProxyList : NO_PROXY_LIST;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * Obtains proxy configuration for monitored traffic.
     * Returns <code>{@link #NO_PROXY_LIST}</code> if the native DPR client is not running.
     * @return Monitored proxy configuration
     */
    public static List<Proxy> getMonitorProxyConfiguration(){
        // Unlike the accelerated case, this asks native code through dprStatus on every call,
        // outside the lock, rather than using the cached state. Any status other than RUNNING (1)
        // yields NO_PROXY_LIST.
        if (dprStatus() == RUNNING) {
            LOCK.readLock().lock();
            try {
                return monitorProxyList;
            } finally {
                LOCK.readLock().unlock();
            }
        }
        return NO_PROXY_LIST;
    }

    /**
     * Starts native DPR service using provided connection parameters.
     *
     * @param deviceInfo   device information passed to the native DPR service
     *
     * @return DPR Remote Monitor configuration extracted from connection settings when DPR service started.
     * Values extracted from DPR service and represent DPR service configuration.
     */
    static Configuration startNanovisorProxy(DeviceInfo deviceInfo) {
        Log.debug(TAG, "starts");
        // Each tuning parameter below follows one rule. When the provider has a value, it is
        // converted, written into this Configuration and pushed to native code through the
        // matching setter. When the provider has none, the native current value is read back
        // instead. Either way, the returned Configuration reflects what native code will run with.
        Configuration configurationToSend = new Configuration();

        // Every value this method needs, tuning and connection alike, comes from this one provider
        // instance.
        IConfigurationProvider provider = ConfigurationProvider.getInstance();


        // logging and stats related config parameters
        Object objValue =  provider.getConfigurationValue(Parameter.KWICR_LOGGING_ENABLED);
        // The verbose flag is applied before getLogLevel is read below, so the reported level is
        // the one just set: true gives 5 and false gives 1. A missing value leaves the native
        // level untouched.
        if (objValue != null){
            boolean isRemoteLoggingEnabled = Convert.toBoolean(objValue);
            enableVerboseLog(isRemoteLoggingEnabled);
        }

        int logLevel = getLogLevel();
        configurationToSend.setLogLevel(logLevel);

        // kwicr specific config parameters
        int startWindowSize;
        int windowSize;

        // Example: a provider value that Convert.toInt turns into 64 puts 64 into the
        // Configuration and into native setWindowSize. A null value puts native getWindowSize()
        // into the Configuration and sends nothing.
        objValue =  provider.getConfigurationValue(Parameter.KWICR_WINDOW_SIZE);

        if (objValue == null) {
            startWindowSize = getWindowSize();
            configurationToSend.setWindowSize(startWindowSize);

        } else {
            startWindowSize = Convert.toInt(objValue);
            configurationToSend.setWindowSize(startWindowSize);
            setWindowSize(startWindowSize);

        }

        //Configuration getter and setters
        objValue = provider.getConfigurationValue(Parameter.KWICR_KEEP_ALIVE_INTERVAL);
        // windowSize is reused as scratch for this and every later integer parameter; past the
        // block above it holds whatever the current parameter is.
        if (objValue == null) {
            windowSize = getKeepAliveInterval();
            configurationToSend.setKeepAliveInterval(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setKeepAliveInterval(windowSize);
            setKeepAliveInterval(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_REDUNDANCY);
        if (objValue == null) {
            windowSize = getRedundancy();
            configurationToSend.setRedundancy(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setRedundancy(windowSize);
            setRedundancy(windowSize);
        }

        // Boolean parameters go through Convert.toBoolean and the native is/set pair, but
        // otherwise follow the same fallback rule as the integer ones.
        objValue = provider.getConfigurationValue(Parameter.KWICR_RTT_MEASUREMENTS_ENABLED);
        if (objValue == null) {
            boolean isrttmeasurementeabled = isRttMeasurementsEnabled();
            configurationToSend.setRttMeasurementsEnabled(isrttmeasurementeabled);
        }
        else {
            boolean isrttMeasurementEnabled = Convert.toBoolean(objValue);
            configurationToSend.setRttMeasurementsEnabled(isrttMeasurementEnabled);
            setRttMeasurementsEnabled(isrttMeasurementEnabled);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_RTT_M_COEFFICIENT);
        if (objValue == null) {
            windowSize = getRttMCoefficient();
            configurationToSend.setRttMCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setRttMCoefficient(windowSize);
            setRttMCoefficient(windowSize);
        }


        objValue = provider.getConfigurationValue(Parameter.KWICR_RTT_N_COEFFICIENT);
        if (objValue == null) {
            windowSize = getRttNCoefficient();
            configurationToSend.setRttNCoefficient(windowSize);
        } else
        {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setRttNCoefficient(windowSize);
            setRttNCoefficient(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_AUTO_HIGH_LOW_WATERMARKS);
        if (objValue == null) {
            boolean autohighlowawatermark = isAutoHighLowWatermarks();
            configurationToSend.setAutoHighLowWatermarks(autohighlowawatermark);
        } else{
            boolean autohighlowawatermark = Convert.toBoolean(objValue);
            configurationToSend.setAutoHighLowWatermarks(autohighlowawatermark);
            setAutoHighLowWatermarks(autohighlowawatermark);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_ZORC_ENABLED);
        if (objValue == null) {
            boolean iszorcenabled = isZorcEnabled();
            configurationToSend.setZorcEnabled(iszorcenabled);
        } else {
            boolean iszorcenabled = Convert.toBoolean(objValue);
            configurationToSend.setZorcEnabled(iszorcenabled);
            setZorcEnabled(iszorcenabled);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_ZORC_MINIMUM_IPG);
        if (objValue == null) {
            windowSize = getZorcMinIpg();
            configurationToSend.setZorcMinimumIpg(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setZorcMinimumIpg(windowSize);
            setZorcMinIpg(windowSize);
        }


        // Server-side tuning. Configuration setter names do not always match the native ones: the
        // measure cap goes to setServerCapping and the measure mode to setServerMeasurementUnit.
        // When adding a parameter, match the pairs one by one.
        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_PADDING);
        if (objValue == null) {
            windowSize = getServerPadding();
            configurationToSend.setServerPadding(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerPadding(windowSize);
            setServerPadding(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_MEASURE_CAP);
        if (objValue == null) {
            windowSize = getServerMeasureCap();
            configurationToSend.setServerCapping(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerCapping(windowSize);
            setServerMeasureCap(windowSize);
        }


        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_MEASURE_MODE);
        if (objValue == null) {
            windowSize = getServerMeasureMode();
            configurationToSend.setServerMeasurementUnit(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerMeasurementUnit(windowSize);
            setServerMeasureMode(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_SHAPER_IPG);
        if (objValue == null) {
            windowSize = getServerShaperIpg();
            configurationToSend.setServerShaperIpg(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerShaperIpg(windowSize);
            setServerShaperIpg(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_RTT_FACTOR);
        if (objValue == null) {
            windowSize = getServerRttFactor();
            configurationToSend.setServerRttFactor(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerRttFactor(windowSize);
            setServerRttFactor(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_P_COEFFICIENT);
        if (objValue == null) {
            windowSize = getServerPCoefficient();
            configurationToSend.setServerPCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerPCoefficient(windowSize);
            setServerPCoefficient(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_N_COEFFICIENT);
        if (objValue == null) {
            windowSize = getServerNCoefficient();
            configurationToSend.setServerNCoefficient(windowSize);        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerNCoefficient(windowSize);
            setServerNCoefficient(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_W_COEFFICIENT);
        if (objValue == null) {
            windowSize = getServerWCoefficient();
            configurationToSend.setServerWCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerWCoefficient(windowSize);
            setServerWCoefficient(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_IPG_UP_GRAVITY);
        if (objValue == null) {
            windowSize = getServerIpgUpGravity();
            configurationToSend.setServerIpgUpGravity(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerIpgUpGravity(windowSize);
            setServerIpgUpGravity(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_SERVER_IPG_DOWN_GRAVITY);
        if (objValue == null) {
            windowSize = getServerIpgDownGravity();
            configurationToSend.setServerIpgDownGravity(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setServerIpgDownGravity(windowSize);
            setServerIpgDownGravity(windowSize);
        }

        // The client-side block mirrors the server block one for one, including the renamed
        // Configuration setters setClientCapping and setClientMeasurementUnit.
        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_PADDING);
        if (objValue == null) {
            windowSize = getClientPadding();
            configurationToSend.setClientPadding(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientPadding(windowSize);
            setClientPadding(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_MEASURE_CAP);
        if (objValue == null) {
            windowSize = getClientMeasureCap();
            configurationToSend.setClientCapping(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientCapping(windowSize);
            setClientMeasureCap(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_MEASURE_MODE);
        if (objValue == null) {
            windowSize = getClientMeasureMode();
            configurationToSend.setClientMeasurementUnit(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientMeasurementUnit(windowSize);
            setClientMeasureMode(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_SHAPER_IPG);
        if (objValue == null) {
            windowSize = getClientShaperIpg();
            configurationToSend.setClientShaperIpg(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientShaperIpg(windowSize);
            setClientShaperIpg(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_RTT_FACTOR);
        if (objValue == null) {
            windowSize = getClientRttFactor();
            configurationToSend.setClientRttFactor(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientRttFactor(windowSize);
            setClientRttFactor(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_P_COEFFICIENT);
        if (objValue == null) {
            windowSize = getClientPCoefficient();
            configurationToSend.setClientPCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientPCoefficient(windowSize);
            setClientPCoefficient(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_N_COEFFICIENT);
        if (objValue == null) {
            windowSize = getClientNCoefficient();
            configurationToSend.setClientNCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientNCoefficient(windowSize);
            setClientNCoefficient(windowSize);
        }

         objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_W_COEFFICIENT);
        if (objValue == null) {
            windowSize = getClientWCoefficient();
            configurationToSend.setClientWCoefficient(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientWCoefficient(windowSize);
            setClientWCoefficient(windowSize);
        }

         objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_IPG_UP_GRAVITY);
        if (objValue == null) {
            windowSize = getClientIpgUpGravity();
            configurationToSend.setClientIpgUpGravity(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientIpgUpGravity(windowSize);
            setClientIpgUpGravity(windowSize);
        }

        objValue = provider.getConfigurationValue(Parameter.KWICR_CLIENT_IPG_DOWN_GRAVITY);
        if (objValue == null) {
            windowSize = getClientIpgDownGravity();
            configurationToSend.setClientIpgDownGravity(windowSize);
        }
        else {
            windowSize = Convert.toInt(objValue);
            configurationToSend.setClientIpgDownGravity(windowSize);
            setClientIpgDownGravity(windowSize);
        }

        // From here on, values are read with no null fallback. The casts expect a String host and
        // Integer or Boolean values, and unboxing a missing Integer or Boolean throws
        // NullPointerException, so the provider must hold all of them before this runs.
        String dprServer = (String)provider.getConfigurationValue(Parameter.KWICR_SERVICE_HOST);
        configurationToSend.setServer(dprServer);

        int dprPort = (Integer)provider.getConfigurationValue(Parameter.KWICR_SERVICE_PORT);
        configurationToSend.setRemotePort(dprPort);

        // Each port is read twice. The current value is the one native code is started with and
        // the one stored in the Configuration; the configured value is only logged next to it for
        // comparison.
        int acceleratedPort = (Integer)provider.getConfigurationValue(Parameter.KWICR_CURRENT_ACCELERATED_PORT);
        int configuredAcceleratedPort = (Integer)provider.getConfigurationValue(Parameter.KWICR_ACCELERATED_PORT);
        Log.debug(TAG, "Configured acceleration proxy port[%d]", configuredAcceleratedPort);
        Log.debug(TAG, "Actual acceleration proxy port[%d]", acceleratedPort);
        configurationToSend.setAcceleratedPort(acceleratedPort);

        int monitorPort = (Integer)provider.getConfigurationValue(Parameter.KWICR_CURRENT_MONITOR_PORT);
        int configuredMonitorPort = (Integer)provider.getConfigurationValue(Parameter.KWICR_MONITOR_PORT);
        Log.debug(TAG, "Configured monitor proxy port[%d]", configuredMonitorPort);
        Log.debug(TAG, "Actual monitor proxy port[%d]", monitorPort);

        // Handed to startDpr as its httpMonitoringLevel argument and otherwise only logged here.
        int reportingLevel = (Integer)provider.getConfigurationValue(Parameter.REPORTING_LEVEL);
        Log.debug(TAG, "Http monitoring level is %d", reportingLevel);

        String authToken = (String) provider.getConfigurationValue(Parameter.AUTHENTICATION_TOKEN);
        // The same session id goes into the returned Configuration and, as bytes, into startDpr,
        // so both sides carry one id.
        String clientSessionId = SinServiceClient.getInstance().getSessionId();

        configurationToSend.setClientSessionId(clientSessionId);

        // The stored profile is pushed to native code before startDpr runs. When none is stored,
        // the native call is skipped and only an info line is logged.
        String sinRespData = getSinResponseData();
        if(sinRespData != null) {
            Log.debug(TAG, "send sinProfile: %s", sinRespData.toString());
            setClientSinProfile(sinRespData);
        }
        else {
            Log.info(TAG, "send sinProfile=null");
        }


        String deviceIpAddress = (String) provider.getConfigurationValue(Parameter.CLIENT_IP_ADDRESS);
        boolean isKwicrEnabled = (Boolean) provider.getConfigurationValue(Parameter.KWICR_ENABLED);
        boolean accelerationSwitch = (Boolean) provider.getConfigurationValue(Parameter.ACCELERATION_SWITCH);
        // an empty host starts the native service without acceleration
        if(!isKwicrEnabled || ! accelerationSwitch){
        	// dprServer was already copied into the Configuration above, so the returned
        	// Configuration still names the configured host even when native code receives the
        	// empty one.
        	dprServer = "";
        }
        Log.info(TAG, "start Dpr, dprHost[%s] dprPort[%d] acceleratedPort[%d] monitorPort[%d]  deviceIpAddress[%s]", dprServer, dprPort,  acceleratedPort, monitorPort, deviceIpAddress );
        // authToken and clientSessionId are turned into bytes with String.getBytes, which uses the
        // platform default charset; both must be non-null at this point.
        startDpr(dprServer,
                dprPort,
                acceleratedPort,
                monitorPort,
                authToken.getBytes(),
                clientSessionId.getBytes(),
                deviceInfo,
                deviceIpAddress,
                reportingLevel);

        // startDpr returns nothing, so this method cannot tell whether the native service came up.
        // getState only changes when the native state callback later stores a new value.
        return configurationToSend;
    }


    /**
     * Stops DPR service.
     */
    static void stopNanovisorProxy() {
        stopDpr();
        // Both ports go back to 0, so the next setter call with 0 draws a fresh random port. This
        // runs under the write lock, and the proxy lists keep their old entries until a setter rebuilds
        // them.
        LOCK.writeLock().lock();
        try {
            acceleratedProxyPort = monitorProxyPort = SUCCESS;
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Callback method invoked from the native core service [DPR Client] upon state change.
     *
     * @param dprSessionId      represents DPR session ID value which will be used for externally tracking DPR session
     * @param oldState          value corresponding to an old client state
     * @param newState          value corresponding to a new client state
     * @param dprServerIp       address of the DPR server
     */
    static void onNanovisorProxyStateChanged(String dprSessionId,final int oldState,final int newState, String dprServerIp) {
        // Both raw ints are converted with UNKNOWN passed as the second argument. The enum forms
        // are what get stored and forwarded, and the raw numbers are logged beside them.
        AccelerationState oldStateEnum = AccelerationState.valueOf(oldState,
                AccelerationState.UNKNOWN);
        AccelerationState newStateEnum = AccelerationState.valueOf(newState,
                AccelerationState.UNKNOWN);
        Log.debug(TAG, "DPR session[%s] client state changed from [%s(%d)] to [%s(%d)]",
                dprSessionId,
                oldStateEnum, oldState,
                newStateEnum, newState
        );

        // The new state is stored under the write lock before the observer runs, so an observer
        // calling getState or getAcceleratedProxyConfiguration from its callback already sees the
        // new state.
        LOCK.writeLock().lock();
        try {
            currentState = newStateEnum;
        } finally {
            LOCK.writeLock().unlock();
        }
        // The observer is fetched and then called with no lock held, so a slow listener does not
        // block readers, and a listener that calls setProxyStateObserver cannot deadlock. It runs
        // on whatever thread native code used for this callback.
        IProxyStateObserver listener = getProxyStateObserver();
        if (listener != null) {
            listener.onAccelerationStateChanged(newStateEnum,dprSessionId,dprServerIp);
        }
    }

    // ================================ Interface to core service internals ==================================

    /**
     * @return <code>true</code> if the native core service reports no network activity.
     */
    public static boolean isCoreIdle() {
        // hasNetworkActivity is compared with 0: a zero result counts as idle and returns true,
        // and any other value, negative codes included, returns false.
        return hasNetworkActivity() == SUCCESS;
    }

    /**
     * Static getters and setters
     */
    static native int getLogLevel();
    /**
     * The native declarations below are bound at run time to the loaded library, and each throws
     * UnsatisfiedLinkError when READY is false. The int returned by each setter is never checked
     * in this class.
     */
    static native int setLogLevel(int logLevel);
    /**
     * Receives the values gathered in startNanovisorProxy, where an empty dprHost is chosen when
     * acceleration is switched off.
     */
    static native void startDpr(String dprHost,
                                int dprPort,
                                int acceleratedProxyPort,
                                int monitorProxyPort,
                                byte[] authToken,
                                byte[] clientSessionId,
                                DeviceInfo deviceInfo,
                                String deviceIpAddress,
                                int httpMonitoringLevel);

    static native int reconnect(String dprHost, String publicIpAddress);
    static native void stopDpr();
    /**
     * Its result is what getMonitorProxyConfiguration compares with RUNNING on every call.
     */
    static native int dprStatus();

    /** Client statistics getter */
    static native AccelerationStatistics getClientStatistics();

    /**
     * Kwicr configuration getters and setters
     */
    static native int getWindowSize();
    /**
     * Used in two ways: startNanovisorProxy pushes values in or reads them back, and
     * readAccelerationSettings only reads them to store in preferences.
     */
    static native int setWindowSize(int windowSize);
    static native int getKeepAliveInterval();
    static native int setKeepAliveInterval(int keepAliveInterval);
    static native int getRedundancy();
    static native int setRedundancy(int redundancy);

    static native boolean isZorcEnabled();
    static native int setZorcEnabled(boolean zorcEnabled);
    static native int getZorcMinIpg();
    static native int setZorcMinIpg(int zorcMinIpg);

    static native boolean isRttMeasurementsEnabled();
    static native int setRttMeasurementsEnabled(boolean isRttMeasurementsEnabled);
    static native int getRttMCoefficient();
    static native int setRttMCoefficient(int rttMCoefficient);
    static native int getRttNCoefficient();
    static native int setRttNCoefficient(int rttNCoefficient);

    static native boolean isAutoHighLowWatermarks();
    static native int setAutoHighLowWatermarks(boolean isAutoWatermarks);

    /* server configuration getters and setters */
    static native int getServerPadding();
    static native int setServerPadding(int serverPadding);
    static native int getServerMeasureCap();
    static native int setServerMeasureCap(int serverMeasureCap);
    static native int getServerMeasureMode();
    static native int setServerMeasureMode(int serverMeasureMode);
    static native int getServerShaperIpg();
    static native int setServerShaperIpg(int serverShaperIpg);
    static native int getServerRttFactor();
    static native int setServerRttFactor(int serverRttFactor);
    static native int getServerPCoefficient();
    static native int setServerPCoefficient(int serverPCoefficient);
    static native int getServerNCoefficient();
    static native int setServerNCoefficient(int serverNCoefficient);
    static native int getServerWCoefficient();
    static native int setServerWCoefficient(int serverWCoefficient);
    static native int getServerIpgUpGravity();
    static native int setServerIpgUpGravity(int serverIpgUpGravity);
    static native int getServerIpgDownGravity();
    static native int setServerIpgDownGravity(int serverIpgDownGravity);

    /* client configuration getters and setters */
    static native int getClientPadding();
    static native int setClientPadding(int clientPadding);
    static native int getClientMeasureCap();
    static native int setClientMeasureCap(int clientMeasureCap);
    static native int getClientMeasureMode();
    static native int setClientMeasureMode(int clientMeasureMode);
    static native int getClientShaperIpg();
    static native int setClientShaperIpg(int clientShaperIpg);
    static native int getClientRttFactor();
    static native int setClientRttFactor(int clientRttFactor);
    static native int getClientPCoefficient();
    static native int setClientPCoefficient(int clientPCoefficient);
    static native int getClientNCoefficient();
    static native int setClientNCoefficient(int clientNCoefficient);
    static native int getClientWCoefficient();
    static native int setClientWCoefficient(int clientWCoefficient);
    static native int getClientIpgUpGravity();
    static native int setClientIpgUpGravity(int clientIpgUpGravity);
    static native int getClientIpgDownGravity();
    static native int setClientIpgDownGravity(int clientIpgDownGravity);

    /**
     * Returns major version of the native library.
     */
    public static native int getProxyMajorVersion();

    /**
     * Returns minor version of the native library.
     */
    public static native int getProxyMinorVersion();

    /**
     * hasNetworkActivity feeds isCoreIdle, publicIpAddressChanged is reached through
     * deviceIpAddressChanged, and setClientSinProfile is called from startNanovisorProxy.
     */
    static native int hasNetworkActivity();
    static native long getDprSessionId();
    static native int publicIpAddressChanged(String deviceIpAddress);
    static native int setClientSinProfile (String sinProfile);

    /**
     * Public entry point that forwards a new device address to native code. The native result is
     * discarded, so callers learn nothing about whether it was taken.
     */
    public static void deviceIpAddressChanged(String deviceIpAddress){
        publicIpAddressChanged(deviceIpAddress);
    }

    /**
     * Stage of an HTTP transaction at which it was aborted
     */
    public enum abortLocation {

        /**
         * The codes rise in the order a transaction proceeds, and doOnHttpTransactionRecord
         * depends on this through its >= checks: a stage's fields are filled when the code is 0 or
         * at or past that stage. Renumbering these changes which fields get reported.
         */
        NoAort(0),
        DNSRequestStartAbort(1),
        DNSRequestCompleteAbort(2),
        RequestStartAbort(3),
        RequestCompleteAbort(4),
        ResponseStartAbort(5),
        ResponseCompleteAbort(6);

        private abortLocation(int val) {
            location = val;
        }

        /**
         * The number matched against the native abortLocationVal; getLocation is the only way the
         * reporting code reads it.
         */
        private final int location;

        public int getLocation() {
            return this.location;
        }

    }

    /**
     * Builds one Http metric from a native transaction record. It walks the stages in order: DNS
     * start, DNS complete, request start, request complete, response start, response complete.
     * Each stage fills its own fields. When the abort code names that stage, the abort time is
     * set, the metric is reported at that time, and the method returns without filling later
     * stages.
     */
    static void doOnHttpTransactionRecord(int id, int tcpConnectionId,  long requestStart, String hostHeader,
									String contentIp, String requestUri, String requestMethod,
									int requestPort, int requestHeaderBytes, int requestBodyBytes,
									boolean dprMode,
									long requestComplete, long responseStart, String contentType,
									String encodingHeader, String transferHeader, int status,
									int responseHeaderBytes, int responseBytesReceived, int contentlengthField,
									boolean responseKeepAlive, long responseComplete,
									int abortLocationVal, long utcBeforeDnsRequest,
									long utcAfterDnsRequest, long abortTime,
									long localSocketIoTimeUsec, long timeBeforeBackpressUsec, long bytesBeforeBackpress) {
        // Non-positive ids are rejected before any metric is built, so nothing is reported for
        // them.
        if (id<=0){
            Log.error(TAG,"onHttpTransactionRecord() called with invalid http.id: %d", id);
            return; // the error has been logged
        }
        Log.debug(TAG, "onHttpTransactionRecord() received: httpId[%d]  ", id);
        ArrayList<Metric> metrics=new ArrayList<Metric>();
        Http httpMeasurements = new Http();

        httpMeasurements.setId( id);
        httpMeasurements.setTcpConnectionId(tcpConnectionId);

        //dns Start
        Date dnsStartDate  = null;
        // A zero timestamp is logged and left unset rather than becoming the epoch date. DNS
        // complete, request start, request complete and response start follow the same rule. A
        // zero response-complete time or abort time is logged but still converted to the epoch
        // date.
        if (utcBeforeDnsRequest==0) {
            Log.error(TAG,"invalide utcBeforeDnsReqest time[%d]",utcBeforeDnsRequest);

        } else {
            dnsStartDate = new Date (utcBeforeDnsRequest/MICROSECONDS_IN_MILLISECONDS);
            httpMeasurements.setDnsStart(dnsStartDate);
        }

        httpMeasurements.setDprMode(dprMode);
        httpMeasurements.setRequestUri(requestUri);
        httpMeasurements.setRequestMethod(requestMethod);
        httpMeasurements.setHostHeader(hostHeader);
        // contentIp is recorded only when it is non-null and non-empty; the other string fields
        // are passed through as given, null included.
        if ((contentIp != null) && (! contentIp.isEmpty())) httpMeasurements.setContentIp(contentIp);

        // Only 1..65535 is a valid TCP port. An out-of-range value is logged and the port is left
        // unset, but the record is still reported.
        if ((requestPort < 1)||((requestPort > 65535))){
            Log.error(TAG,"Invalid port[%d]", requestPort);
        } else httpMeasurements.setRequestPort(requestPort);

        Date firstDate = null;

        // Abort at DNS start: the report carries only the identifiers, the DNS start and the
        // request descriptors set above, and it is stamped with the abort time.
        if (abortLocationVal == abortLocation.DNSRequestStartAbort.getLocation()){
            firstDate = getAbortTime(abortTime);
            httpMeasurements.setAbort(firstDate);
            metrics.add(httpMeasurements);
            Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
            return;
        }

        // Example: code 4 (RequestCompleteAbort) passes this check because 4 >= 2, fails the
        // equality tests for 2 and 3, fills the request-complete fields, matches 4 there, and
        // reports at the abort time with the response fields unset. With code 0, every stage runs
        // and the event is stamped with responseComplete.
        if ((abortLocationVal == 0) || (abortLocationVal >= abortLocation.DNSRequestCompleteAbort.getLocation())){
            if (utcAfterDnsRequest==0) {
                Log.debug(TAG,"utcAfterDnsRequest time[%d]", utcAfterDnsRequest);

            } else {
                firstDate = new Date (utcAfterDnsRequest/MICROSECONDS_IN_MILLISECONDS);
                httpMeasurements.setDnsComplete(firstDate);
            }

            if (abortLocationVal == abortLocation.DNSRequestCompleteAbort.getLocation()){
                firstDate = getAbortTime(abortTime);
                httpMeasurements.setAbort(firstDate);
                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
                return;
            }
        }


        // Request-start stage; it is reached only when the code is 0 or at least 3, since codes 1
        // and 2 have already returned above.
        if ((abortLocationVal==0) || (abortLocationVal >= abortLocation.RequestStartAbort.getLocation())){
            if (requestStart==0) {
                Log.error(TAG,"invalid utcRequestStart time[%d]",requestStart);
            }else{
                firstDate = new Date (requestStart/MICROSECONDS_IN_MILLISECONDS);
                httpMeasurements.setRequestStart(firstDate);
            }

            if (abortLocationVal==abortLocation.RequestStartAbort.getLocation()){
                firstDate = getAbortTime(abortTime);
                httpMeasurements.setAbort(firstDate);
                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
                return;
            }
        }

        // The request header and body byte counts are set here whether or not the request-complete
        // timestamp was valid.
        if ((abortLocationVal == 0) || (abortLocationVal >= abortLocation.RequestCompleteAbort.getLocation())){
            if (requestComplete==0) {
                Log.error(TAG,"invalid utcRequestComplete[%d]", requestComplete);
            }else{
                firstDate = new Date(requestComplete/MICROSECONDS_IN_MILLISECONDS);
                httpMeasurements.setRequestComplete(firstDate);
            }
            httpMeasurements.setRequestHeaderBytes(requestHeaderBytes);
            httpMeasurements.setRequestBodyBytes(requestBodyBytes);
            if (abortLocationVal == abortLocation.RequestCompleteAbort.getLocation()) {
                firstDate = getAbortTime(abortTime);
                httpMeasurements.setAbort(firstDate);
                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
                return;
            }
        }

        if ((abortLocationVal ==0 ) || (abortLocationVal >= abortLocation.ResponseStartAbort.getLocation())){
            if (responseStart==0) {
                Log.error(TAG,"invalide utcResponseStart[%d]", responseStart);
            } else
            {
                firstDate = new Date (responseStart/MICROSECONDS_IN_MILLISECONDS);
                httpMeasurements.setResponseStart(firstDate);
            }

            if (abortLocationVal == abortLocation.ResponseStartAbort.getLocation()){
                firstDate=getAbortTime(abortTime);
                httpMeasurements.setAbort(firstDate);
                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
                return;
            }
        }

        // Response stage: status, byte counts, headers and the back-pressure values are set only
        // when the transaction got this far. The event date is the abort time for code 6 and the
        // response-complete time otherwise.
        if ((abortLocationVal==0) || (abortLocationVal >= abortLocation.ResponseCompleteAbort.getLocation())){
            if (responseComplete==0){
                    Log.error(TAG,"invalide utcResponseComplete[%d]",responseComplete);
                }

            httpMeasurements.setStatus(status);
            httpMeasurements.setResponseHearderBytes(responseHeaderBytes);
            httpMeasurements.setResponseBodyBytes(responseBytesReceived);
            httpMeasurements.setContentLength(contentlengthField);
            httpMeasurements.setContentType(contentType);
            httpMeasurements.setContentEncodingHeader(encodingHeader);
            httpMeasurements.setTransferEncodingHeader(transferHeader);
            httpMeasurements.setResponsKeepAlive(responseKeepAlive);
            httpMeasurements.setLocalSocketIOTimeUsec(localSocketIoTimeUsec);
            httpMeasurements.setTimeBeforeBackpressUsec(timeBeforeBackpressUsec);
            httpMeasurements.setBytesBeforeBackpress(bytesBeforeBackpress);

            // A code above 6 also passes every >= check, matches no equality test, and ends in the
            // else branch as a completed transaction. A negative code fails every stage check
            // above, so the method returns without reporting anything.
            if(abortLocationVal == abortLocation.ResponseCompleteAbort.getLocation()){
                firstDate = getAbortTime(abortTime);
                httpMeasurements.setAbort(firstDate);

                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);

            }else {
                firstDate = new Date(responseComplete/MICROSECONDS_IN_MILLISECONDS);
                httpMeasurements.setResponseComplete(firstDate);

                metrics.add(httpMeasurements);
                Nanovisor.reportEvent(firstDate, EventType.HTTP_TRANSACTION, null, metrics);
            }

        }
    }

    /**
     * Entry point for native transaction records. It only captures the arguments and hands them to
     * doOnHttpTransactionRecord on a new thread, so the native caller returns without waiting for
     * metrics to be built or reported.
     */
    public static void onHttpTransactionRecord(final int httpId,
						final int tcpConnectionID,
                        final long requestStart,
                        final String hostHeader,
                        final String contentIp,
                        final String requestURI,
                        final String requestMethod,
                        final int port,
													final int requestHeadBytes,
													final int requestBodyBytes,
                          final boolean dprMode,
                        final long requestComplete,
                        final long responseStart,
                        final String contentTypeHeader,
                        final String contentEncoding,
                        final String encodingType,
                         final int  status,
                         final int headerBytes,
                        final int actualBodyBytes,
                        final int contentLength,
                        final boolean keepAlive,
                        final long responseComplete,
                        final int abortLocationVal, final long utcBeforeDnsRequest,
                        final long utcAfterDnsRequest, final long abortTime,
                        final long localSocketIoTimeUsec, final long timeBeforeBackpressUsec, final long bytesBeforeBackpress) {

    	// One unpooled thread starts per record, so records arriving close together may be
    	// reported in any order. The final parameters let the anonymous Runnable capture them.
    	Thread workerThread = new Thread(new Runnable(){

            @Override
            public void run() {
                doOnHttpTransactionRecord(httpId, tcpConnectionID, requestStart, hostHeader, contentIp, requestURI, requestMethod, port, requestHeadBytes,requestBodyBytes, dprMode, requestComplete,
                        responseStart, contentTypeHeader, contentEncoding, encodingType, status,
                        headerBytes, actualBodyBytes, contentLength, keepAlive, responseComplete,
                        abortLocationVal, utcBeforeDnsRequest, utcAfterDnsRequest, abortTime,
                        localSocketIoTimeUsec, timeBeforeBackpressUsec, bytesBeforeBackpress);
            }
        });
        workerThread.start();
    }

    /**
     * Converts a microsecond abort timestamp to a Date. A value of 0 is logged but still yields
     * the epoch date, so every aborted record carries an abort time.
     */
    static Date getAbortTime(long uctAbort){
        if (uctAbort==0)
            Log.error(TAG, "invalid uctAbort[%d]", uctAbort);

        return new Date (uctAbort/MICROSECONDS_IN_MILLISECONDS);
    }

    /**
     * Logs at info level on each call that finds no value, including the call made by
     * startNanovisorProxy; the returned value may be null.
     */
    public static String getSinResponseData() {
        if(sinResponseData == null){
            Log.info(TAG, "sinResponseData is null");
        }
        return sinResponseData;
    }

    /**
     * A plain static write that does not take the class lock; startNanovisorProxy picks up the
     * value the next time it runs.
     */
    public static void setSinResponseData(String sinResponseData) {
        NanovisorProxy.sinResponseData = sinResponseData;
    }

    /**
     * Copies native tuning values into the given preferences, each under its Parameter's toString
     * as the key. It reads native state and writes preferences, so the library must be loaded. The
     * set covers the tuning parameters of startNanovisorProxy except the logging flag.
     */
    public static void readAccelerationSettings(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Parameter.KWICR_WINDOW_SIZE.toString(),
                getWindowSize());
        editor.putInt(Parameter.KWICR_KEEP_ALIVE_INTERVAL.toString(),
                getKeepAliveInterval());
        editor.putInt(Parameter.KWICR_REDUNDANCY.toString(),
                getRedundancy());
        editor.putBoolean(Parameter.KWICR_ZORC_ENABLED.toString(),
                isZorcEnabled());
        editor.putInt(Parameter.KWICR_ZORC_MINIMUM_IPG.toString(),
                getZorcMinIpg());
        editor.putBoolean(Parameter.KWICR_RTT_MEASUREMENTS_ENABLED.toString(),
                isRttMeasurementsEnabled());
        editor.putInt(Parameter.KWICR_RTT_M_COEFFICIENT.toString(),
                getRttMCoefficient());
        editor.putInt(Parameter.KWICR_RTT_N_COEFFICIENT.toString(),
                getRttNCoefficient());
        editor.putBoolean(Parameter.KWICR_AUTO_HIGH_LOW_WATERMARKS.toString(),
                isAutoHighLowWatermarks());
        editor.putInt(Parameter.KWICR_SERVER_PADDING.toString(),
                getServerPadding());
        editor.putInt(Parameter.KWICR_SERVER_MEASURE_CAP.toString(),
                getServerMeasureCap());
        editor.putInt(Parameter.KWICR_SERVER_MEASURE_MODE.toString(),
                getServerMeasureMode());
        editor.putInt(Parameter.KWICR_SERVER_SHAPER_IPG.toString(),
                getServerShaperIpg());
        editor.putInt(Parameter.KWICR_SERVER_RTT_FACTOR.toString(),
                getServerRttFactor());
        editor.putInt(Parameter.KWICR_SERVER_P_COEFFICIENT.toString(),
                getServerPCoefficient());
        editor.putInt(Parameter.KWICR_SERVER_N_COEFFICIENT.toString(),
                getServerNCoefficient());
        editor.putInt(Parameter.KWICR_SERVER_W_COEFFICIENT.toString(),
                getServerWCoefficient());
        editor.putInt(Parameter.KWICR_SERVER_IPG_UP_GRAVITY.toString(),
                getServerIpgUpGravity());
        editor.putInt(Parameter.KWICR_SERVER_IPG_DOWN_GRAVITY.toString(),
                getServerIpgDownGravity());
        editor.putInt(Parameter.KWICR_CLIENT_PADDING.toString(),
                getClientPadding());
        editor.putInt(Parameter.KWICR_CLIENT_MEASURE_CAP.toString(),
                getClientMeasureCap());
        editor.putInt(Parameter.KWICR_CLIENT_MEASURE_MODE.toString(),
                getClientMeasureMode());
        editor.putInt(Parameter.KWICR_CLIENT_SHAPER_IPG.toString(),
                getClientShaperIpg());
        editor.putInt(Parameter.KWICR_CLIENT_RTT_FACTOR.toString(),
                getClientRttFactor());
        editor.putInt(Parameter.KWICR_CLIENT_P_COEFFICIENT.toString(),
                getClientPCoefficient());
        editor.putInt(Parameter.KWICR_CLIENT_N_COEFFICIENT.toString(),
                getClientNCoefficient());
        editor.putInt(Parameter.KWICR_CLIENT_W_COEFFICIENT.toString(),
                getClientWCoefficient());
        editor.putInt(Parameter.KWICR_CLIENT_IPG_UP_GRAVITY.toString(),
                getClientIpgUpGravity());
        editor.putInt(Parameter.KWICR_CLIENT_IPG_DOWN_GRAVITY.toString(),
                getClientIpgDownGravity());

        // All values land in one edit. apply() updates the in-memory preferences at once and
        // writes to disk in the background, so this returns without waiting for storage.
        editor.apply();
    }


}
