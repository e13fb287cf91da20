package com.seltavo.backgroundbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for iBeacon advertisements with Android's BluetoothLeScanner. Each one whose proximity
 * UUID is wanted is reported within the app on the action "[package].BEACON_SCAN" with the extras
 * "beacon" and "rssi"; a scan that cannot run is reported on the same action with "error".
 */
public class BeaconManager {
    /**
     * The Bluetooth company id under which iBeacon data sits in the manufacturer-specific data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final int IBEACON_TYPE = 0x02;
    /**
     * 0x15 = 21 bytes follow the two header bytes: a 16-byte UUID, 2 bytes major, 2 minor and 1
     * power, 23 bytes in all.
     */
    private static final int IBEACON_LENGTH = 0x15;

    private static BeaconManager instance;

    private final Context context;
    private final String action;
    private final Set<UUID> wantedUUIDs = new HashSet<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                report(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            sendError("Beacon scan failed with code " + errorCode);
        }
    };

    private BeaconManager(Context context) {
        this.context = context;
        this.action = context.getPackageName() + ".BEACON_SCAN";
    }

    public static synchronized BeaconManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // activity.
            instance = new BeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Scans for the UUIDs of the given beacons; their major and minor are not filtered on.
     */
    public void startScanning(List<Beacon> beacons) {
        // Each start replaces the wanted set rather than adding to it.
        wantedUUIDs.clear();
        for (Beacon beacon : beacons) {
            wantedUUIDs.add(beacon.getUUID());
        }
        BluetoothAdapter adapter = getAdapter();
        // getBluetoothLeScanner gives null while Bluetooth is off, so a missing adapter and a
        // disabled one end in the same error.
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            sendError("Bluetooth is off or missing");
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // A null filter list means every advertisement arrives. The UUID lies inside
            // manufacturer data, so report does the matching.
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            // Cleared so that stopScanning does not try to stop a scan that never started.
            scanner = null;
            sendError("No permission to scan for beacons: " + e.getMessage());
        }
    }

    public void stopScanning() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // Bluetooth went off or the permission was taken away: the scan has ended anyway.
            }
            scanner = null;
        }
    }

    private void report(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A record without Apple data yields null, and parseIBeacon returns null for it.
        Beacon beacon = record != null ? parseIBeacon(record.getManufacturerSpecificData(APPLE_COMPANY_ID)) : null;
        if (beacon == null || !wantedUUIDs.contains(beacon.getUUID())) {
            return;
        }
        beacon.setDeviceAddress(result.getDevice().getAddress());
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("beacon", beacon);
        intent.putExtra("rssi", result.getRssi());
        context.sendBroadcast(intent);
    }

    private void sendError(String error) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("error", error);
        context.sendBroadcast(intent);
    }

    /**
     * Apple's iBeacon data: type 0x02, length 0x15, the 16-byte proximity UUID, major, minor and
     * the measured power at 1 m; null for any other data.
     */
    static Beacon parseIBeacon(byte[] data) {
        if (data == null || data.length < 23 || data[0] != IBEACON_TYPE || data[1] != IBEACON_LENGTH) {
            return null;
        }
        // This skips the type and length bytes. The 21 bytes read big-endian: UUID as two longs,
        // then major, minor and power.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        // Masking reads major and minor as unsigned, 0 to 65535; the bytes 0xFF 0xFE give 65534,
        // not -2.
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        // The power stays a signed byte, so 0xC5 reads as -59.
        int txPower = buffer.get();
        return new Beacon(uuid, major, minor, txPower);
    }
}
