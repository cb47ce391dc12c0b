package com.weldedor.common.net;

import com.weldedor.common.gson.JsonObject;
import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.common.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads attributes of one interface from its folder under /sys/class/net. Each getter rereads its
 * file on every call. Failures are logged at verbose level and returned as null (UNKNOWN for the
 * address type) instead of being thrown.
 */
public class NetworkInterface
{
	private static final String TAG = NetworkInterface.class.getSimpleName();

	/**
	 * Interface names are resolved as subfolders here, and getAllNetworkInterfaces lists this
	 * folder directly.
	 */
	private static final File SYS_CLASS_NET_FOLDER = new File("/sys/class/net/");

	private static final String INTERFACE_ADDRESS_TYPE = "/addr_assign_type";
	private static final String INTERFACE_ADDRESS_LENGTH = "addr_len";
	private static final String INTERFACE_ADDRESS = "address";
	private static final String BROADCAST_ADDRESS = "broadcast";
	private static final String PHYSICAL_LINK_STATE = "carrier";
	private static final String DEVICE_ID = "dev_id";
	private static final String DORMANT_INTERFACE = "dormant";
	private static final String DUPLEX_MODE = "duplex";
	private static final String INTERFACE_FLAGS = "flags";
	private static final String INTERFACE_ALIAS_NAME = "ifalias";
	private static final String INTERFACE_INDEX = "ifindex";
	private static final String LINK_MODE = "link_mode";
	private static final String MTU = "mtu";
	private static final String NETWORK_DEVICE_GROUP = "netdev_group";
	private static final String PHYSICAL_PORT_IDENTIFIER = "phys_port_id";
	private static final String INTERFACE_SPEED = "speed";
	private static final String TRANSMIT_QUEUE_LENGTH = "tx_queue_len";
	private static final String PROTOCOL_TYPE = "type";

	/**
	 * The constructor checked that this was a directory when the object was made.
	 */
	private final File baseFolder;

	/**
	 * Reads the first line of the named file and converts it with Convert. IO errors propagate to
	 * the calling getter's catch.
	 */
	private Integer readIntegerValue(String parameter) throws FileNotFoundException, IOException
	{
		return Convert.toInteger(IOUtil.readLine(new File(baseFolder, parameter).getAbsolutePath()));
	}

	// Returns true if the value read is non-zero
	private boolean readBooleanValue(String parameter) throws FileNotFoundException, IOException
	{
		// If readIntegerValue yields null, unboxing here throws NullPointerException, which the
		// public getters catch and return as null.
		return readIntegerValue(parameter) != 0;
	}

	/**
	 * Reads the network interface address type from the {@link NetworkInterface#baseFolder}.
	 * <p />
	 * If the best effort to return the correct address type fails, {@link InterfaceAddressType#UNKNOWN}
	 * is returned.
	 * 
	 * @return The network interface address type.
	 */
	public InterfaceAddressType getInterfaceAddressType()
	{
		// Starting at UNKNOWN means a failed read, a null value or an unlisted code all give
		// UNKNOWN, so this never returns null.
		InterfaceAddressType addressType = InterfaceAddressType.UNKNOWN;

		try
		{
			Integer addressTypeCode = readIntegerValue(INTERFACE_ADDRESS_TYPE);

			if (addressTypeCode != null)
			{
				addressType = InterfaceAddressType.valueOf(addressTypeCode, InterfaceAddressType.UNKNOWN);
			}
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface address type", x);
		}

		return addressType;
	}

	/**
	 * Gets the address length of the network interface from the {@link NetworkInterface#baseFolder}.
	 * 
	 * @return The address length of the interface.
	 */
	public Integer getInterfaceAddressLength()
	{
		Integer addressLength = null;

		try
		{
			addressLength = readIntegerValue(INTERFACE_ADDRESS_LENGTH);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface address length", x);
		}

		return addressLength;
	}

	/**
	 * Gets the InterfaceAddress of the network interface from the {@link NetworkInterface#baseFolder}.
	 * 
	 * @return The InterfaceAddress of the interface.
	 */
	public String getInterfaceAddress()
	{
		String interfaceAddress = null;

		try
		{
			interfaceAddress = IOUtil.readLine(new File(baseFolder, INTERFACE_ADDRESS).getAbsolutePath());
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface address", x);
		}

		return interfaceAddress;
	}

	/**
	 * Gets the Broadcast Address of the network interface from the {@link NetworkInterface#baseFolder}.
	 * 
	 * @return The Broadcast Address of the interface.
	 */
	public String getBroadcastAddress()
	{
		String broadcastAddress = null;

		try
		{
			broadcastAddress = IOUtil.readLine(new File(baseFolder, BROADCAST_ADDRESS).getAbsolutePath());
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface broadcast address", x);
		}

		return broadcastAddress;
	}

