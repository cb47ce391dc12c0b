package com.weldedor.common.net;

import java.net.InetSocketAddress;

/**
 * A Wi-Fi network's proxy: address and exclusion list; NO_PROXY when it has none.
 */
public class ProxySetting {
	public static final ProxySetting NO_PROXY = new ProxySetting(null, null);

	public final InetSocketAddress address;
	public final String exclusionList;

	public ProxySetting(InetSocketAddress address, String exclusionList) {
		this.address = address;
		this.exclusionList = exclusionList;
	}

	@Override
	public String toString() {
		return address == null ? "NO_PROXY" : address.getHostString() + ":" + address.getPort() + " exclude[" + exclusionList + "]";
	}
}
