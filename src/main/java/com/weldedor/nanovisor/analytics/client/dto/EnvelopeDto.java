package com.weldedor.nanovisor.analytics.client.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of one upload to the collector: the application, the account and the events by session.
 */
public class EnvelopeDto {
	public int applicationId;
	public int accountId;
	public List<SessionDto> sessionList = new ArrayList<SessionDto>();
}
