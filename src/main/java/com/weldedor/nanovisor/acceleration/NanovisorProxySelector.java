/*
 * Decides for each URI whether traffic goes direct, through an accelerated proxy or through a
 * monitoring proxy, once this object is installed as the process-wide ProxySelector.
 * setRoutingLists compiles the inclusion and exclusion regex lists into pattern lists and flags
 * under a write lock. isAcceleratable runs cheap host and scheme checks first, then reads those
 * lists under the read lock. selectFn combines that answer with the acceleration state and the
 * engine switches to pick a proxy list, and can report flags through SelectRVs.
 * setAsDefaultSelector must run first; until then every URI goes direct.
 */
package com.weldedor.nanovisor.acceleration;

import com.weldedor.common.logging.Log;
import com.weldedor.common.logging.LogLevel;
import com.weldedor.nanovisor.INanovisorEngine;
import com.weldedor.nanovisor.analytics.client.DataPlatformRestClient;
import com.weldedor.nanovisor.sin.SinServiceClient;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Nanovisor ProxySelector class.
 * You can override {@link #select(java.net.URI)} to control where the system should
 * attempt to proxy a URI.
 */

public class NanovisorProxySelector extends ProxySelector {
    private final static String TAG = NanovisorProxySelector.class.getSimpleName();

    /**
     * Five minutes, or 300000 ms: the window connectFailed uses to fold repeated failures into one
     * summary error.
     */
    private final static long DELAY_BETWEEN_ERROR_EVENTS_MS = 5 * 60 * 1000;

    /**
     * These defaults mean include everything and exclude nothing, so this is how URIs are judged
     * before setRoutingLists is first called.
     */
    private List<Pattern> inclusionPatterns  = Collections.emptyList();
    private List<Pattern> exclusionPatterns  = Collections.emptyList();
    private boolean includeAll  = true;
    private boolean excludeAll  = false;
    private boolean excludeNothing = true;

    private boolean isSetAsDefaultSelector = false;

    /**
     * Guards the pattern lists and the include and exclude flags together: setRoutingLists
     * replaces them under the write lock, and isAcceleratable reads them under the read lock, so a
     * check never sees new lists with old flags.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Captured at construction, not when this selector is installed, so unsetAsDefaultSelector
     * restores whatever default existed when the object was built.
     */
    private final ProxySelector oldSelector;

    private final INanovisorEngine kwicrEngine;
    /**
     * Stays zero until the first reported failure; connectFailed uses zero to tell the first
     * report apart from a periodic summary.
     */
    private long lastConnectFailErrorReported;
    private long errorsSinceLastErrorEventReported;

    /**
     * Optional out-parameter for selectFn; its defaults (no report, no X-Forwarded-For,
     * ViaType.NONE) stay untouched when the URI goes direct.
     */
    public static class SelectRVs {
        public enum ViaType {
            NONE,
            ACCELERATION,
            NO_ACCELERATION
        }
        public boolean doReport = false;
        public boolean addXForwardedFor = false;
        public ViaType addViaType = ViaType.NONE;
    }

    public NanovisorProxySelector(INanovisorEngine kwicrEngine) {
        oldSelector = ProxySelector.getDefault();
        this.kwicrEngine = kwicrEngine;
        this.lastConnectFailErrorReported = 0;
        this.errorsSinceLastErrorEventReported = 0;
    }

    /**
     * set the URI inclusion and exclusion lists used to determine whether
     * a URI is acceleratable
     * @param inclusionList (must not be null)
     * @param exclusionList (must not be null)
     */
    public void setRoutingLists(String[] inclusionList, String[] exclusionList) {
        setRoutingLists(Arrays.asList(inclusionList), Arrays.asList(exclusionList));
    }

    /**
     * set the URI inclusion and exclusion lists used to determine whether
     * a URI is acceleratable
     * @param inclusionList (may be null)
     * @param exclusionList (may be null)
     */
    public void setRoutingLists(List<String> inclusionList, List<String> exclusionList) {
        Log.debug(TAG, "setRoutingLists: will set inclusion[" + inclusionList + "], exclusion[" + exclusionList + "]");
        lock.writeLock().lock();
        try {
            inclusionPatterns = new ArrayList<>();
            exclusionPatterns = new ArrayList<>();
            // A list that contains "*" or ".*" anywhere counts as include-all, even next to other
            // filters, and those other filters are then never compiled.
            if (listIsNullOrEmptyOrContainsOnlyEmpty(inclusionList) || listMatchesEverything(inclusionList)) {
                // no inclusion list (treat same as include all)
                includeAll = true;
            }
            else {
                // parse the inclusion list
                includeAll = false;
                for (String filter : inclusionList) {
                    inclusionPatterns.add(Pattern.compile(filter));
                }
            }

            excludeAll = listMatchesEverything(exclusionList);
            excludeNothing = false;
            if (!excludeAll) {
                //check if empty match
                if (listIsNullOrEmptyOrContainsOnlyEmpty(exclusionList)) {
                    excludeNothing = true;
                } else {
                    //parse list of actual exclusions
                    excludeNothing = false;
                    for (String filter : exclusionList) {
                        exclusionPatterns.add(Pattern.compile(filter));
                    }
                }
            }
        } catch (PatternSyntaxException ex) {
            // on parse error, fail-open -- set all lists to matching nothing
            //  so all will be routed to Nanovisor
            includeAll = true;
            excludeAll = false;
            excludeNothing = true;
            // A bad pattern in either list discards both lists, even one that already compiled, so
            // every http or https URI that passes the host checks becomes acceleratable.
            inclusionPatterns = new ArrayList<>();
            exclusionPatterns = new ArrayList<>();
            Log.warning(TAG, "Failed to parse urlFilter patterns", ex);
        } finally {
            lock.writeLock().unlock();
        }
        Log.debug(TAG, "setRoutingLists: lists set. includeAll[%b] excludeAll[%b] excludeNothing[%b]", includeAll, excludeAll, excludeNothing);
    }

    /**
     * check if a List<String> is null, empty, or containing only empty strings
     */
    private boolean listIsNullOrEmptyOrContainsOnlyEmpty(List<String> list) {
        // Null elements count as empty, so [null, ""] is treated the same as having no list at
        // all.
        if (list == null) return true;
        if (list.size() == 0) return true;
        //check if list consists of numItems copies of the empty string
        for (String s : list) {
            if (!(s == null || s.isEmpty())) {
                return false;
            }
        }
        //otherwise, list is a set of >0 empty strings
        return true;
    }

    /**
     * check if list matches everything   ("*" and ".*" always match everything)
     */
    private boolean listMatchesEverything(List<String> list) {
        // This test runs before any Pattern.compile call, which matters because a lone "*" is not
        // a valid regex and would raise PatternSyntaxException.
        if (list == null) return false;
        return (list.contains("*") || list.contains(".*"));
    }

    /**
     * check if URI matches a set of patterns
     */
    private boolean urlMatchesPatterns(URI uri, List<Pattern> patternList) {
        String uriString = uri.toString();
        boolean result = false;
        int i = 0;
        while (!result && i < patternList.size()) {
            result = patternList.get(i).matcher(uriString).matches();
            i++;
        }
        return result;
    }

    /**
     * check if a URI is routable
     */
    private boolean isUrlRoutable(URI uri) {
       // Checks run in this order: inclusion, then exclude-all, then exclusion patterns, and the
       // caller holds the read lock. Example: includeAll false with a matching inclusion pattern,
       // excludeAll false and excludeNothing true reaches the final return true.
       if (!includeAll && !urlMatchesPatterns(uri, inclusionPatterns)) {
           Log.debug(TAG,"isUrlRoutable: uri is not routable because it didn't pass inclusion list: includeAll[%b] excludeAll[%b] excludeNothing[%b] uri[%s]",
                   includeAll, excludeAll, excludeNothing, uri.toString());
            return false;
        } else if (excludeAll) {
            Log.debug(TAG,"isUrlRoutable: uri is not routable because of excludeAll==true: includeAll[%b] excludeAll[%b] excludeNothing[%b] uri[%s]",
                    includeAll, excludeAll, excludeNothing, uri.toString());
            return false;
        } else if (!excludeNothing) {
           if (urlMatchesPatterns(uri, exclusionPatterns)) {
               Log.debug(TAG,"isUrlRoutable: uri is not routable by default: includeAll[%b] excludeAll[%b] excludeNothing[%b] uri[%s]",
                       includeAll, excludeAll, excludeNothing, uri.toString());
               return false;
           }
        }
        //otherwise need to accelerate
        Log.debug(TAG,"isUrlRoutable: uri is routable because: includeAll[%b] excludeAll[%b] excludeNothing[%b] uri[%s]",
                includeAll, excludeAll, excludeNothing, uri.toString());
        return true;
    }

    /**
     * Compares the URI host, ignoring case, with the hosts of the SIN and analytics service
     * clients, so requests to those services always go direct; a URI without a host matches
     * neither.
     */
    public static boolean isNanovisorServiceUri(URI uri) {
        String analyticsHost = DataPlatformRestClient.getInstance().getServiceHost();
        String sinHost = SinServiceClient.getInstance().getServiceHost();
        String uriHost = uri.getHost();
        return sinHost.equalsIgnoreCase(uriHost) || analyticsHost.equalsIgnoreCase(uriHost);
    }

    public boolean isAcceleratable(URI uri) {
        boolean acceleratable = false;
        // Accelerate if we're not asking about localhost (loopback), we're not asking about
        //  our own services, and we've passed the inclusion and exclusion lists
        if (!isLocalhostURI(uri)) {
            String scheme = uri.getScheme();
            // Only http and https qualify; a URI with no scheme gives null here, fails both
            // comparisons and is not acceleratable.
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !isNanovisorServiceUri(uri)) {
                lock.readLock().lock();
                try {
                    acceleratable = isUrlRoutable(uri);
                } finally {
                    lock.readLock().unlock();
                }
            }
        }
        return acceleratable;
    }

    private boolean isLocalhostURI(URI uri) {
        String uriHost = uri.getHost();
        if (uriHost != null) {
            if (uriHost.equalsIgnoreCase("localhost")
                    || uriHost.equals("127.0.0.1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the proxy for the given url: the accelerated or monitor proxy when this
     * selector is the default one and the url is acceleratable, otherwise no proxy.
     */
    @Override
    public List<Proxy> select(URI uri) {
        // Passes no SelectRVs, so callers that come through the standard ProxySelector path get
        // only the proxy list.
        boolean debugOn = Log.isLoggable("Nanovisor", LogLevel.DEBUG);
        return selectFn(uri, debugOn, null);
    }

    /**
     * There are three outcomes. The accelerated proxy list is used when the state is CONNECTED and
     * both engine switches are on. Otherwise the monitor proxy list is used when analytics is
     * enabled and the state is ACCEPTING_NONDPR or CONNECTED. Otherwise the no-proxy list is
     * returned, so CONNECTED with acceleration switched off still goes through the monitor proxy
     * if analytics is on.
     */
    public List<Proxy> selectFn(URI uri, boolean debugOn, SelectRVs selectRVs) {

        List<Proxy> proxList = NanovisorProxy.NO_PROXY_LIST;
        // isSetAsDefaultSelector is checked first, so a selector that is not installed sends every
        // URI direct even when selectFn is called directly, and it then never takes the lock.
        if (isSetAsDefaultSelector && isAcceleratable(uri)) {
            if (debugOn) {
                Log.debug(TAG, "URL[%s] is accelerable", uri.toASCIIString());
            }
            AccelerationState accelerationState = NanovisorProxy.getState();
            if (accelerationState == AccelerationState.CONNECTED && kwicrEngine.isAccelarationSwitchOn()
                    && kwicrEngine.isCurrentNetworkAccelerable()) {
                proxList = kwicrEngine.getAcceleratedProxyConfiguration();
                if (debugOn) {
                    Log.debug(TAG, "accelerate the url, proxList[%s]", proxList.get(0).address());
                }
                // Only the accelerated branch asks for X-Forwarded-For, while both proxy branches
                // set doReport.
                if (selectRVs != null) {
                    selectRVs.doReport = true;
                    selectRVs.addXForwardedFor = true;
                    selectRVs.addViaType   = SelectRVs.ViaType.ACCELERATION;
                }
            } else if (kwicrEngine.isAnalyticsEnabled()
                    && (accelerationState == AccelerationState.ACCEPTING_NONDPR
                    || accelerationState == AccelerationState.CONNECTED)) {
                // report to analytics, but don't accelerate
                proxList = kwicrEngine.getMonitorProxyConfiguration();
                if (debugOn) {
                    Log.debug(TAG, "analyticEnabled: use the monitorProxy, proxList[%s]", proxList.get(0).address());
                }
                if (selectRVs != null) {
                    selectRVs.doReport = true;
                    selectRVs.addViaType   = SelectRVs.ViaType.NO_ACCELERATION;
                }
            }
        } else {
            proxList = NanovisorProxy.NO_PROXY_LIST;
            if (debugOn) {
                if (isSetAsDefaultSelector) {
                    Log.debug(TAG, "URL[%s] is NOT accelerable", uri.toASCIIString());
                } else {
                    Log.debug(TAG, "NanovisorProxySelector is not set as default selector. So will not intercept URL[%s]", uri.toASCIIString());
                }
            }
        }
        if (debugOn) {
            SocketAddress proxyAddress = null;
            if (proxList != null) {
                proxyAddress = proxList.get(0).address();
            }
            if (proxyAddress == null) {
                Log.debug(TAG, "URL[%s] will be handled directly. proxyAddress[null]", uri.toASCIIString());
            } else {
                Log.debug(TAG, "URL[%s] will be handled using proxy[%s]", uri.toASCIIString(), proxyAddress);
            }
        }
        return proxList;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException failure) {

        // The count goes up before the time check, so the summary count includes the failure that
        // triggers it.
        errorsSinceLastErrorEventReported++;

        long timeStamp = System.currentTimeMillis();
        long timeFromLastReport = timeStamp - lastConnectFailErrorReported;

        // On the very first failure lastConnectFailErrorReported is 0, so the difference is the
        // whole epoch time and this branch is always taken.
        if (timeFromLastReport > DELAY_BETWEEN_ERROR_EVENTS_MS) {
            // Example: 12 failures since the last report, the last arriving 360000 ms after it,
            // logs "12 times during last 360 seconds", then resets the counter to 0.
            if (lastConnectFailErrorReported > 0) {
                Log.error(TAG, "Connect Failed error occured " + errorsSinceLastErrorEventReported + " times during last " + timeFromLastReport/1000 + " seconds", failure);
            } else if (failure instanceof SocketTimeoutException) {
                // A first-ever timeout is logged as a warning, and any other first-ever failure as
                // an error.
                Log.warning(TAG, "Connect Failed: uri[" + uri + "] socketAddress[" + socketAddress + "]", failure);
            } else {
                Log.error(TAG, "Connect Failed: uri[" + uri + "] socketAddress[" + socketAddress + "]", failure);
            }
            lastConnectFailErrorReported = timeStamp;
            errorsSinceLastErrorEventReported = 0;
        } else {
            // Inside the window each failure is logged only as a warning and is counted toward the
            // next summary.
            Log.warning(TAG, "Connect Failed: uri[" + uri + "] socketAddress[" + socketAddress + "]", failure);
        }
    }

    /**
     * The flag makes repeated calls no-ops, so setDefault runs only once for each install.
     */
    public void setAsDefaultSelector() {
        if (!isSetAsDefaultSelector) {
            ProxySelector.setDefault(this);
            isSetAsDefaultSelector = true;
        }
    }

    /**
     * Restores the default from construction time only if this selector installed itself; it does
     * not check whether another selector has replaced it since.
     */
    public void unsetAsDefaultSelector() {
        if (isSetAsDefaultSelector) {
            ProxySelector.setDefault(oldSelector);
            isSetAsDefaultSelector = false;
        }
    }

    public boolean isSetAsDefaultSelector() {
        return isSetAsDefaultSelector;
    }
}
