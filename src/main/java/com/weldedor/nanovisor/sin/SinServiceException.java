package com.weldedor.nanovisor.sin;

/**
 * The SIN service could not be reached or gave no usable reply.
 */
public class SinServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public SinServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
