/*
 * Enumerates network types with unique numeric codes and display names, looked up by code with an
 * optional fallback. isRadioNetwork treats every non-negative code, plus CELL, as a radio network.
 */
package com.weldedor.common.net;

public enum NetworkType
{
	NONE(-1, "No Network"),

	UNKNOWN(0, "UNKNOWN"),

	GPRS(1, "GPRS"),

	EDGE(2, "EDGE"),

	UMTS(3, "WCDMA"),

	CDMA(4, "CDMA"),

	EVDO_0(5, "CDMAEVDOREV0"),

	EVDO_A(6, "CDMAEVDOREVA"),

	EVDO_B(12, "CDMAEVDOREVB"),

	RTT(7, "1XRTT"),

	HSDPA(8, "HSDPA"),

	HSUPA(9, "HSUPA"),

	HSPA(10, "HSPA"),

	HSPAP(15, "HSPAP"),

	IDEN(11, "IDEN"),

	LTE(13, "LTE"),

	EHRPD(14, "EHRPD"),

	GSM(16, "GPRS"),

	IWLAN(18, "IWLAN"),

	TD_SCDMA(17, "TDSCDMA"),

	WIFI(-2, "wifi"),

	BLUETOOTH(-3, "bluetooth"),

	ETHERNET(-4, "ethernet"),

	CELL(-5, "cell"),

	WIMAX(-6, "wimax");

	public final int code;
	/**
	 * Display names are not unique: GSM and GPRS both show "GPRS", so toString cannot be mapped
	 * back to a constant.
	 */
	public final String name;

	private NetworkType(int code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public static NetworkType valueOf(int networkType)
	{
		return valueOf(networkType, null);
	}

	/**
	 * Because codes are unique, declaration order does not change the match; an unmatched code
	 * returns defaultType, which is null in the one-argument form.
	 */
	public static NetworkType valueOf(int networkType, NetworkType defaultType)
	{
		for (NetworkType intefaceAddressType : NetworkType.values())
		{
			if (intefaceAddressType.code == networkType)
			{
				return intefaceAddressType;
			}
		}

		return defaultType;
	}

	public boolean isRadioNetwork()
	{
		// UNKNOWN (0) counts as radio while NONE (-1) does not; CELL (-5) is the only negative
		// code that does.
		return (code >= 0 || code == CELL.code);
	}

	public String toString()
	{
		return name;
	}
}
