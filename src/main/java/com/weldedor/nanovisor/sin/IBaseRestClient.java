package com.weldedor.nanovisor.sin;

/**
 * Where a REST client's service host lives; setting a host also selects whether the connection is
 * encrypted.
 */
public interface IBaseRestClient {

    /**
     * Retrieves the host domain name or IP address for the service.
     *
     * @return Host domain name or IP address for the service.
     */
    String getServiceHost();

    /**
     * Updates host domain name or IP address for the service.
     *
     * @param hostAddress Host domain name or IP address for the service.
     */
    void setServiceHost(final String hostAddress);

    /**
     * Updates host domain name or IP address for the service.
     *
     * @param hostAddress Host domain name or IP address for the service.
     * @param isSecure Whether the service connection should be encrypted.
     */
    void setServiceHost(final String hostAddress, final boolean isSecure);
}
