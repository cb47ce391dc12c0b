package com.weldedor.nanovisor.sin;

/**
 * Basic interface for sending requests to the SIN service.
 */
public interface ISinServiceClient extends IBaseRestClient {
    /**
     * Version of the REST API supported by the client.
     */
    int VERSION = 1;

    /**
     * Sends information about the client and requests an authentication token.
     *
     * @param sessionId             Session identifier of the client.
     * @param licenseKey            License key associated with the client.
     * @param kwicrProxyMajorVersion     Major version number of the DPR proxy.
     * @param kwicrProxyMinorVersion     Minor version number of the DPR proxy.
     * @param maximumNumberOfRetries Maximum number of retries on the request attempt.
     * @param retryDelay            Delay between retry attempts.
     * @param applicationId         Identifier of the application.
     * @param sdkVersion            Version of the SDK.
     * @return Authentication token and parameter values associated with it.
     * @throws SinServiceException If the request fails.
     */
    ISinAuthResponse authenticate(final String sessionId, final String licenseKey,
            final int kwicrProxyMajorVersion, final int kwicrProxyMinorVersion,
            final int maximumNumberOfRetries, final int retryDelay, final String applicationId,
            final String sdkVersion) throws SinServiceException;

    /**
     * Retrieves current status of the Sign-In service.
     *
     * @param updateConfiguration The flag that defines whether the request should update  value in
     *                            the parameter provider
     * @return The response to the status request.
     * @throws SinServiceException If the request fails.
     */
    ISinServiceResponse getStatus(final boolean updateConfiguration) throws SinServiceException;

    /**
     * Sets a new session identifier for the client.
     *
     * @return New session identifier.
     */
    String renewSessionId();

    /**
     * Retrieves internal session identifier used by Sin Service client.
     *
     * @return Session identifier used by Sign-In client.
     */
    String getSessionId();
}
