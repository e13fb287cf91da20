package com.braterel.travelsense.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.JSONConfig;
import com.seltavo.backgroundbeacon.beacon.Beacon;
import com.seltavo.backgroundbeacon.beacon.BeaconManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Forwards beacon scan results to the SensorFilter, either right away when BeaconData reports a
 * relevant change or on a timer that also restarts scanning each tick.
 */
public class BeaconSensor {
    private LocationService mLocationService;
    private BeaconData beaconData;
    private SensorFilter mSensorFilter;
    private BeaconManager beaconManager;
    private List<Beacon> beacons;
    private Logger logger;
    private boolean postBeaconTimerRunning = false,
                    didPostEmpty = false,
                    running = false,
                    pendingStop = false;
    private long    lastScanTime = 0,
                    beaconReportingTimerInterval,
                    currentReportingTimerInterval;
    private int     scansPerReport = 0;
    private long    lastTriggerTime = 0;
    Handler timerHandler = new Handler();
    Runnable postBeaconRunnable = new Runnable() {

        @Override
        public void run() {
            if (postBeaconTimerRunning) {
                // finish ranging if no ranging result happened on the previous interval
                // timer interval * 2 to allow for occasional timing differences
                long lastScannedAgo = System.currentTimeMillis() - lastScanTime;
                // Ranging counts as finished when no result came for about two intervals plus one
                // second; with a 10 s interval that is over 21 s.
                if (lastScannedAgo > (2 * beaconReportingTimerInterval + 1000)) {
                    beaconData.rangingFinished();
                }
                // An empty list is still reported so the filter learns that all beacons are gone.
                if ((scansPerReport > 0) || beaconData.isEmpty()) {
                    // Report beacons if scans happened since the last report,
                    // and also report an empty beacon array
                    mSensorFilter.addBeacons(beaconData.topSorted());
                }
                beaconData.clearObsoleteBeacons();
                // if beaconData is empty, post one last empty report and stop reporting
                if (beaconData.isEmpty()) {
                    // The empty report is sent on two consecutive ticks before reporting stops; a
                    // non-empty tick resets this.
                    if (didPostEmpty) {
                        // prevent posting the empty report multiple times
                        postBeaconTimerRunning = false;
                        if (pendingStop) {
                            // A stop requested by stopIfEmpty while beacons were present is
                            // carried out here once reporting has wound down.
                            stop();
                        }
                    } else {
                        didPostEmpty = true;
                    }
                } else {
                    didPostEmpty = false;
                }
            }
            if (running) {
                // Correct the time interval if the beacon reporting system is off using the time
                // the last scan was triggered.
                // Only do this if it is not the first scan, otherwise it is unknown when the last
                // scan started. Let time passing this scan serve as the basis for future correction
                if (lastTriggerTime > 0) {
                    long lastReportAgo = System.currentTimeMillis() - lastTriggerTime;
                    // The delay is nudged by 5% of the drift each tick. With a 10000 ms target and
                    // a measured 10400 ms, it drops by 20 ms.
                    currentReportingTimerInterval += (long)((beaconReportingTimerInterval - lastReportAgo) * 0.05);
                    // The floor of 1000 ms keeps repeated corrections from driving the delay to
                    // zero or below.
                    if (currentReportingTimerInterval < 1000) currentReportingTimerInterval = 1000;
                }
                // The next tick is scheduled before scanning restarts so the timer keeps running
                // even if the restart is slow.
                timerHandler.postDelayed(postBeaconRunnable, currentReportingTimerInterval);
                // restart scanning with every timer tick
                beaconManager.stopScanning();
                beaconManager.startScanning(beacons);
                lastTriggerTime = System.currentTimeMillis();
                logger.debug("Beacon reporting timer interval: {}ms last scan result: {}s ago; scans per report: {}", currentReportingTimerInterval, (System.currentTimeMillis() - lastScanTime) / 1000, scansPerReport);
                scansPerReport = 0;
            }
        }
    };
    private JSONConfig mJsonConfig;
    private HashMap<UUID, String> regionIds;
    private boolean beaconsAvailable, reportSettings;

