/*
 * Turns raw location, activity and beacon reports from the sensors into the events passed to
 * TravelSenseLocationProvider, and drives the sleep and mobility state held in StateManager. A
 * location is queued outward when it is accurate enough and has moved at least its accuracy radius
 * from the last queued one, or when the ping interval has passed. Each batch also updates a
 * smoothed speed estimate that picks FAST, SLOW or PAUSED. Still activity starts an inactivity
 * timer whose expiry, checked on later reports, puts the service to sleep as STATIONARY, and
 * non-still activity while stationary wakes it.
 */
package com.braterel.travelsense.sensors;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.PowerUtil;
import com.braterel.travelsense.util.SensedActivity;
import com.braterel.travelsense.util.StateManager;
import com.braterel.travelsense.util.TSMobilityState;

import java.util.List;

import org.slf4j.Logger;

public class SensorFilter {
    private LocationService mLocationService;
    private TravelSenseLocationProvider mProvider;
    private SensorController mSensorController;
    private Location lastReceivedLocation, lastQueuedLocation;
    private ActivityData lastReceivedActivity = null, lastQueuedActivity = null;
    /**
     * The initial value assumes still.
     */
    private int lastReceivedActType = SensedActivity.ACT_STILL;
    /**
     * Wall-clock time of the last queued location. A value of 0 means nothing has been queued yet
     * and disables the ping.
     */
    private long lastQueuedTime; //used for ping
    private double slowSpeedLimit, fastSpeedLimit;
    //weight for averaging for speeds lower than previous average, can't go below no zero or speed gets stuck.
    private float lowerSpeedAvgRatio, speedEstimate, desiredAccuracy;
    private boolean stopOnStillActivity;
    /**
     * inactivityTimer is 0 while no still period is being timed; otherwise it holds when the still
     * period began or when the last movement was queued. activityIntervalTimer is when an activity
     * was last passed on, and is 0 before the first.
     */
    private long inactivityTimer = 0L, activityIntervalTimer = 0L;
    /**
     * activitySameInterval and sleepThreshold are in milliseconds, converted from config seconds.
     * queuePingThresholdMinutes stays in minutes, and 0 disables the ping.
     */
    private int queuePingThresholdMinutes, activitySameInterval, sleepThreshold;
    private PowerUtil mPowerUtil;
    private StateManager mStateManager;
    private Logger logger;

    public SensorFilter(SensorController sensorController, LocationService locationService, TravelSenseLocationProvider provider) {
        mSensorController = sensorController;
        mLocationService = locationService;
        mProvider = provider;
        lastQueuedTime = 0;
        lastQueuedLocation = null;
        mPowerUtil = PowerUtil.getInstance(mLocationService);
        mStateManager = StateManager.getInstance(mLocationService);
        this.logger = LoggerManager.getLogger(SensorFilter.class);
        JSONConfig config = JSONConfig.getInstance(mLocationService);
        slowSpeedLimit = config.getDoubleConfig("slowSpeedLimit");
        fastSpeedLimit = config.getDoubleConfig("fastSpeedLimit");
        lowerSpeedAvgRatio = (float) config.getDoubleConfig("lowerSpeedAvgRatio");
        speedEstimate = 0f;
        desiredAccuracy = config.getIntConfig("desiredAccuracy");
        queuePingThresholdMinutes = config.getIntConfig("pingThreshold");
        stopOnStillActivity = config.getBooleanConfig("stopOnStillActivity");
        activitySameInterval = config.getIntConfig("activitySameInterval")*1000;
        sleepThreshold = config.getIntConfig("sleepThreshold")*1000;
    }

    public void addLocations(List<Location> locations) {
        //speed of <=0 is discarded. If no non-zeros then keep zero
        float speed = 0;
        // The estimate below measures from the location queued before this batch, since a queued
        // location of this batch is the one being measured.
        Location previousQueued = lastQueuedLocation;
        // Each location is shown unfiltered, may expire the inactivity timer, and is then filtered
        // on its own, so one batch can queue several locations.
        for (Location l : locations) {
            lastReceivedLocation = l;
            mProvider.showUnfilteredLocation(lastReceivedLocation);
            if (inactivityTimer > 0L) {
                checkSleep();
            }
            filterOutgoing();
            float locSpeed = l.getSpeed();
            // The last positive reported speed in the batch wins.
            if (locSpeed > 0f) speed = locSpeed;
        }
        //if speed 0 then estimate it from the distance to the last queued location
        if (speed < 0.01f && previousQueued != null) {
            // Example: 100 m from the earlier queued location over 20 s gives 5 m/s. Gaps of 2 s
            // or less, or 2 m or less, leave the speed at 0.
            double time = (lastReceivedLocation.getTime() - previousQueued.getTime())/ 1000.0;
            double dist = lastReceivedLocation.distanceTo(previousQueued);
            if (time > 2.0 && dist > 2.0) {
                speed = (float) (dist / time);
                logger.debug("Self-obtained speed estimate: {}", speed);
            }
        }
        //only average slower speeds, let faster bursts pass through
        if (speed > speedEstimate) {
            speedEstimate = speed;
        } else {
            // Example with lowerSpeedAvgRatio 0.25: an estimate of 8 and a speed of 0 give 0*0.25
            // + 8*0.75 = 6. Slowdowns therefore decay over several batches, while any speed above
            // 8 replaces the estimate at once.
            speedEstimate = speed * lowerSpeedAvgRatio + speedEstimate * (1f - lowerSpeedAvgRatio);
        }

        if (speedEstimate > fastSpeedLimit) {
            mStateManager.setMobilityState(TSMobilityState.FAST);
        } else if (speedEstimate > slowSpeedLimit) {
            mStateManager.setMobilityState(TSMobilityState.SLOW);
        } else {
            // Below the slow limit the state becomes PAUSED, but STATIONARY is kept; within this
            // class only checkSleep sets STATIONARY.
            if (mStateManager.getMobilityState() != TSMobilityState.STATIONARY) {
                mStateManager.setMobilityState(TSMobilityState.PAUSED);
            }
        }
        mSensorController.checkActivityPermissionChange();
    }

