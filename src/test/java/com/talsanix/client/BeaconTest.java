package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsanix.client.entities.MonitorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    /** Flags, then Apple manufacturer data: 0x02 0x15, UUID, major, minor, measured power. */
    static byte[] iBeaconRecord(int major, int minor, int power) {
        byte[] r = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) power;
        return r;
    }

    @Test
    public void aMonitoredBeaconIsParsedAndReported() {
        BluetoothAdapter adapter = ((BluetoothManager) sdk.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        sdk.server.addMonitoredBeacon(new JsonParser().parse("{\"beacon_type\":\"ibeacon\",\"beacon\":{\"uuid\":\"" + UUID
                + "\",\"major\":7,\"minor\":-1},\"report_to_server\":true,\"notify_client\":false,\"priority\":1}").getAsJsonObject(), 40.75, -73.98);
        // the beacon in range; the scanner reports it once a scan with a matching filter runs
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("C4:7C:8D:6A:00:01"),
                ScanRecord.parseFromBytes(iBeaconRecord(7, 1234, -59)), -61, System.nanoTime()));
        sdk.activateAndLogIn();
        LocationManager lm = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, LocationTest.fix(LocationManager.NETWORK_PROVIDER, 40.7501, -73.9801, 20f, System.currentTimeMillis()));
        sdk.deliverToSdk();
        // the fetched filters start a scan; the beacon it sees is handed back to the SDK and stored
        SdkHarness.await(() -> {
            sdk.deliverToSdk();
            return PersistentData.getInstance(sdk.app).getSerialNum(MonitorType.Beacons) > 0;
        });
        sdk.runJob("com.talsanix.action.MONITOR_REPORT");

        SdkHarness.await(() -> !sdk.server.monitors("beacon_scan").isEmpty());
        JsonObject value = sdk.server.monitors("beacon_scan").get(0).getAsJsonObject("value");
        assertEquals("ibeacon", value.get("beacon_type").getAsString());
        assertTrue(value.get("report_to_server").getAsBoolean());
        JsonObject beacon = value.getAsJsonObject("beacon");
        assertEquals(UUID, beacon.get("uuid").getAsString());
        assertEquals(7, beacon.get("major").getAsInt());
        assertEquals(1234, beacon.get("minor").getAsInt());
        assertEquals(-59, beacon.get("txpower").getAsInt());
        assertEquals(-61, beacon.get("rssi").getAsInt());
        assertEquals("C4:7C:8D:6A:00:01", beacon.get("macaddress").getAsString());
    }
}