	/**
	 * Reads the physical link state of the network interface.
	 * 
	 * @return {@code true} if the physical link is connected and the state was read, {@code false} if the link is disconnected and the state was read, {@code null} if the state was not read.
	 */
	public Boolean isPhysicalLinkUp()
	{
		Boolean physicalLinkState = null;

		try
		{
			physicalLinkState = readBooleanValue(PHYSICAL_LINK_STATE);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read the physical link state", x);
		}

		return physicalLinkState;
	}

	/**
	 * Gets the device identifier of the network interface from the {@link NetworkInterface#baseFolder}.
	 * 
	 * @return The device identifier of the interface.
	 */
	public Integer getDeviceIdentifier()
	{
		Integer deviceIdentifier = null;

		try
		{
			// Parses the file inline instead of through readIntegerValue, with the same outcome.
			deviceIdentifier = Convert.toInteger(IOUtil.readLine(new File(baseFolder, DEVICE_ID).getAbsolutePath()));
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface address length", x);
		}

		return deviceIdentifier;
	}

	/**
	 * Reads the dormant state of the network interface.
	 * 
	 * @return {@code true} if the interface is dormant, {@code false} if the interface is not dormant and {@code null} if the state was not read.
	 */
	public Boolean isDormant()
	{
		Boolean isDormant = null;

		try
		{
			isDormant = readBooleanValue(DORMANT_INTERFACE);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to check if interface is dormant", x);
		}

		return isDormant;
	}

	/**
	 * Reads if the network interface is in full duplex.
	 * 
	 * @return {@code true} if the interface is in full duplex mode, {@code false} if the interface is in half duplex mode and {@code null} if the state was not read.
	 */
	public Boolean isFullDuplex()
	{
		Boolean isFullDuplex = null;

		try
		{
			// Any value other than "full" in any case, such as "half", gives false. Null is
			// returned only when the read throws.
			isFullDuplex = "full".equalsIgnoreCase(IOUtil.readLine(new File(baseFolder, DUPLEX_MODE).getAbsolutePath()));
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to check if interface is fully duplex", x);
		}

		return isFullDuplex;
	}

	/**
	 * Gets the interface flags of the network interface from the {@link NetworkInterface#INTERFACE_FLAGS} file.
	 * 
	 * @return The integer value of the interface flag.
	 */
	public Integer getFlags()
	{
		Integer addressFlags = null;

		try
		{
			addressFlags = readIntegerValue(INTERFACE_FLAGS);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface flags", x);
		}

		return addressFlags;
	}

	/**
	 * Gets the alias name of the network interface from the {@link NetworkInterface#INTERFACE_ALIAS_NAME} file.
	 * 
	 * @return The alias name of the interface.
	 */
	public String getAliasName()
	{
		String aliasName = null;

		try
		{
			aliasName = IOUtil.readLine(new File(baseFolder, INTERFACE_ALIAS_NAME).getAbsolutePath());
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface alias name", x);
		}

		return aliasName;
	}

