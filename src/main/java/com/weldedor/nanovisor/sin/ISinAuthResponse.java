package com.weldedor.nanovisor.sin;

/**
 * Basic interface for the response to authentication request to the SIN service.
 */
public interface ISinAuthResponse extends IConfigurationProvider, ISinServiceResponse {

    /**
     * Authentication or session token produced by the service.
     *
     * @return Authentication or session token.
     */
    String getToken();
}