    private BroadcastReceiver detectedBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan errors arrive on the same action as results, marked by an "error" extra.
            final String error = intent.getStringExtra("error");
            if (error != null) {
                logger.error(error);
                // Report that beacons are not available, only when the status changes
                if (reportSettings && beaconsAvailable) {
                    beaconsAvailable = false;
                    mJsonConfig.putConfig("beaconsAvailable", false);
                }
            } else {
                scansPerReport ++;
                Beacon detectedBeacon = intent.getParcelableExtra("beacon");
                int distance = intent.getIntExtra("rssi", -1);
                lastScanTime = System.currentTimeMillis();
                // If the UUID is not among the configured regions, the region id passed on is
                // null.
                if (beaconData.scannedBeacon(detectedBeacon, regionIds.get(detectedBeacon.getUUID()), distance)) {
                    // Report if relevant changes happened. Otherwise other sources will determine
                    // report timing
                    mSensorFilter.addBeacons(beaconData.topSorted());
                    // only set scansPerReport to 0 after a report was made
                    scansPerReport = 0;
                }
                // Any result re-arms timer reporting after it stopped on empty data.
                if (!postBeaconTimerRunning){
                    postBeaconTimerRunning = true;
                }
                if (reportSettings) {
                    // Report that beacons are available, only when the status changes
                    if (!beaconsAvailable) {
                        beaconsAvailable = true;
                        mJsonConfig.putConfig("beaconsAvailable", true);
                    }
                }
            }
        }
    };

    public BeaconSensor(LocationService locationService, SensorFilter sensorFilter){
        mLocationService = locationService;
        beaconData = new BeaconData(mLocationService);
        mSensorFilter = sensorFilter;
        logger = LoggerManager.getLogger(BeaconSensor.class);
        mJsonConfig = JSONConfig.getInstance(mLocationService);
        // the configured value is in seconds
        beaconReportingTimerInterval = mJsonConfig.getLongConfig("beaconReportingTimerInterval") * 1000;
        currentReportingTimerInterval = beaconReportingTimerInterval;
        reportSettings = mJsonConfig.getBooleanConfig("reportSettings");
        regionIds = new HashMap<>();

        // The action carries the package prefix so results from another app's scanner are not
        // received.
        ContextCompat.registerReceiver(mLocationService, detectedBeaconReceiver, new IntentFilter(mLocationService.getPackageName() + '.' + "BEACON_SCAN"), ContextCompat.RECEIVER_NOT_EXPORTED);

        beaconManager = BeaconManager.getInstance(mLocationService);

        // Check if the bluetooth is available
        beaconsAvailable = beaconManager.isBluetoothAvailable();
        // Written before regions are read so the stored value is current even when no regions are
        // configured and scanning never starts.
        mJsonConfig.putConfig("beaconsAvailable", beaconsAvailable);
        // Beacon regions are read in the form:
        // "beaconRegions": [{"UUID":"...","id":"..."}, ...]

        JSONArray beaconRegions = mJsonConfig.getArrayConfig("beaconRegions");
        // Length is 0 if the value is null. Zero length ends the processing.
        int arrayLen = beaconRegions != null ? beaconRegions.length() : 0;
        JSONObject beaconJSON;
        // Without configured regions, beacons stays null and start() does nothing.
        if (arrayLen > 0) {
            regionIds.clear();
            beacons = new ArrayList<>();

            for (int i = 0; i < arrayLen; i++) {
                try {
                    beaconJSON = beaconRegions.getJSONObject(i);
                    UUID uuidToAdd = UUID.fromString(beaconJSON.getString("UUID"));
                    regionIds.put(uuidToAdd, beaconJSON.getString("id"));
                    beacons.add(new Beacon(uuidToAdd, null, null));
                } catch (JSONException | IllegalArgumentException e) {
                    logger.error("Error in extracting region elements for beacon {}: {}", i, e.toString());
                }
            }
            start();
        }
    }

    public void start() {
        if (!running) {
            if (beacons != null && beacons.size() > 0) {
                beaconManager.startScanning(beacons);
                timerHandler.postDelayed(postBeaconRunnable, currentReportingTimerInterval);
                running = true;
                logger.debug("BeaconSensor started with beacons: {}", beacons.toString());
            }
        }
        // Calling start always cancels a pending stop, even when already running.
        pendingStop = false;
    }
    public void stop() {
        if (running) {
            // remove obsolete beacons before stopping
            if (!beaconData.isEmpty()) {
                // Ranging is marked finished first so clearObsoleteBeacons can remove the beacons
                // that are no longer seen.
                beaconData.rangingFinished();
                beaconData.clearObsoleteBeacons();
            }
            running = false;
            // The next start measures drift from its own first tick, not from before the stop.
            lastTriggerTime = 0;
            beaconManager.stopScanning();
            timerHandler.removeCallbacks(postBeaconRunnable);
            pendingStop = false;
            logger.debug("BeaconSensor stopped");
        }
    }
    /**
     * Stops the beacon sensor if beaconData is currently empty of beacons, or sets stopping as
     * pending, to be performed when the BeaconData list is found to be empty
      * @return bool of whether beaconsSensor is stopped or not
     */
    public boolean stopIfEmpty() {
        if (beaconData.isEmpty()) {
            stop();
            return true;
        } else {
            pendingStop = true;
            // beaconsSensor still running
            return false;
        }
    }
    public void disconnect() {
        // stop the timers and scanning
        stop();
        mLocationService.unregisterReceiver(detectedBeaconReceiver);
        logger.debug("BeaconSensor disconnected");
    }
}
