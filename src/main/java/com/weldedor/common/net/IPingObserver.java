/*
 * Receives the outcome of PingRequest.executeAsycn on its background thread.
 */
package com.weldedor.common.net;

public interface IPingObserver
{
	public void onComplete(PingRequest request, PingResult result);

	public void onError(PingRequest request, Exception x);
}
