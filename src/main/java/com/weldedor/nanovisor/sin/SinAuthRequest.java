package com.weldedor.nanovisor.sin;

import com.weldedor.common.gson.annotations.SerializedName;
import com.weldedor.common.util.Compare;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * Authentication request sent to the SIN service.
 */
public class SinAuthRequest extends SinServiceRequest {
    /**
     * Entry names inside the license map, paired with their values below.
     */
    private static final String PROFILE_VERSION_NAME = "profile_version";
    /**
     * Sent as a number, not a string.
     */
    private static final Double PROFILE_VERSION_VALUE = 1.15;
    private static final String LICENCE_KEY = "key";
    private static final String APPLICATION_KEY = "appstore_id";
    private static final String PLATFORM_KEY = "platform";
    private static final String PLATFORM_NAME = "Android";
    /**
     * Session identifier of the client.
     */
    @SerializedName("sessionid")
    public final String sessionId;

    /**
     * Random seed value.
     */
    public final Integer seed;

    /**
     * License information: profile version, license key, application identifier and platform.
     */
    private final HashMap<String, Serializable> license = new HashMap<>();

    /**
     * Major version of the DPR proxy supported by the client.
     */
    @SerializedName("dpr_major")
    public final int kwicrProxyMajorVersion;

    /**
     * Minor version of the DPR proxy supported by the client.
     */
    @SerializedName("dpr_minor")
    public final int kwicrProxyMinorVersion;

    /**
     * Version of the SDK.
     */
    @SerializedName("sdk_version")
    public final String sdkVersion;

    /**
     * Creates an authentication request message.
     *
     * @param sessionId             Identifier of the session.
     * @param licenseKey            License key.
     * @param applicationId         Identifier of the running application.
     * @param kwicrProxyMajorVersion     Major version of the supported proxy.
     * @param kwicrProxyMinorVersion     Minor version of the supported proxy.
     * @param sdkVersion            Version of the SDK.
     */
    public SinAuthRequest(final String sessionId, final String licenseKey,
            final String applicationId, final int kwicrProxyMajorVersion,
            final int kwicrProxyMinorVersion, final String sdkVersion) {
        // All three identifiers must contain something other than whitespace. Validation throws
        // before any field is set.
        if (Compare.isEmptyAfterTrimming(sessionId)) {
            throw new IllegalArgumentException(
                    "Session identifier [" + sessionId + "] is invalid");
        }
        if (Compare.isEmptyAfterTrimming(licenseKey)) {
            throw new IllegalArgumentException("License key [" + licenseKey + "] is invalid");
        }
        if (Compare.isEmptyAfterTrimming(applicationId)) {
            throw new IllegalArgumentException(
                    "Application identifier [" + applicationId + "] is invalid");
        }

        this.sessionId = sessionId;
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2. Adding 1 gives 1 to MAX_VALUE
        // - 1, so the seed is never zero or negative.
        seed = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        this.kwicrProxyMajorVersion = kwicrProxyMajorVersion;
        this.kwicrProxyMinorVersion = kwicrProxyMinorVersion;
        this.sdkVersion = sdkVersion;

        // The license key and application id are sent trimmed, while sessionId is kept as passed.
        // sdkVersion is not validated and may be null.
        license.put(PROFILE_VERSION_NAME, PROFILE_VERSION_VALUE);
        license.put(LICENCE_KEY, licenseKey.trim());
        license.put(APPLICATION_KEY, applicationId.trim());
        license.put(PLATFORM_KEY, PLATFORM_NAME);
    }
}
