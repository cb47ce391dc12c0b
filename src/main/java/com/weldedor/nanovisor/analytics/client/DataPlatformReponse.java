/*
 * Holds a parsed data-platform reply: status, message, error code, description, warning and a
 * "client" JSON object of configuration values. createResponse builds it from JSON text through
 * Convert.toObject, the serialized names binding reply keys to fields. getConfigurationValue then
 * reads one typed value out of that configuration object by a Parameter's key.
 */
package com.weldedor.nanovisor.analytics.client;

import com.weldedor.common.gson.JsonElement;
import com.weldedor.common.gson.JsonObject;
import com.weldedor.common.gson.JsonSyntaxException;
import com.weldedor.common.gson.annotations.SerializedName;
import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.nanovisor.analytics.DataPlatformException;
import com.weldedor.nanovisor.analytics.IDataPlatformResponse;
import com.weldedor.nanovisor.sin.Parameter;

public class DataPlatformReponse implements IDataPlatformResponse {
	// Static Members

	public static final String TAG = DataPlatformClient.class.getSimpleName();
	private int status;
	private String message;
	
	/**
	 * The annotated names bind reply keys such as "error_code" and "description" to differently
	 * named fields.
	 */
	@SerializedName("error_code")
	private int errorCode;
	@SerializedName("description")
	private String errorDescription;
	@SerializedName("warning")
	private String warningMessage;
	
	/**
	 * Source of every value returned by getConfigurationValue; it is null-checked before each use.
	 */
	@SerializedName("client")
	private JsonObject configuration;
	
	public int getStatus() {
		return status;
	}	

	public String getMessage() {
		return message;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	public String getErrorDescription() {
		return errorDescription;
	}
	public String getWarningMessage() {
		return warningMessage;
	}
	
	public static IDataPlatformResponse createResponse(String responseData) throws DataPlatformException 
	{
		try {
			DataPlatformReponse result = null;
			// Null input is only logged and gives a null result rather than an exception, so
			// callers must handle null.
			if (responseData == null) {
				Log.debug(TAG, "DataPlatform client responseData is null, DataPlatformResponse createResponse() exits.");
			}
			else {
				Log.debug(TAG, "DataPlatformRespons createResponse() starts, responseData[%s]", responseData.toString());
				result = Convert.toObject(responseData, DataPlatformReponse.class);
				Log.debug(TAG, "DataPlatformRespons createAuthResponse(), result.configuration[%s]", result.toString());
			}
			return result;
		}
		catch (JsonSyntaxException jse) {
			// Only JSON syntax failures are wrapped; the raw reply text goes into the exception
			// message.
			throw new DataPlatformException("Failed to parse response: " + responseData, jse);
		}
	}

	public String toString() {
		return Convert.toJsonString(this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public<T> T getConfigurationValue(Parameter parameter) 
	{
		T result = null;
		String ipAddresskey = Parameter.CLIENT_IP_ADDRESS.key;
		Log.verbose(TAG, "DataPlatformResponse getConfigurationValue() starts: group[%s] key[%s] parameter.key[%s] ipAddresskey[%s]"
				, parameter.group, parameter.group.key, parameter.key, ipAddresskey);
		if (configuration != null) {
			Log.verbose(TAG,"DataPlatformResponse getConfigurationValue() starts: configuration[%s] ipAddresskey[%s]"
					, configuration.entrySet().toString(), ipAddresskey);
		}
		else {
			Log.verbose(TAG,"DataPlatformResponse getConfigurationValue() starts: configuration==null");			
		}
		// A missing configuration object or a missing key leaves the result null.
		if (configuration != null && configuration.has(parameter.key)) {
			Log.verbose(TAG, "DataPlatformResponse getConfigurationValue(): configuration.has parameter.key[%s], configuration.get[%s]", 
					parameter.key, configuration.get(ipAddresskey));
			JsonElement valueElement = configuration.get(parameter.key);
			// Only int and String parameter types are converted; a present key of any other type
			// still returns null.
			if (parameter.type == int.class)
				{
					// The unchecked cast means the caller's T must match parameter.type, or a
					// ClassCastException appears where the value is used.
					result = (T) Integer.valueOf(valueElement.getAsInt());
				}
				else if (parameter.type == String.class)
				{
					Log.verbose(TAG, "valueElement[%s]", valueElement.getAsString());
					result = (T)valueElement.getAsString();
				}
		}
		return result;
	}

}
