/*
 * Maps numeric interface address-type codes to constants with display names; lookup is a linear
 * search by code.
 */
package com.weldedor.common.net;

public enum InterfaceAddressType
{
	UNKNOWN(-1, "Unknown"), PERMANENT(0, "Permanent"), RANDOM(1, "Random"), CLONED(2, "Cloned"), ASSIGNED(3,
			"Assigned");

	public final int code;
	public final String name;

	InterfaceAddressType(int code, String name)
	{
		this.code = code;
		this.name = name;
	}

	/**
	 * Returns null, not UNKNOWN, for a code with no constant: valueOf(3) gives ASSIGNED,
	 * valueOf(7) gives null.
	 */
	public static InterfaceAddressType valueOf(int addressType)
	{
		return valueOf(addressType, null);
	}

	public static InterfaceAddressType valueOf(int addressType, InterfaceAddressType defaultType)
	{
		for (InterfaceAddressType intefaceAddressType : InterfaceAddressType.values())
		{
			if (intefaceAddressType.code == addressType)
			{
				return intefaceAddressType;
			}
		}

		return defaultType;
	}

	public String toString()
	{
		// Returns the display name, for example "Random", not the constant name.
		return name;
	}
}
