package com.weldedor.nanovisor.analytics.metrics;

/**
 * An error message, with details and backtrace.
 */
public class Error extends Metric {
	private static final long serialVersionUID = 1L;

	private final String message;

	public Error(String message) {
		super("error");
		this.message = message;
	}
}
