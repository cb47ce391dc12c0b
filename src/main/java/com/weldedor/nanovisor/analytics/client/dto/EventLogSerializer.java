package com.weldedor.nanovisor.analytics.client.dto;

import com.weldedor.common.gson.JsonElement;
import com.weldedor.common.gson.JsonObject;
import com.weldedor.common.gson.JsonSerializationContext;
import com.weldedor.common.gson.JsonSerializer;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.client.data.EventMetric;
import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.lang.reflect.Type;

/**
 * One event on the wire: seq, type, timestamp, value, and its metrics by metric key.
 */
public class EventLogSerializer implements JsonSerializer<EventLog> {
	@Override
	public JsonElement serialize(EventLog eventLog, Type type, JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		json.addProperty("seq", eventLog.getSeq());
		json.addProperty("type", eventLog.getType());
		json.add("timestamp", context.serialize(eventLog.getTimestamp()));
		if (eventLog.getValue() != null) {
			json.add("value", context.serialize(eventLog.getValue()));
		}
		JsonObject metrics = new JsonObject();
		if (eventLog.getMetrics() != null) {
			for (EventMetric eventMetric : eventLog.getMetrics()) {
				Metric metric = eventMetric.getMetric();
				JsonObject value = context.serialize(metric).getAsJsonObject();
				value.remove("metricKey");
				metrics.add(metric.getMetricKey(), value);
			}
		}
		json.add("metrics", metrics);
		return json;
	}
}
