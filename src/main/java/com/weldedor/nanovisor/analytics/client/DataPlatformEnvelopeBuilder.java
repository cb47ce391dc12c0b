/*
 * Serialises a batch of stored event logs into one JSON envelope carrying the application and
 * account ids, with the events grouped by session key. A single builder instance is handed out
 * through a holder class, and one shared Gson does the encoding; it is set up once with a UTC date
 * serializer and an EventLog serializer.
 */
package com.weldedor.nanovisor.analytics.client;

import com.weldedor.common.gson.Gson;
import com.weldedor.common.gson.GsonBuilder;
import com.weldedor.common.util.UtcDateSerializer;
import com.weldedor.nanovisor.analytics.IDataPlatformEnvelopeBuilder;
import com.weldedor.nanovisor.analytics.IEventLog;
import com.weldedor.nanovisor.analytics.ISession;
import com.weldedor.nanovisor.analytics.client.data.EventLog;
import com.weldedor.nanovisor.analytics.client.dto.EnvelopeDto;
import com.weldedor.nanovisor.analytics.client.dto.EventLogSerializer;
import com.weldedor.nanovisor.analytics.client.dto.SessionDto;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class DataPlatformEnvelopeBuilder implements IDataPlatformEnvelopeBuilder {
	
	public static final String TAG = DataPlatformClient.class.getSimpleName();
	
	public static final Gson GSON;
	
	private DataPlatformEnvelopeBuilder() {
	}
	
	static {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new UtcDateSerializer());
		builder.registerTypeAdapter(EventLog.class, new EventLogSerializer());
		GSON = builder.create();
	}
	
	/**
	 * Holder class: the instance is created when getInstance first touches it.
	 */
	public static class Singleton {
		private final static DataPlatformEnvelopeBuilder INSTANCE = new DataPlatformEnvelopeBuilder();
	}
	
	public static IDataPlatformEnvelopeBuilder getInstance() {
		return Singleton.INSTANCE;
	}
		
	/**
	 * Each element must be an EventLog with a non-null session, since the loop casts it and reads
	 * the session key. Example: events A(s1), B(s2), C(s1) become sessions s1 [A, C] then s2 [B];
	 * an empty list yields an envelope with no sessions.
	 */
	@Override
	public String build(List<IEventLog> eventLogList, int applicationId, int accountId) throws JSONException {
		
		EnvelopeDto envelopeDto = new EnvelopeDto();
		
		envelopeDto.applicationId = applicationId;
		envelopeDto.accountId = accountId;
		HashMap<String, SessionDto> sessionsMap = new HashMap<String, SessionDto>();
		
		Iterator<IEventLog> it = eventLogList.iterator();
		
		while ( it.hasNext() ) {

			IEventLog eventLogItem = it.next();
			ISession dpsession = eventLogItem.getSession();
			String dpSessionKey = dpsession.getKey();
			SessionDto sessionDto = sessionsMap.get(dpSessionKey);
			
			if ( sessionDto == null ) {
				// Lazily create the session
				sessionDto = new SessionDto(dpSessionKey);
				envelopeDto.sessionList.add(sessionDto);
				sessionsMap.put(dpSessionKey, sessionDto);
			}

			// We have a valid sessionDto to store this event in
			sessionDto.eventList.add((EventLog)eventLogItem);
			
		}
		
		String json = null;
		
		json = GSON.toJson(envelopeDto);
		return json;
	}
}
