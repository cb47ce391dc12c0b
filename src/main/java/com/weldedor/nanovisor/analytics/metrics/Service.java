package com.weldedor.nanovisor.analytics.metrics;

/**
 * A service policy decision (DPR_ON/DPR_OFF) with its reason.
 */
public class Service extends Metric {
	private static final long serialVersionUID = 1L;

	private String policy;
	private String reason;
	private String detail;

	public Service() {
		super("service");
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
