/*
 * Checks that beacon advertisements delivered through the test host are filtered, reported to
 * JavaScript, stored, and used to pause location updates. It also checks that a switched-off
 * Bluetooth adapter is recorded in the configuration. Both tests start tracking through the base
 * class first, so the module is connected and the history permission is on before any beacon or
 * adapter state is checked.
 */
package com.braterel.travelsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.util.JSONConfig;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

/** Beacon advertisements through BeaconManager and the beacon sensor. */
public class BeaconScanningTest extends TravelSenseTestBase {

    @Test
    public void transitBeaconIsReportedStoredAndPausesLocation() {
        startTracking();
        host.deliverActivity(DetectedActivity.IN_VEHICLE, 90, System.currentTimeMillis());
        // The vehicle activity alone wakes location updates at a 60 s interval; the beacon below
        // then puts them back to sleep.
        assertEquals("status_msg LocationRequest: Awake int:60s", last("status_msg"));

        // An advertisement whose UUID is not TRANSIT_UUID sends no beacon event, even with the
        // same major, minor and signal strength.
        host.deliverBeacon("0aa1b2c3-0000-4000-8000-000000000001", 2, 1234, -60);
        assertNull(last("beacon"));

        // The same major and minor under TRANSIT_UUID are reported as TRANSIT and stored as a
        // single row.
        host.deliverBeacon(TRANSIT_UUID, 2, 1234, -60);
        assertTrue(last("beacon").contains("\"identifier\":\"TRANSIT\",\"major\":2,\"minor\":1234"));
        assertEquals(1, DAOFactory.createBeaconDAO(host.app).beaconsCount());
        assertEquals("status_msg LocationRequest: Sleep", last("status_msg"));
    }

    @Test
    public void bluetoothOffIsRecordedAsNoBeacons() {
        // The adapter is switched off before tracking starts, so the startup check already sees it
        // off.
        shadowOf(host.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        startTracking();
        assertFalse(JSONConfig.getInstance(host.app).getBooleanConfig("beaconsAvailable"));
        assertEquals(2, JSONConfig.getInstance(host.app).hasParameter("beaconsAvailable"));
    }
}
