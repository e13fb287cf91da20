/*
 * Adapts the sensor pipeline to the AbstractLocationProvider lifecycle. onStart builds a new
 * SensorController, which creates the sensors and their receivers and requests, and onStop
 * disconnects it. SensorFilter calls back through the on...Changed methods and
 * showUnfilteredLocation, which hand the data to the base class handlers. onCreate must run before
 * onStart or onStop, because it creates the logger they use.
 */
package com.braterel.travelsense.sensors;

import android.location.Location;

import com.braterel.travelsense.bgloc.AbstractLocationProvider;
import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;

import org.slf4j.Logger;

public class TravelSenseLocationProvider extends AbstractLocationProvider {
    private static final String TAG = "TravelSenseLocationProvider";
    private SensorController mSensorController;
    /**
     * True from onStart until onStop.
     */
    private boolean isStarted = false;
    private Logger logger;

    public TravelSenseLocationProvider(LocationService locationService) {
        super(locationService);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.logger = LoggerManager.getLogger(TravelSenseLocationProvider.class);
        logger.info("Creating TravelSenseLocationProvider");
    }

    @Override
    public void onStart() {
        logger.info("Start recording");
        // Each start builds a new controller and new sensors rather than reusing earlier ones.
        mSensorController = new SensorController(mLocationService, this);
        isStarted = true;
    }

    @Override
    public void onStop() {
        logger.info("Stop recording");
        isStarted = false;
        // Before any onStart there is no controller to disconnect.
        if (mSensorController != null) {
            mSensorController.disconnect();
        }
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    public void onLocationChanged(Location location) {
        // The debug toast shows the accuracy and speed of each location that passed the filter.
        showDebugToast("acy:" + location.getAccuracy() + ",v:" + location.getSpeed());
        this.handleLocation(location);
    }

    public void showUnfilteredLocation(Location location) {
        this.handleUnfilteredLocation(location);
    }

    public void onActivityChanged(ActivityData activity) {
        handleActivity(activity);
    }

    public void onBeaconChanged(BeaconData beaconData) {
        handleBeacon(beaconData);
    }

    @Override
    public void onDestroy() {
        logger.info("Destroying TravelSenseLocationProvider");
        // Destroying stops recording first, so the sensors release their receivers and location
        // requests before the base class is torn down.
        this.onStop();
        super.onDestroy();
    }
}
