package com.weldedor.nanovisor.analytics.metrics;

/**
 * The settings the native acceleration core runs with.
 */
public class Configuration extends Metric {
	private static final long serialVersionUID = 1L;

	private Integer logLevel;
	private Integer windowSize;
	private Integer keepAliveInterval;
	private Integer redundancy;
	private Integer rttMCoefficient;
	private Integer rttNCoefficient;
	private Integer zorcMinimumIpg;
	private Integer remotePort;
	private Integer acceleratedPort;
	private Integer serverPadding;
	private Integer serverCapping;
	private Integer serverMeasurementUnit;
	private Integer serverShaperIpg;
	private Integer serverRttFactor;
	private Integer serverPCoefficient;
	private Integer serverNCoefficient;
	private Integer serverWCoefficient;
	private Integer serverIpgUpGravity;
	private Integer serverIpgDownGravity;
	private Integer clientPadding;
	private Integer clientCapping;
	private Integer clientMeasurementUnit;
	private Integer clientShaperIpg;
	private Integer clientRttFactor;
	private Integer clientPCoefficient;
	private Integer clientNCoefficient;
	private Integer clientWCoefficient;
	private Integer clientIpgUpGravity;
	private Integer clientIpgDownGravity;
	private Boolean rttMeasurementsEnabled;
	private Boolean autoHighLowWatermarks;
	private Boolean zorcEnabled;
	private String server;
	private String clientSessionId;
	private String serviceName;
	private String processId;

	public Configuration() {
		super("configuration");
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public void setRedundancy(int redundancy) {
		this.redundancy = redundancy;
	}

	public void setRttMCoefficient(int rttMCoefficient) {
		this.rttMCoefficient = rttMCoefficient;
	}

	public void setRttNCoefficient(int rttNCoefficient) {
		this.rttNCoefficient = rttNCoefficient;
	}

	public void setZorcMinimumIpg(int zorcMinimumIpg) {
		this.zorcMinimumIpg = zorcMinimumIpg;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setAcceleratedPort(int acceleratedPort) {
		this.acceleratedPort = acceleratedPort;
	}

	public void setServerPadding(int serverPadding) {
		this.serverPadding = serverPadding;
	}

	public void setServerCapping(int serverCapping) {
		this.serverCapping = serverCapping;
	}

	public void setServerMeasurementUnit(int serverMeasurementUnit) {
		this.serverMeasurementUnit = serverMeasurementUnit;
	}

	public void setServerShaperIpg(int serverShaperIpg) {
		this.serverShaperIpg = serverShaperIpg;
	}

	public void setServerRttFactor(int serverRttFactor) {
		this.serverRttFactor = serverRttFactor;
	}

	public void setServerPCoefficient(int serverPCoefficient) {
		this.serverPCoefficient = serverPCoefficient;
	}

	public void setServerNCoefficient(int serverNCoefficient) {
		this.serverNCoefficient = serverNCoefficient;
	}

	public void setServerWCoefficient(int serverWCoefficient) {
		this.serverWCoefficient = serverWCoefficient;
	}

	public void setServerIpgUpGravity(int serverIpgUpGravity) {
		this.serverIpgUpGravity = serverIpgUpGravity;
	}

	public void setServerIpgDownGravity(int serverIpgDownGravity) {
		this.serverIpgDownGravity = serverIpgDownGravity;
	}

	public void setClientPadding(int clientPadding) {
		this.clientPadding = clientPadding;
	}

	public void setClientCapping(int clientCapping) {
		this.clientCapping = clientCapping;
	}

	public void setClientMeasurementUnit(int clientMeasurementUnit) {
		this.clientMeasurementUnit = clientMeasurementUnit;
	}

	public void setClientShaperIpg(int clientShaperIpg) {
		this.clientShaperIpg = clientShaperIpg;
	}

	public void setClientRttFactor(int clientRttFactor) {
		this.clientRttFactor = clientRttFactor;
	}

	public void setClientPCoefficient(int clientPCoefficient) {
		this.clientPCoefficient = clientPCoefficient;
	}

	public void setClientNCoefficient(int clientNCoefficient) {
		this.clientNCoefficient = clientNCoefficient;
	}

	public void setClientWCoefficient(int clientWCoefficient) {
		this.clientWCoefficient = clientWCoefficient;
	}

	public void setClientIpgUpGravity(int clientIpgUpGravity) {
		this.clientIpgUpGravity = clientIpgUpGravity;
	}

	public void setClientIpgDownGravity(int clientIpgDownGravity) {
		this.clientIpgDownGravity = clientIpgDownGravity;
	}

	public void setRttMeasurementsEnabled(boolean rttMeasurementsEnabled) {
		this.rttMeasurementsEnabled = rttMeasurementsEnabled;
	}

	public void setAutoHighLowWatermarks(boolean autoHighLowWatermarks) {
		this.autoHighLowWatermarks = autoHighLowWatermarks;
	}

	public void setZorcEnabled(boolean zorcEnabled) {
		this.zorcEnabled = zorcEnabled;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