    private void filterOutgoing() {
        // The ping branch queues the location regardless of accuracy or distance once more than
        // queuePingThresholdMinutes have passed since the last queued location.
        if (lastQueuedTime > 0 && queuePingThresholdMinutes > 0 && System.currentTimeMillis() - lastQueuedTime > queuePingThresholdMinutes * 60000) {
            queueOutgoing();
        } else if (lastReceivedLocation.getAccuracy() <= desiredAccuracy) {
            if (lastQueuedLocation == null) {
                queueOutgoing();
            } else if (lastQueuedLocation.distanceTo(lastReceivedLocation) >= lastReceivedLocation.getAccuracy()) {
                //queue outgoing
                if (inactivityTimer > 0L) {
                        inactivityTimer = System.currentTimeMillis(); //reset inactivity timer on this movement hit (ensures inactivity time calculated from last movement).
                }
                queueOutgoing();
            }
        }
    }

    private void queueOutgoing() {
        mProvider.onLocationChanged(lastReceivedLocation);
        lastQueuedTime = System.currentTimeMillis();//pingtimer reset when queued
        lastQueuedLocation = lastReceivedLocation;
    }


    public void addActivity(ActivityData activity) {
        mLocationService.sendActivityMessage(activity);
        lastReceivedActivity = activity;
        // Index 0 gives the activity type that drives the still-or-moving decisions below.
        lastReceivedActType = lastReceivedActivity.getTypeOfSensedActivity(0);

        //Significant Motion
        if (stopOnStillActivity) {
            if (mStateManager.getMobilityState() == TSMobilityState.STATIONARY) {
                if (lastReceivedActType != SensedActivity.ACT_STILL) {
                    // Motion while stationary always sets PAUSED, but wakes the service only when
                    // power is sufficient.
                    if (mPowerUtil.sufficientPower()) {
                        //motion detected
                        mStateManager.setSleep(false);
                    }
                    //set state paused on motion detect
                    mStateManager.setMobilityState(TSMobilityState.PAUSED);
                }
            } else {
                if (lastReceivedActType == SensedActivity.ACT_STILL) {
                    if (inactivityTimer > 0L) {
                        //continuing in inactivity. check sleep threshold time exceeded
                        checkSleep();
                    } else {
                        //inactivity logging starts
                        inactivityTimer = System.currentTimeMillis();
                    }
                } else {
                    //not still activity, reset sleep timer
                    inactivityTimer = 0L;
                }
            }
        }
        //send activity if first send, changed, not still, or still activity for extended period
        if (activityIntervalTimer == 0L || System.currentTimeMillis() - activityIntervalTimer > activitySameInterval
                || !lastReceivedActivity.equals(lastQueuedActivity) || lastReceivedActType != SensedActivity.ACT_STILL) {
            mProvider.onActivityChanged(lastReceivedActivity);
            lastQueuedActivity = lastReceivedActivity;
            activityIntervalTimer = System.currentTimeMillis();
        }
    }

    private void checkSleep() {
        if (stopOnStillActivity) {
            // Example: with a sleepThreshold of 300000 ms, sleep begins on the first location or
            // activity report more than 5 minutes after the timer started. Resetting the timer to
            // 0 makes this fire once per still period.
            if (System.currentTimeMillis() - inactivityTimer > sleepThreshold) {
                inactivityTimer = 0L;
                mStateManager.setSleep(true);
                mStateManager.setMobilityState(TSMobilityState.STATIONARY);
            }
        }
    }

    public void addBeacons(BeaconData beaconData) {
        // Without fine location permission the beacon report is dropped entirely, including its
        // effect on location requests.
        if (ContextCompat.checkSelfPermission(mLocationService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mSensorController.noBeacons(beaconData.isEmpty());
            mProvider.onBeaconChanged(beaconData);
            mSensorController.checkActivityPermissionChange();
        }
    }

}
