package com.weldedor.nanovisor.analytics.metrics;

/**
 * State of one connection; only the values that changed since the last report are recorded.
 */
public class Connection extends IdentifiableMetric<Connection> {
	private static final long serialVersionUID = 1L;

	private String id;

	public Connection() {
		super("connection");
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Connection extractIdentifiableMetric() {
		Connection result = new Connection();
		result.id = id;
		return result;
	}
}
