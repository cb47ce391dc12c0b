package com.weldedor.nanovisor.analytics.metrics;

/**
 * A named debug value.
 */
public class Debug extends Metric {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public Debug(String key, String value) {
		super("debug");
		this.key = key;
		this.value = value;
	}
}
