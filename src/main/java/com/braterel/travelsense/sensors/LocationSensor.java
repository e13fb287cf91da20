/*
 * Requests fused location updates that arrive as broadcasts to a PendingIntent, receives them in a
 * receiver private to the app, and hands each batch of locations to the shared SensorFilter.
 * StateManager and SensorController push sleep, mobility and beacon changes in through setSleep,
 * setMobilityState and noBeacons. These share the isSleeping, noBeaconsHeard and awakeInterval
 * fields, and all of them go through locationRequest. That method re-issues the request on the
 * same PendingIntent, either at high-accuracy priority with the interval for the current mobility
 * or at no-power priority. disconnect undoes the receiver registration and the update request made
 * by the constructor.
 */
package com.braterel.travelsense.sensors;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.StateManager;
import com.braterel.travelsense.util.TSMobilityState;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.slf4j.Logger;

public class LocationSensor {
    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    //tuning parameters
    private final int AWAKE_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    private final int SLEEP_PRIORITY = LocationRequest.PRIORITY_NO_POWER;
    /**
     * Intervals in milliseconds, read from config as seconds and multiplied by 1000. awakeInterval
     * holds whichever of the other three the current mobility state selected, and starts at the
     * stationary one.
     */
    private int stationaryInterval, slowInterval, fastInterval, awakeInterval;
    /**
     * Both flags start as if asleep with no beacons heard, which matches the no-power request the
     * constructor issues.
     */
    private boolean isSleeping = true;
    private boolean noBeaconsHeard = true;
    private LocationRequest mLocationRequest;
    private PendingIntent mCallbackIntent;
    private Logger logger;
    private SensorFilter mSensorFilter;
    private LocationService mLocationService;
    private String detectedLocationUpdate;


    public LocationSensor(LocationService locationService, SensorFilter sensorFilter) {
        mLocationService = locationService;
        mSensorFilter = sensorFilter;
        StateManager.getInstance(mLocationService).registerLocationSensor(this);
        this.logger = LoggerManager.getLogger(LocationSensor.class);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mLocationService);
        // The action is prefixed with the package name, the intent is pinned to this package, and
        // the receiver is registered as not exported, so the broadcast stays inside the app.
        detectedLocationUpdate = mLocationService.getPackageName()+":com.braterel.travelsense.DETECTED_LOCATION_UPDATE";
        Intent intent = new Intent(detectedLocationUpdate);
        intent.setPackage(mLocationService.getPackageName());
        int flags;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        } else { //Android S or higher requires explicitly setting FLAG_MUTABLE or FLAG_IMMUTABLE
            // The intent must be mutable because the location provider adds the location result to
            // it when firing. The fixed request code 0 with FLAG_UPDATE_CURRENT makes each
            // construction reuse one matching PendingIntent.
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        mCallbackIntent = PendingIntent.getBroadcast(mLocationService, 0, intent, flags);
        // The receiver field is initialised before this constructor body runs, so it exists here
        // and is registered before the first update request.
        ContextCompat.registerReceiver(mLocationService, detectedLocationReceiver,
                new IntentFilter(detectedLocationUpdate), ContextCompat.RECEIVER_NOT_EXPORTED);
        JSONConfig config = JSONConfig.getInstance(mLocationService);
        stationaryInterval = config.getIntConfig("locationStationaryInterval")*1000;
        slowInterval = config.getIntConfig("locationSlowInterval")*1000;
        fastInterval = config.getIntConfig("locationFastInterval")*1000;
        awakeInterval = stationaryInterval;
        mLocationRequest = new LocationRequest();
        // The fastest interval is set once and kept for every later request; locationRequest only
        // changes the priority and the awake interval.
        mLocationRequest.setFastestInterval(config.getIntConfig("fastestInterval")*1000L);
        // Starts at no-power priority, so only fixes caused by other clients arrive until
        // setSleep(false) wakes the sensor.
        locationRequest(SLEEP_PRIORITY);
    }

    private BroadcastReceiver detectedLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (detectedLocationUpdate.equals(action)) {
                    // extractResult yields null when the intent carries no location result, and
                    // then nothing is passed on.
                    LocationResult result = LocationResult.extractResult(intent);
                    if (result != null) {
                        List<Location> locations = result.getLocations();
                        mSensorFilter.addLocations(locations);
                    }
                }
            }
        }
    };

    /**
     * Called by StateManager indicating a sleep/wake change. When awake, locations are only
     * requested while no beacons are heard.
     * @param sleeping true when sleeping
     */
    public void setSleep(boolean sleeping) {
        isSleeping = sleeping;
        if (sleeping) {
            locationRequest(SLEEP_PRIORITY);
        } else if (noBeaconsHeard) {
            locationRequest(AWAKE_PRIORITY);
        }
    }

    /**
     * Called by StateManager when mobility state changes to update awake location request
     * interval
     * @param state current mobility state
     */
    public void setMobilityState(TSMobilityState state) {
        switch (state) {
            case FAST:
                awakeInterval = fastInterval;
                break;
            case SLOW:
                awakeInterval = slowInterval;
                break;
            // STATIONARY, PAUSED and any other state fall back to the stationary interval.
            default:
                awakeInterval = stationaryInterval;
                break;
        }
        // The new interval takes effect at once only while an awake request is active; otherwise
        // it is stored and applied by the next awake request.
        if (!isSleeping && noBeaconsHeard) {
            locationRequest(AWAKE_PRIORITY);
        }
    }

    /**
     * Called by SensorController indicating if beacons being heard
     * @param isEmpty true if beacons not being heard
     */
    public void noBeacons(boolean isEmpty) {
        noBeaconsHeard = isEmpty;
        if (!isSleeping) {
            if (noBeaconsHeard) {
                locationRequest(AWAKE_PRIORITY);
            } else {
                // Beacons heard while awake drop location to no-power priority. While asleep, the
                // flag is only recorded for the next wake.
                locationRequest(SLEEP_PRIORITY);
            }
        }
    }

    private void locationRequest(int priority) {

        if (ContextCompat.checkSelfPermission(mLocationService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Requesting again with the same PendingIntent replaces the previous request rather
            // than adding a second one. On the sleep priority the interval keeps its last value.
            mLocationRequest.setPriority(priority);
            if (priority == AWAKE_PRIORITY) {
                mLocationRequest.setInterval(awakeInterval);
            }
            try {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mCallbackIntent);
            } catch (SecurityException e) {
                logger.error("Error requesting location updates: {}", e.getMessage());
            }
            // For example, an awakeInterval of 5000 is shown as "Awake int:5s".
            mLocationService.updateStatusMsg("LocationRequest: "+(priority == AWAKE_PRIORITY ? "Awake int:"+awakeInterval/1000+"s" : "Sleep"));
        } else {
            // Without fine location permission nothing is requested, and any earlier request stays
            // as it was.
            logger.error("Location permission problem!!");
        }
    }

    public void disconnect() {
        // Undoes both registrations the constructor made, using the same receiver and
        // PendingIntent.
        mLocationService.unregisterReceiver(detectedLocationReceiver);
        mFusedLocationClient.removeLocationUpdates(mCallbackIntent);
        logger.debug("LocationSensor stopped");
    }
}
