package com.weldedor.nanovisor.sin;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Client of the SIN service, which checks the licence key and hands out the token and the
 * configuration. Also keeps the client's session id.
 */
public class SinServiceClient extends BaseRestClient implements ISinServiceClient {
	public static final String TAG = SinServiceClient.class.getSimpleName();

	public static final String AUTHENTICATE_METHOD = "authenticate";
	public static final String STATUS_METHOD = "status";

	private static final class Default {
		static final SinServiceClient INSTANCE = new SinServiceClient();
	}

	public static ISinServiceClient getInstance() {
		return Default.INSTANCE;
	}

	private volatile String sessionId = UUID.randomUUID().toString();

	protected SinServiceClient() {
		super(VERSION, null);
	}

	/**
	 * Argument order as the engine calls it: licence key, package name, proxy versions, the time
	 * allowed for retries and the delay between them (seconds), the SDK version, the user agent.
	 */
	@Override
	public ISinAuthResponse authenticate(String licenseKey, String packageName, int proxyMajorVersion,
			int proxyMinorVersion, int maxTimeSeconds, int retryDelaySeconds, String sdkVersion, String userAgent)
			throws SinServiceException {
		String body = Convert.toJsonString(new SinAuthRequest(getSessionId(), licenseKey, packageName,
				proxyMajorVersion, proxyMinorVersion, sdkVersion));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		if (userAgent != null) {
			headers.put("User-Agent", userAgent);
		}
		long deadline = System.currentTimeMillis() + maxTimeSeconds * 1000L;
		while (true) {
			try {
				String reply = HttpUtil.post(getRestUrl(AUTHENTICATE_METHOD), headers, null, body, false, 1,
						(Integer) Parameter.NETWORK_CONNECTION_TIMEOUT.getDefaultValue(),
						(Integer) Parameter.NETWORK_SOCKET_TIMEOUT.getDefaultValue());
				return new SinAuthResponse(reply);
			} catch (IOException e) {
				if (System.currentTimeMillis() + retryDelaySeconds * 1000L >= deadline) {
					throw new SinServiceException("SIN service not reachable", e);
				}
				Log.debug(TAG, "SIN authentication attempt failed, retrying: %s", e.getMessage());
				try {
					Thread.sleep(retryDelaySeconds * 1000L);
				} catch (InterruptedException ie) {
					throw new SinServiceException("SIN authentication interrupted", ie);
				}
			} catch (RuntimeException e) {
				throw new SinServiceException("SIN reply could not be read", e);
			}
		}
	}

	@Override
	public ISinServiceResponse getStatus(boolean updateConfiguration) throws SinServiceException {
		try {
			SinAuthResponse response = new SinAuthResponse(HttpUtil.get(getRestUrl(STATUS_METHOD), null, false, 1,
					(Integer) Parameter.NETWORK_CONNECTION_TIMEOUT.getDefaultValue(),
					(Integer) Parameter.NETWORK_SOCKET_TIMEOUT.getDefaultValue()));
			if (updateConfiguration) {
				for (Parameter parameter : Parameter.values()) {
					Object value = response.getConfigurationValue(parameter);
					if (value != null) {
						ConfigurationProvider.getInstance().setConfigurationValue(parameter, (java.io.Serializable) value);
					}
				}
			}
			return response;
		} catch (IOException e) {
			throw new SinServiceException("SIN service not reachable", e);
		} catch (RuntimeException e) {
			throw new SinServiceException("SIN reply could not be read", e);
		}
	}

	@Override
	public String renewSessionId() {
		sessionId = UUID.randomUUID().toString();
		return sessionId;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}
}
