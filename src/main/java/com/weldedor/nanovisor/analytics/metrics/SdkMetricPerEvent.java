package com.weldedor.nanovisor.analytics.metrics;

import java.util.Date;

/**
 * The SDK build date, added to every event that carries no Sdk metric.
 */
public class SdkMetricPerEvent extends Metric {
	private static final long serialVersionUID = 1L;

	private Date date;

	public SdkMetricPerEvent() {
		super("sdk");
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
