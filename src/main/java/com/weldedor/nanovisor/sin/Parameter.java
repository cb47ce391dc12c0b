package com.weldedor.nanovisor.sin;

import java.io.Serializable;

/**
 * Set of configuration parameters, each identified by a group and a key, with a value type and a
 * default value.
 */
public enum Parameter {

    /**
     * Authentication token received from Sign In service.
     */
    AUTHENTICATION_TOKEN(ParameterGroup.GENERAL, "token", String.class, null, true),

    /**
     * Flag defining that SDK was initialized.
     */
    SDK_READY(ParameterGroup.GENERAL, "sdk_ready", boolean.class, false, false),

    /**
     * Flag that defines whether acceleration is currently enabled.
     */
    ACCELERATED(ParameterGroup.GENERAL, "accelerated", boolean.class, false, false),

    /**
     * General reason code.
     */
    REASON_CODE(ParameterGroup.GENERAL, "reason_code", int.class, 0, false),

    /**
     * Acceleration switch.
     */
    ACCELERATION_SWITCH(ParameterGroup.GENERAL, "acceleration_switch", boolean.class, false, true),

    /**
     * Network connection timeout.
     */
    NETWORK_CONNECTION_TIMEOUT(ParameterGroup.NETWORK, "connection_timeout", int.class, 15000,
                               true),

    /**
     * Network socket timeout.
     */
    NETWORK_SOCKET_TIMEOUT(ParameterGroup.NETWORK, "socket_timeout", int.class, 15000, true),

    /**
     * Maximum retry count for network operations.
     */
    NETWORK_RETRY_COUNT(ParameterGroup.NETWORK, "retry_count", int.class, 5, true),

    /**
     * Maximum time (in seconds) for authentication.
     */
    SIN_AUTH_MAX_TIME_SECONDS(ParameterGroup.NETWORK, "sin_auth_max_time", int.class, 60, true),

    /**
     * Delay (in seconds) between retries of authentication.
     */
    SIN_AUTH_DELAY_BETWEEN_RETRIES_SECONDS(ParameterGroup.NETWORK, "sin_auth_time_between_retries",
                                           int.class, 1, true),


    /**
     * Flag that defines whether analytics are currently enabled.
     */
    ANALYTICS_ENABLED(ParameterGroup.ANALYTICS, "enabled", boolean.class, false, true),

    /**
     * Reason code for the analytics state.
     */
    ANALYTICS_ENABLED_REASON_CODE(ParameterGroup.ANALYTICS, "reason_code", int.class, 0, true),

    /**
     * Reason description for the analytics state.
     */
    ANALYTICS_ENABLED_REASON(ParameterGroup.ANALYTICS, "reason", String.class, "", true),

    /**
     * Analytics reporting level.
     */
    REPORTING_LEVEL(ParameterGroup.ANALYTICS, "level", int.class, 1, true),

    /**
     * Frequency of timer events.
     */
    TIMER_EVENT_FREQUENCY(ParameterGroup.ANALYTICS, "timer_frequency", int.class, 0, true),

    /**
     * Frequency of flush events.
     */
    FLUSH_EVENTS_FREQUENCY(ParameterGroup.ANALYTICS, "flush_frequency", int.class, 0, true),

    /**
     * The maximum of analytics events to put in one request.
     */
    MAX_EVENTS_PER_REQUEST(ParameterGroup.ANALYTICS, "max_events_per_requenst", int.class, 20, true),

    /**
     * User session timeout.
     */
    SESSION_TIMEOUT(ParameterGroup.ANALYTICS, "session_timeout", int.class, 300, true),

    /**
     * Analytics data collection service host.
     */
    ANALYTICS_SERVICE_HOST(ParameterGroup.ANALYTICS, "server", String
            .class, "collector.service.example", true),


    /**
     * Flag indicating whether or not KWICR is currently enabled.
     */
    KWICR_ENABLED(ParameterGroup.KWICR, "enabled", boolean.class, false, true),

    /**
     * Reason code for the KWICR state.
     */
    KWICR_ENABLED_REASON_CODE(ParameterGroup.KWICR, "reason_code", int.class, 0, true),

    /**
     * Reason description for the KWICR state.
     */
    KWICR_ENABLED_REASON(ParameterGroup.KWICR, "reason", String.class, "", true),

    /**
     * Auto-proxy enable/disable property.
     */
    KWICR_AUTO_PROXY_ENABLED(ParameterGroup.KWICR, "auto_proxy", boolean.class, false, false),

    /**
     * Probability of executing KWICR.
     */
    KWICR_PROBABILITY(ParameterGroup.KWICR, "balance", float.class, 0.0f, true),

    /**
     * Auxiliary host interceptor acceleration switch.
     */
    AUXILIARY_INTERCEPTOR(ParameterGroup.KWICR, "aux_interceptor", boolean.class, false, false),

