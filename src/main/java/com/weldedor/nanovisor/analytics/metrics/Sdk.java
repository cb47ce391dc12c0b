package com.weldedor.nanovisor.analytics.metrics;

import java.util.Date;

/**
 * The SDK build and the native proxy version.
 */
public class Sdk extends Metric {
	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private String releaseLevel;
	private Integer build;
	private Date date;
	private Integer proxyMajorVersion;
	private Integer proxyMinorVersion;

	public Sdk() {
		super("sdk");
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setReleaseLevel(String releaseLevel) {
		this.releaseLevel = releaseLevel;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setProxyMajorVersion(int proxyMajorVersion) {
		this.proxyMajorVersion = proxyMajorVersion;
	}

	public void setProxyMinorVersion(int proxyMinorVersion) {
		this.proxyMinorVersion = proxyMinorVersion;
	}
}
