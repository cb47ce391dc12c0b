package com.weldedor.nanovisor.analytics.metrics;

/**
 * The network the device is on.
 */
public class Network extends Metric {
	private static final long serialVersionUID = 1L;

	private String type;
	private String mode;
	private String carrierName;
	private Boolean carrierRoam;
	private String wifiSsid;

	public Network() {
		super("network");
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public void setCarrierRoam(boolean carrierRoam) {
		this.carrierRoam = carrierRoam;
	}

	public void setWifiSsid(String wifiSsid) {
		this.wifiSsid = wifiSsid;
	}
}
