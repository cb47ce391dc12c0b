/*
 * Talks to the analytics service over HTTP: a GET to the status method and a POST of event
 * envelopes to the clientdata method, both on URLs from BaseRestClient's getRestUrl, built with
 * the default analytics host. Each call gathers query parameters and, for the POST, an auth
 * header, passes them to HttpUtil with timeouts from Parameter defaults, and turns the reply text
 * into an IDataPlatformResponse through DataPlatformReponse.createResponse. Any failure surfaces
 * as DataPlatformException.
 */
package com.weldedor.nanovisor.analytics.client;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.HttpUtil;
import com.weldedor.nanovisor.analytics.DataPlatformException;
import com.weldedor.nanovisor.analytics.IDataPlatformResponse;
import com.weldedor.nanovisor.analytics.IDataPlatformRestClient;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.sin.BaseRestClient;
import com.weldedor.nanovisor.sin.Parameter;

import java.util.HashMap;
import java.util.List;

public class DataPlatformRestClient extends BaseRestClient implements IDataPlatformRestClient
{
	public static final String TAG = DataPlatformRestClient.class.getSimpleName();

	// Query Parameters
	public static final String SIMULATE_PARAMETER = "simulate";
	public static final String RETRY_COUNT_PARAMATER = "retransmission";

	// status parameters
	public static final String CHECK_DB_PARAMETER = "db";

	// Headers
	public static final String X_AUTH_HEADER = "X-QF-Auth";

	// Methods
	public static final String STATUS_METHOD = "status";
	public static final String CLIENT_DATA_METHOD = "clientdata";

	/**
	 * Returns the one shared instance, created once when the Default holder class is first loaded.
	 */
	public static IDataPlatformRestClient getInstance() {
		return Default.INSTANCE;
	}

	private static final class Default {
		public static final IDataPlatformRestClient INSTANCE = new DataPlatformRestClient();
	}

	/**
	 * Protected so the shared instance comes from getInstance, while subclasses can still call it.
	 */
	protected DataPlatformRestClient() {
		super(
				1,
				(String) Parameter.ANALYTICS_SERVICE_HOST.getDefaultValue());
	}

	public IDataPlatformResponse getStatus(boolean validateDatabase) throws DataPlatformException
	{
		String endPointUrl = getRestUrl(STATUS_METHOD);

		Log.debug(TAG, "Sending GET request to [%s]", endPointUrl);

		try {
			// Collect Parameters

			HashMap<String, String> params = new HashMap<String, String>();

			// The db flag is sent as "1" or "0".
			params.put(CHECK_DB_PARAMETER, validateDatabase ? "1" : "0");

			// Retries come from the default retry count here, unlike sendEvents where the caller
			// passes them.
			int maxRetries = (Integer) Parameter.NETWORK_RETRY_COUNT.getDefaultValue();
			int readTimeout = (Integer) Parameter.NETWORK_SOCKET_TIMEOUT.getDefaultValue();
			int connectTimeout = (Integer) Parameter.NETWORK_CONNECTION_TIMEOUT.getDefaultValue();

			String response = HttpUtil.get(endPointUrl, params, true, maxRetries, connectTimeout, readTimeout);

			// Create Response Object

			return DataPlatformReponse.createResponse(response);
		} catch (Exception e) {
			// Also catches the DataPlatformException from createResponse and wraps it again.
			throw new DataPlatformException("Failed to get status", e);
		}
	}

	public IDataPlatformResponse sendEvents(
		String authToken,
		List<IEventLog> eventLogs,
		int applicationId,
		int accountId,
		boolean simulate,
		int maxRetries) throws DataPlatformException
	{
		String endPointUrl = getRestUrl(CLIENT_DATA_METHOD);

		Log.debug(TAG, "Sending POST request to [%s]", endPointUrl);

		try {
			// Collect Envelope

			String postData = DataPlatformEnvelopeBuilder.getInstance().build(
				eventLogs,
				applicationId,
				accountId
			);

			Log.verbose(TAG, "Envelope: %s", postData);

			// Collect Parameters

			HashMap<String, String> params = new HashMap<String, String>();

			// The simulate flag is sent as "1" or "0".
			params.put(SIMULATE_PARAMETER, simulate ? "1" : "0");
			int transmissionCount = 1;
			// Takes the highest transmission count among the logs, never below 1. Example: counts
			// 1, 3 and 2 give 3, sent as retransmission=2; an empty list or all counts of 1 add no
			// parameter.
			for (IEventLog entry : eventLogs) {
				int thisCount = Convert.toInt(entry.getTransmissionCount());
				if (thisCount > transmissionCount) {
					transmissionCount = thisCount;
				}
			}

			if (transmissionCount > 1) {
				params.put(RETRY_COUNT_PARAMATER, "" + (transmissionCount - 1));
			}

			// Collect Headers

			HashMap<String, String> headers = new HashMap<String, String>();

			// The token travels in the X-QF-Auth header, not in the query string.
			headers.put(X_AUTH_HEADER, authToken);

			int readTimeout = (Integer) Parameter.NETWORK_SOCKET_TIMEOUT.getDefaultValue();
			int connectTimeout = (Integer) Parameter.NETWORK_CONNECTION_TIMEOUT.getDefaultValue();

			String response = HttpUtil.post(
				endPointUrl,
				headers,
				params,
				postData,
				true,
				maxRetries,
				connectTimeout,
				readTimeout);

			// Create Response Object

			return DataPlatformReponse.createResponse(response);
		} catch (Throwable t) {
			// Catching Throwable wraps runtime errors from envelope building or the request as
			// well.
			throw new DataPlatformException("Failed to send events", t);
		}
	}

}