	/**
	 * Gets the interface index of the network interface from the {@link NetworkInterface#INTERFACE_INDEX} file.
	 * 
	 * @return The integer value of the interface index.
	 */
	public Integer getIndex()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(INTERFACE_INDEX);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface index", x);
		}

		return interfaceIndex;
	}

	/**
	 * Checks the link mode of the network interface from the {@link NetworkInterface#LINK_MODE} file.
	 * 
	 * @return {@code true} if the link mode reads a non-zero value, {@code false} if it reads zero and {@code null} if it was not read.
	 */
	public Boolean isDormantLinkMode()
	{
		Boolean isDormant = null;

		try
		{
			// Reads the numeric link mode code. Non-zero gives true, zero gives false, and null is
			// returned when the read or the conversion fails.
			isDormant = readBooleanValue(LINK_MODE);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to check interface link mode", x);
		}

		return isDormant;
	}

	/**
	 * Gets the MTU of the network interface from the {@link NetworkInterface#MTU} file.
	 * 
	 * @return The integer value of the interface MTU.
	 */
	public Integer getMtu()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(MTU);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface MTU", x);
		}

		return interfaceIndex;
	}

	/**
	 * Gets the interface device group of the network interface from the {@link NetworkInterface#NETWORK_DEVICE_GROUP} file.
	 * 
	 * @return The integer value of the network device group interface.
	 */
	public Integer getDeviceGroup()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(NETWORK_DEVICE_GROUP);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface network device group", x);
		}

		return interfaceIndex;
	}

	/**
	 * Gets the interface physical port identifier of the network interface from the {@link NetworkInterface#PHYSICAL_PORT_IDENTIFIER} file.
	 * 
	 * @return The port identifier.
	 */
	public String getPhysicalPortIdentifier()
	{
		String physicalPortIdentifier = null;

		try
		{
			physicalPortIdentifier = IOUtil.readLine(new File(baseFolder, PHYSICAL_PORT_IDENTIFIER).getAbsolutePath());
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface physical port identifier", x);
		}

		return physicalPortIdentifier;
	}

	/**
	 * Gets the speed of the network interface from the {@link NetworkInterface#INTERFACE_SPEED} file.
	 * 
	 * @return The integer value of the interface speed.
	 */
	public Integer getSpeed()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(INTERFACE_SPEED);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface speed", x);
		}

		return interfaceIndex;
	}

	/**
	 * Gets the interface transmit queue length of the network interface from the {@link NetworkInterface#TRANSMIT_QUEUE_LENGTH} file.
	 * 
	 * @return The integer value of the interface transmit queue length.
	 */
	public Integer getTranmitQueueLength()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(TRANSMIT_QUEUE_LENGTH);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface transmit queue length", x);
		}

		return interfaceIndex;
	}

	/**
	 * Gets the interface protocol type of the network interface from the {@link NetworkInterface#PROTOCOL_TYPE} file.
	 * 
	 * @return The code of the interface protocol type.
	 */
	public Integer getProtocolType()
	{
		Integer interfaceIndex = null;

		try
		{
			interfaceIndex = readIntegerValue(PROTOCOL_TYPE);
		}
		catch (Exception x)
		{
			Log.verbose(TAG, "Failed to read network interface protocol type", x);
		}

		return interfaceIndex;
	}

	/**
	 * Refuses a path that is not a directory, so no instance exists for an interface absent at
	 * creation. The unchecked exception reaches callers of both constructors.
	 */
	private NetworkInterface(File networkInterfaceFolder)
	{
		if (!networkInterfaceFolder.isDirectory())
		{
			throw new IllegalArgumentException("Invalid network interface: " + networkInterfaceFolder);
		}

		this.baseFolder = networkInterfaceFolder;
	}

	/**
	 * For example, "wlan0" resolves to /sys/class/net/wlan0. An unknown name throws
	 * IllegalArgumentException.
	 */
	public NetworkInterface(String name)
	{
		this(new File(SYS_CLASS_NET_FOLDER, name));
	}

	public String getName()
	{
		return baseFolder.getName();
	}

	/**
	 * Checked at call time because the constructor verified the folder only once. An interface
	 * removed later makes this false.
	 */
	public boolean isFound()
	{
		return baseFolder.exists();
	}

	public JsonObject toJsonObject()
	{
		JsonObject nicJson = new JsonObject();

		nicJson.addProperty("name", getName());

		// When the folder is gone, only name and found are written, so readers must treat every
		// other key as optional.
		boolean found = isFound();

		nicJson.addProperty("found", found);

		if (found)
		{
			// getInterfaceAddressType never returns null, so this toString call cannot throw.
			nicJson.addProperty("addressType", getInterfaceAddressType().toString());
			// Any of the following values may be null when its file could not be read.
			nicJson.addProperty("interfaceAddress", getInterfaceAddress());
			nicJson.addProperty("broadcasAddress", getBroadcastAddress());
			nicJson.addProperty("alias", getAliasName());
			nicJson.addProperty("physicalPortId", getPhysicalPortIdentifier());
			nicJson.addProperty("deviceGroup", getDeviceGroup());
			nicJson.addProperty("deviceId", getDeviceIdentifier());
			nicJson.addProperty("flags", getFlags());
			nicJson.addProperty("index", getIndex());
			nicJson.addProperty("mtu", getMtu());
			nicJson.addProperty("protocolType", getProtocolType());
			nicJson.addProperty("speed", getSpeed());
			nicJson.addProperty("txQueueLength", getTranmitQueueLength());
			nicJson.addProperty("addressLength", getInterfaceAddressLength());
		}

		return nicJson;
	}

	public String toString()
	{
		// Builds the JSON on every call, which rereads every sysfs file of the interface.
		return toJsonObject().toString();
	}

	/**
	 * Gets a list of all the network interfaces existing in {@link NetworkInterface#SYS_CLASS_NET_FOLDER}.
	 * 
	 * @return A list of all network interfaces.
	 */
	public static List<NetworkInterface> getAllNetworkInterfaces()
	{
		List<NetworkInterface> interfaceList = new ArrayList<NetworkInterface>();

		// listFiles returns null when the folder is missing or unreadable, which yields an empty
		// list.
		File[] subFolders = SYS_CLASS_NET_FOLDER.listFiles();

		if (subFolders != null)
		{
			for (File f : subFolders)
			{
				// Entries that do not resolve to a directory, such as plain files, are skipped. The
				// list keeps listFiles order, which is unsorted.
				if (!f.isDirectory())
				{
					continue;
				}

				NetworkInterface nic = new NetworkInterface(f);

				interfaceList.add(nic);
			}
		}

		return interfaceList;
	}
}
