/*
 * Holds a service host and scheme for a versioned REST API and builds request URLs from them. A
 * read-write lock guards the fields, and the base URL is built lazily, cached, and cleared by
 * every host change.
 */
package com.weldedor.nanovisor.sin;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BaseRestClient implements IBaseRestClient {
    public static final String TAG = BaseRestClient.class.getSimpleName();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final int version;
    private String serviceHost;
    private String baseUrl;
    private boolean secure;

    /**
     * The constructor leaves secure false, so URLs use http until a setServiceHost call chooses
     * the scheme.
     */
    public BaseRestClient(final int version, final String serviceHost) {
        this.version = version;
        this.serviceHost = serviceHost;
    }

    @Override
    public String getServiceHost() {
        lock.readLock().lock();
        try {
            return serviceHost;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setServiceHost(final String hostAddress, final boolean isSecure) {
        lock.writeLock().lock();
        try {
            serviceHost = hostAddress;
            secure = isSecure;
            // Clearing the cache makes the next getRestUrl rebuild the URL from the new host and
            // scheme.
            baseUrl = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void setServiceHost(final String hostAddress) {
        // Callers that do not pass a scheme get https, except for a loopback host:port (local stand-ins).
        setServiceHost(hostAddress, hostAddress == null || !hostAddress.startsWith("127.0.0.1:"));
    }

    public String getRestUrl(final String method) {
        lock.writeLock().lock();
        try {
            if (baseUrl == null) {
                baseUrl = new StringBuilder().append(secure ? "https" : "http").append("://")
                        .append(getServiceHost()).append("/v").append(version).append("/").toString();
            }
            return baseUrl + method;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
