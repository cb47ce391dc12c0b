package com.weldedor.nanovisor.analytics.client.dto;

import com.weldedor.nanovisor.analytics.client.data.EventLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one session in an upload.
 */
public class SessionDto {
	public final String key;
	public List<EventLog> eventList = new ArrayList<EventLog>();

	public SessionDto(String sessionKey) {
		this.key = sessionKey;
	}
}
