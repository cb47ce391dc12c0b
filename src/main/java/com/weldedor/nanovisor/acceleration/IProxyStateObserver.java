package com.weldedor.nanovisor.acceleration;

/**
 * AccelerationState change listener.
 *
 */
public interface IProxyStateObserver {

	/**
	 * Called when Zenith proxy is successfully started or stopped, knowing destination
	 * host and/or port.
	 */
	void onAccelerationStateChanged(AccelerationState State, String accelUrlHost, String sessionId);

}
