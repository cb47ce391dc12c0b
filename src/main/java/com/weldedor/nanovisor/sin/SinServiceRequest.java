package com.weldedor.nanovisor.sin;

/**
 * Base of the request bodies sent to the SIN service as JSON.
 */
public class SinServiceRequest {
	public SinServiceRequest() {
	}
}
