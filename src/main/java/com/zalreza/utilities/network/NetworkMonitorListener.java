/*
 * Callbacks for network connectivity being lost, established, or still being checked.
 */
package com.zalreza.utilities.network;

public interface NetworkMonitorListener {

	void connectionLost();

	void connectionEstablished();

	void connectionCheckInProgress();

}
