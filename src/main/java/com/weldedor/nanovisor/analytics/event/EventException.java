package com.weldedor.nanovisor.analytics.event;

/**
 * An application event that cannot be reported as it stands.
 */
public class EventException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventException(String message) {
		super(message);
	}
}