    /**
     * Enabled network types for KWICR; "all" by default.
     */
    KWICR_NETWORK_TYPES(ParameterGroup.KWICR, "networks", String[].class, new String[]{"all"}, true),

    /**
     * Disabled network sub-types for KWICR.
     */
    KWICR_DISABLED_NETWORK_TYPES(ParameterGroup.KWICR, "network_subtypes_disabled", String[]
            .class, new String[]{}, true),

    /**
     * KWICR proxy server address.
     */
    KWICR_SERVICE_HOST(ParameterGroup.KWICR, "server", String.class, "dpr.service.example", true),

    /**
     * Regular port of KWICR proxy server.
     */
    KWICR_SERVICE_PORT(ParameterGroup.KWICR, "remote_port", int.class, 7077, true),

    /**
     * Accelerated port of KWICR proxy server.
     */
    KWICR_ACCELERATED_PORT(ParameterGroup.KWICR, "accelerated_port", int.class, 0, true),

    /**
     * Current accelerated port of KWICR proxy.
     */
    KWICR_CURRENT_ACCELERATED_PORT(ParameterGroup.KWICR, "current_accelerated_port", int.class, 0,
                                   true),

    /**
     * Monitor port of KWICR proxy server.
     */
    KWICR_MONITOR_PORT(ParameterGroup.KWICR, "monitor_port", int.class, 0, true),

    /**
     * Current monitor port of KWICR proxy server.
     */
    KWICR_CURRENT_MONITOR_PORT(ParameterGroup.KWICR, "current_monitor_port", int.class, 0, true),

    /**
     * Flow control window size.
     */
    KWICR_WINDOW_SIZE(ParameterGroup.KWICR, "windowSize", int.class, null, true),

    /**
     * Connection keep-alive interval.
     */
    KWICR_KEEP_ALIVE_INTERVAL(ParameterGroup.KWICR, "keepAliveInterval", int.class, null,
                              true),

    /**
     * Count of redundant connections.
     */
    KWICR_REDUNDANCY(ParameterGroup.KWICR, "redundancy", int.class, null, true),

    /**
     * Flag indicating whether logging is enabled.
     */
    KWICR_LOGGING_ENABLED(ParameterGroup.KWICR, "loggingEnabled", boolean.class, false, true),

    /**
     * Flag indicating whether ZORC is enabled.
     */
    KWICR_ZORC_ENABLED(ParameterGroup.KWICR, "zorcEnabled", boolean.class, null, true),

    /**
     * ZORC minimum inter-packet gap.
     */
    KWICR_ZORC_MINIMUM_IPG(ParameterGroup.KWICR, "zorcMinIpg", int.class, null, true),

    /**
     * Flag indicating whether RTT measurements are enabled.
     */
    KWICR_RTT_MEASUREMENTS_ENABLED(ParameterGroup.KWICR, "rttMeasurementsEnabled", boolean.class,
                                   null, true),

    /**
     * Coefficient used in RTT measurements.
     */
    KWICR_RTT_N_COEFFICIENT(ParameterGroup.KWICR, "rttNCoefficient", int.class, null, true),

    /**
     * Coefficient used in RTT measurements.
     */
    KWICR_RTT_M_COEFFICIENT(ParameterGroup.KWICR, "rttMCoefficient", int.class, null, true),

    /**
     * Flag indicating whether high/low watermarks are auto tuned.
     */
    KWICR_AUTO_HIGH_LOW_WATERMARKS(ParameterGroup.KWICR, "autoHighLowWatermarks", boolean.class,
                                   null, true),

    /**
     * Server padding.
     */
    KWICR_SERVER_PADDING(ParameterGroup.KWICR, "serverPadding", int.class, null, true),

    /**
     * Server measurement capacity.
     */
    KWICR_SERVER_MEASURE_CAP(ParameterGroup.KWICR, "serverMeasurementCapacity", int.class, null,
                             true),

    /**
     * Server measurement mode.
     */
    KWICR_SERVER_MEASURE_MODE(ParameterGroup.KWICR, "serverMeasurementMode", int.class, null, true),

    /**
     * Server shaper inter-packet gap.
     */
    KWICR_SERVER_SHAPER_IPG(ParameterGroup.KWICR, "serverShaperIpg", int.class, null, true),

