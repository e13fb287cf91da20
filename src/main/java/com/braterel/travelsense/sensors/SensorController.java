/*
 * Builds one SensorFilter and hands it to the location, activity and optional beacon sensors, so
 * every sensor reports into the same filter, which in turn calls back here. It registers with
 * StateManager to receive sleep changes, which stop or restart the beacon sensor. Beacon presence
 * is forwarded to the location sensor only when configured to stop location while beacons are
 * heard. disconnect tears down each sensor it created.
 */
package com.braterel.travelsense.sensors;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.StateManager;

public class SensorController {
    private final LocationService mLocationService;
    private final LocationSensor mLocationSensor;
    private final ActivitySensor mActivitySensor;
    private final boolean beaconMonitoring;
    private BeaconSensor mBeaconSensor = null;
    private final boolean stopLocationIfBeacons;
    /**
     * Starts true to match LocationSensor's own initial flag, so a first report of no beacons
     * changes nothing.
     */
    private boolean noBeaconsHeard = true;
    private final SensorFilter mSensorFilter;

    public SensorController(LocationService locationService, TravelSenseLocationProvider provider) {
        mLocationService = locationService;
        JSONConfig config = JSONConfig.getInstance(mLocationService);
        StateManager.getInstance(mLocationService).registerSensorController(this);
        mSensorFilter = new SensorFilter(this, mLocationService, provider);
        mLocationSensor = new LocationSensor(mLocationService, mSensorFilter);
        mActivitySensor = new ActivitySensor(mLocationService, mSensorFilter);
        beaconMonitoring = config.getBooleanConfig("beaconMonitoring");
        stopLocationIfBeacons = config.getBooleanConfig("stopLocationIfBeacons");
        if (beaconMonitoring) {
            mBeaconSensor = new BeaconSensor(mLocationService, mSensorFilter);
        }

    }

    public void setSleep(boolean isSleep) {
        if (beaconMonitoring) {
            // Going to sleep asks the beacon sensor to stop through stopIfEmpty, and waking starts
            // it again.
            if (isSleep) {
                if (mBeaconSensor != null) {
                    mBeaconSensor.stopIfEmpty();
                }
            } else {
                if (mBeaconSensor == null) {
                    mBeaconSensor = new BeaconSensor(mLocationService, mSensorFilter);
                } else {
                    mBeaconSensor.start();
                }
            }
        }
    }

    public void noBeacons(boolean isEmpty) {
        // Only real changes pass through, so repeated beacon scans reporting the same emptiness do
        // not re-issue location requests.
        if (isEmpty != noBeaconsHeard) {
            noBeaconsHeard = isEmpty;
            if (stopLocationIfBeacons) {
                // When stopLocationIfBeacons is off, the change is still recorded here but
                // location requests ignore beacons.
                mLocationSensor.noBeacons(isEmpty);
            }
        }
    }

    public void checkActivityPermissionChange() {
        if (mActivitySensor != null) {
            mActivitySensor.checkPermissionChange();
        }
    }

    public void disconnect() {
        mLocationSensor.disconnect();
        mActivitySensor.disconnect();
        if (beaconMonitoring) {
            if (mBeaconSensor != null) {
                mBeaconSensor.disconnect();
            }
        }
    }
}
