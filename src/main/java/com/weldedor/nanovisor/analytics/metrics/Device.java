package com.weldedor.nanovisor.analytics.metrics;

import android.content.Context;
import android.location.Location;

import com.weldedor.common.util.AndroidUtil;
import com.weldedor.common.util.UniqueDevIDFactory;

/**
 * The device: its identity and OS, or a location fix.
 */
public class Device extends Metric {
	private static final long serialVersionUID = 1L;

	private String id;
	private String serial;
	private String os;
	private String model;
	private Double latitude;
	private Double longitude;
	private Float accuracy;

	public Device() {
		super("device");
	}

	public void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
	}

	public static Device getDeviceMetrics(Context context) {
		Device device = new Device();
		device.id = new UniqueDevIDFactory(context).getDeviceID();
		device.serial = AndroidUtil.getSerialNumber();
		device.os = AndroidUtil.getDeviceOs();
		device.model = AndroidUtil.getDeviceModel();
		return device;
	}
}