    /**
     * Server RTT factor.
     */
    KWICR_SERVER_RTT_FACTOR(ParameterGroup.KWICR, "serverRttFactor", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_SERVER_P_COEFFICIENT(ParameterGroup.KWICR, "serverPCoefficient", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_SERVER_N_COEFFICIENT(ParameterGroup.KWICR, "serverNCoefficient", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_SERVER_W_COEFFICIENT(ParameterGroup.KWICR, "serverWCoefficient", int.class, null, true),

    /**
     * Up-gravity coefficient in IPG adjustment equation.
     */
    KWICR_SERVER_IPG_UP_GRAVITY(ParameterGroup.KWICR, "serverIpgUpGravity", int.class, null, true),

    /**
     * Down-gravity coefficient in IPG adjustment equation.
     */
    KWICR_SERVER_IPG_DOWN_GRAVITY(ParameterGroup.KWICR, "serverIpgDownGravity", int.class, null,
                                  true),

    /**
     * Client padding.
     */
    KWICR_CLIENT_PADDING(ParameterGroup.KWICR, "clientPadding", int.class, null, true),

    /**
     * Client measurement capacity.
     */
    KWICR_CLIENT_MEASURE_CAP(ParameterGroup.KWICR, "clientMeasurementCapacity", int.class, null,
                             true),

    /**
     * Client measurement mode.
     */
    KWICR_CLIENT_MEASURE_MODE(ParameterGroup.KWICR, "clientMeasurementMode", int.class, null, true),

    /**
     * Client shaper inter-packet gap.
     */
    KWICR_CLIENT_SHAPER_IPG(ParameterGroup.KWICR, "clientShaperIpg", int.class, null, true),

    /**
     * Client RTT factor.
     */
    KWICR_CLIENT_RTT_FACTOR(ParameterGroup.KWICR, "clientRttFactor", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_CLIENT_P_COEFFICIENT(ParameterGroup.KWICR, "clientPCoefficient", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_CLIENT_N_COEFFICIENT(ParameterGroup.KWICR, "clientNCoefficient", int.class, null, true),

    /**
     * Coefficient in IPG adjustment equation.
     */
    KWICR_CLIENT_W_COEFFICIENT(ParameterGroup.KWICR, "clientWCoefficient", int.class, null, true),

    /**
     * Up-gravity coefficient in IPG adjustment equation.
     */
    KWICR_CLIENT_IPG_UP_GRAVITY(ParameterGroup.KWICR, "clientIpgUpGravity", int.class, null, true),

    /**
     * Down-gravity coefficient in IPG adjustment equation.
     */
    KWICR_CLIENT_IPG_DOWN_GRAVITY(ParameterGroup.KWICR, "clientIpgDownGravity", int.class, null,
                                  true),


    /**
     * IP address of the client.
     */
    CLIENT_IP_ADDRESS(ParameterGroup.CLIENT, "ip", String.class, "", true),

    /**
     * Client application identifier.
     */
    CLIENT_APP_ID(ParameterGroup.CLIENT, "app_id", int.class, 0, true),

    /**
     * Client account identifier.
     */
    CLIENT_ACCT_ID(ParameterGroup.CLIENT, "acct_id", int.class, 0, true),

    /**
     * Flag indicating that authentication token is no longer valid.
     */
    TOKEN_EXPIRED(ParameterGroup.GENERAL, "token_expired", boolean.class, false, true);

    /**
     * Together with key, forms the stored name. The group prefix keeps same-named keys apart:
     * "monitor.reason_code" and "general.reason_code".
     */
    public final ParameterGroup group;
    /**
     * Unique only within its group; "server" appears in both "monitor" and "dpr".
     */
    public final String key;
    /**
     * Must be one of int, String, float, long, boolean or String[]. ConfigurationProvider throws
     * UnsupportedOperationException for any other type.
     */
    public final Class<?> type;
    /**
     * Returned when nothing is stored. Its runtime class must match type, because getDefaultValue
     * and doGetConfigurationValue cast without checking. Many int and boolean entries default to
     * null, so reading them unset yields null; assigning that to a primitive throws
     * NullPointerException.
     */
    public final Serializable defaultValue;
    /**
     * Per-parameter flag carried with the definition; ConfigurationProvider.reset clears every key
     * regardless of it.
     */
    public final boolean resetable;

    /**
     * Values are taken as given; the default is not checked against type here.
     */
    Parameter(final ParameterGroup group, final String key, final Class<?> type,
            final Serializable defaultValue, final boolean resetable) {
        this.group = group;
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.resetable = resetable;
    }

    /**
     * Unlike Enum.valueOf(String), this matches the stored name, such as "dpr.server", not the
     * constant name. The match ignores case. A null or unknown key returns defaultValue.
     */
    public static Parameter valueOf(final String key, final Parameter defaultValue) {
        for (final Parameter parameter : Parameter.values()) {
            // Linear scan; when two constants share a stored name, the first declared wins.
            if (parameter.toString().equalsIgnoreCase(key)) { return parameter; }
        }
        return defaultValue;
    }

    /**
     * This string is the preferences key. Changing it orphans values already stored under the old
     * names.
     */
    @Override
    public String toString() {
        // For KWICR_SERVICE_HOST this gives "dpr.server".
        return group + "." + key;
    }

    /**
     * The unchecked cast fails only at the caller's assignment if T differs from the default's
     * class.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDefaultValue() {
        // A null default returns null for any T.
        return (T) defaultValue;
    }
}
