package com.weldedor.nanovisor;

/**
 * Provides callbacks for the application to determine the status of the
 * Nanovisor.
 * <p>
 * Extend this class and override the callbacks of interest; the default
 * implementations do nothing.
 *
 */
public class NanovisorStatusListener 
{
	/**
	 * Called whenever the state of the Nanovisor changes such that the
	 * application's acceleration capabilities are affected.
	 *
	 * @param ready
	 *            indicates whether or not the Nanovisor is in a state to accept
	 *            calls.
	 * @param accelerating
	 *            indicates whether or not the client is currently accelerating
	 * @param reasonCode
	 *            a code indicating the reason why a client may be non-ready or
	 *            non-accelerating.
	 * @param reasonMessage
	 *            a text message describing the reason code.
	 */
	public void onAccelerationStateChanged(boolean ready, boolean accelerating, int reasonCode, String reasonMessage) 
	{
		// NOP
	}

	/**
	 * Called whenever the session ID changes.
	 * @param newSessionID
	 *            the new session ID
	 */
	public void onSessionIdChanged(String newSessionID) 
	{
		// NOP
	}
}
