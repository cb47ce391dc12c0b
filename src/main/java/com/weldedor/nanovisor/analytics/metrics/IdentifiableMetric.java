package com.weldedor.nanovisor.analytics.metrics;

/**
 * A metric that names the thing it measures: when nothing else changed, its identifying part is
 * still reported.
 */
public abstract class IdentifiableMetric<T extends IdentifiableMetric<T>> extends Metric {
	private static final long serialVersionUID = 1L;

	protected IdentifiableMetric(String metricKey) {
		super(metricKey);
	}

	public abstract T extractIdentifiableMetric();
}
