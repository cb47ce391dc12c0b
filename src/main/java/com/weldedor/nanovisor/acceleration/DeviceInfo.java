/*
 * Copies six device and network attributes out of a string map into final fields, looking each one
 * up by a fixed key constant.
 */
package com.weldedor.nanovisor.acceleration;

import java.util.Map;

/**
 * Kind of JSON model/binding for device info.
 *
 */
class DeviceInfo {
	static final String DEVICE_ID = "DEVICE_ID";
	static final String DEVICE_SERIAL = "SERIAL_NO";
	static final String DEVICE_OS = "DEVICE_OS";
	static final String NETWORK_TYPE = "NET_TYPE";
	static final String NETWORK_NAME = "NET_NAME";
	static final String DEVICE_TYPE = "DEV_TYPE";

	final String deviceId;
	final String deviceSerial;
	final String deviceOs;
	final String networkType;
	final String networkName;
	final String deviceType;

	/**
	 * A key absent from the map leaves its field null, and extra keys are ignored. A null map
	 * throws NullPointerException on the first lookup.
	 */
	DeviceInfo(Map<String, String> deviceInfo) {
		deviceId = deviceInfo.get(DEVICE_ID);
		deviceSerial = deviceInfo.get(DEVICE_SERIAL);
		deviceOs = deviceInfo.get(DEVICE_OS);
		networkType = deviceInfo.get(NETWORK_TYPE);
		networkName = deviceInfo.get(NETWORK_NAME);
		deviceType = deviceInfo.get(DEVICE_TYPE);
	}
}
