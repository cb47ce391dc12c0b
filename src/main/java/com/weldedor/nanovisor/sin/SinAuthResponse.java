package com.weldedor.nanovisor.sin;

import com.weldedor.common.gson.JsonArray;
import com.weldedor.common.gson.JsonElement;
import com.weldedor.common.gson.JsonObject;
import com.weldedor.common.gson.JsonParser;

/**
 * Reply of the SIN service: status, message, error, debug values, token, and the configuration
 * under "config", read as config.&lt;group&gt;.&lt;key&gt; per {@link Parameter}. toString gives the raw JSON.
 */
public class SinAuthResponse implements ISinAuthResponse {
	private final String raw;
	private final JsonObject root;

	public SinAuthResponse(String raw) {
		this.raw = raw;
		this.root = new JsonParser().parse(raw).getAsJsonObject();
	}

	private JsonElement get(JsonObject object, String name) {
		JsonElement element = object == null ? null : object.get(name);
		return element == null || element.isJsonNull() ? null : element;
	}

	private String getString(String name) {
		JsonElement element = get(root, name);
		return element == null ? null : element.getAsString();
	}

	public int getStatus() {
		JsonElement element = get(root, "status");
		return element == null ? 0 : element.getAsInt();
	}

	public String getMessage() {
		return getString("message");
	}

	public int getErrorCode() {
		JsonElement element = get(root, "error_code");
		return element == null ? 0 : element.getAsInt();
	}

	public String getErrorDescription() {
		return getString("description");
	}

	public JsonObject getDebugValues() {
		JsonElement element = get(root, "debug");
		return element == null ? null : element.getAsJsonObject();
	}

	public String getToken() {
		return getString("token");
	}

	@SuppressWarnings("unchecked")
	public <T> T getConfigurationValue(Parameter parameter) {
		JsonElement config = get(root, "config");
		JsonElement group = config == null || !config.isJsonObject() ? null : get(config.getAsJsonObject(), parameter.group.key);
		JsonElement value = group == null || !group.isJsonObject() ? null : get(group.getAsJsonObject(), parameter.key);
		if (value == null) {
			return null;
		}
		Object result;
		if (parameter.type == int.class) {
			result = value.getAsInt();
		} else if (parameter.type == long.class) {
			result = value.getAsLong();
		} else if (parameter.type == float.class) {
			result = value.getAsFloat();
		} else if (parameter.type == boolean.class) {
			result = value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsInt() != 0;
		} else if (parameter.type == String[].class) {
			JsonArray array = value.getAsJsonArray();
			String[] strings = new String[array.size()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = array.get(i).getAsString();
			}
			result = strings;
		} else {
			result = value.getAsString();
		}
		return (T) result;
	}

	@Override
	public String toString() {
		return raw;
	}
}
