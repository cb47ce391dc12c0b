/*
 * Receives notifications of what triggered a transmission, as one of five reasons.
 */
package com.weldedor.nanovisor.analytics;

public interface ITransmissionService {

	public static enum TriggerType {
		SESSION_START,
		NEW_EVENT,
		NETWORK_UP,
		RETRY,
		FLUSH,
	}
	
	void onTriggered(TriggerType type);

}
