package com.weldedor.nanovisor.acceleration;

import com.weldedor.common.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simplified acceleration (downstream/upstream) statistics.
 *
 */
public class AccelerationStatistics {

	private static final String TAG = AccelerationStatistics.class.getSimpleName();

	/**
	 * All sixteen counters are zero. Every field is final, so this one shared instance can never
	 * change.
	 */
	public static final AccelerationStatistics EMPTY = new AccelerationStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0);

	// Downstream:
	/**Bytes received from network*/
	public final long bytesReceived;
	/**Packets received from network*/
	public final long packetsReceived;
	/** Downstream goodput bytes, where goodput is the number of bytes delivered
	 * to user, excluding data dropped by the receiver or corrupted in transit,
	 * protocol headers and retransmitted data.*/
	public final long downstreamGoodPutBytes;
	/** Downstream goodput packets*/
	public final long downstreamGoodPutPackets;
	/**Packets that were lost on way down side, but recovered using Zenith*/
	public final long packetsRecovered;
	/**Bytes that were lost on way down side, but recovered using Zenith*/
	public final long bytesRecovered;
	/**Packets that were lost on way down side, but not recovered using Zenith*/
	public final long packetsLostDownstream;
	/**Packets that were redownloaded outside of ZCL due to cache misses*/
	public final long packetsRedownloaded;
	/**Bytes that were redownloaded outside of ZCL due to cache misses*/
	public final long bytesRedownloaded;

	// Upstream:
	/** Upstream goodput packets*/
	public final long upstreamGoodPutPackets;
	/** Upstream goodput bytes*/
	public final long upstreamGoodPutBytes;
	/**Packets where sent over network (NIC), includes retransmissions*/
	public final long packetsSent;
	/**Bytes where sent over network (NIC), includes retransmissions*/
	public final long bytesSent;
	/**Packets that were retransmitted*/
	public final long packetsResent;
	/**Bytes that were retransmitted*/
	public final long bytesResent;
	/**Packets that were lost on way up side, but not recovered using Zenith*/
	public final long packetsLostUpstream;

	/**
	 * Takes sixteen longs of one type, so swapped arguments still compile. goodPut*In fill the
	 * downstream fields and goodPut*Out fill the upstream ones. Downstream goodput comes
	 * bytes-then-packets, while upstream goodput comes packets-then-bytes.
	 */
	public AccelerationStatistics(long bytesReceived, long packetsReceived,
		long goodPutBytesIn, long goodPutPacketsIn, long packetsRecovered, long bytesRecovered, long packetsLostDownstream,
		long packetsRedownloaded, long bytesRedownloaded, long goodPutPacketsOut, long goodPutBytesOut, long packetsSent,
		long bytesSent, long packetsResent, long bytesResent, long packetsLostUpstream) {
		this.bytesReceived = bytesReceived;
		this.packetsReceived = packetsReceived;
		this.downstreamGoodPutBytes = goodPutBytesIn;
		this.downstreamGoodPutPackets = goodPutPacketsIn;
		this.packetsRecovered = packetsRecovered;
		this.bytesRecovered = bytesRecovered;
		this.packetsLostDownstream = packetsLostDownstream;
		this.packetsRedownloaded = packetsRedownloaded;
		this.bytesRedownloaded = bytesRedownloaded;

		this.upstreamGoodPutPackets = goodPutPacketsOut;
		this.upstreamGoodPutBytes = goodPutBytesOut;
		this.packetsSent = packetsSent;
		this.bytesSent = bytesSent;
		this.packetsResent = packetsResent;
		this.bytesResent = bytesResent;
		this.packetsLostUpstream = packetsLostUpstream;
	}

	/**
	 * Renders every counter as a JSON object whose keys are the field names. If JSONException is
	 * thrown, it falls back to Object.toString and logs, so it never throws.
	 */
	@Override
	public String toString() {
		String value;
		try {
			JSONObject json = new JSONObject();
			json.put("bytesReceived", bytesReceived);
			json.put("packetsReceived", packetsReceived);
			json.put("downstreamGoodPutBytes", downstreamGoodPutBytes);
			json.put("downstreamGoodPutPackets", downstreamGoodPutPackets);
			json.put("packetsRecovered", packetsRecovered);
			json.put("bytesRecovered", bytesRecovered);
			json.put("packetsLostDownstream", packetsLostDownstream);
			json.put("packetsRedownloaded", packetsRedownloaded);
			json.put("bytesRedownloaded", bytesRedownloaded);

			json.put("upstreamGoodPutPackets", upstreamGoodPutPackets);
			json.put("upstreamGoodPutBytes", upstreamGoodPutBytes);
			json.put("packetsSent", packetsSent);
			json.put("bytesSent", bytesSent);
			json.put("packetsResent", packetsResent);
			json.put("bytesResent", bytesResent);
			json.put("packetsLostUpstream", packetsLostUpstream);

			value = json.toString();
		} catch (JSONException e) {
			// The fallback is assigned first so the log message can include it.
			value = super.toString();
			Log.error(TAG, "Failed to format data as JSON[%s]", e, value);
		}
		return value;
	}
}
