package com.braterel.travelsense.util;

import android.content.Context;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.sensors.LocationSensor;
import com.braterel.travelsense.sensors.SensorController;

/**
 * Singleton that holds the global mobility and sleep state and passes changes on to whichever
 * components have registered.
 */
public class StateManager {

    private static StateManager _instance = null;

    private Context mContext;

    private JSONConfig mJsonConfig;
    private LocationSensor mLocationSensor = null;
    private LocationService mLocationService = null;
    private SensorController mSensorController = null;
    private TSMobilityState mMobilityState = TSMobilityState.STATIONARY;
    /**
     * Starts asleep, so the sensor controller and location sensor are only told once sleep is
     * turned off.
     */
    private boolean mSleeping = true;

    private StateManager(Context context) {
        this.mContext = context.getApplicationContext();
        this.mJsonConfig = JSONConfig.getInstance(mContext);
    }

    /**
     * Public method for getting the instance.
     *
     * @param context the calling context
     * @return the singleton instance.
     */
    public static StateManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new StateManager(context);
            _instance.init();
        }

        return _instance;
    }

    /**
     * Initialization
     */
    private void init() {}

    /**
     * Register {@link LocationSensor} instance.
     *
     * @param locationSensor instance of {@link LocationSensor}
     */
    public void registerLocationSensor(LocationSensor locationSensor) {
        mLocationSensor = locationSensor;
    }

    /**
     * Register {@link LocationService} instance.
     *
     * @param locationService instance of {@link LocationService}
     */
    public void registerLocationService(LocationService locationService) {
        mLocationService = locationService;
    }

    /**
     * Register {@link SensorController} instance.
     *
     * @param sensorController instance of {@link SensorController}
     */
    public void registerSensorController(SensorController sensorController) {
        mSensorController = sensorController;
    }

    /**
     * Gets global mobility state.
     *
     * @return the current {@link TSMobilityState}
     */
    public TSMobilityState getMobilityState() {
        return mMobilityState;
    }

    /**
     * Informs location sensor and location service about change in mobility state.
     * A PAUSED state is turned into STATIONARY while sleeping.
     *
     * @param mobilityState {@link TSMobilityState} that has been detected
     */
    public void setMobilityState(TSMobilityState mobilityState) {
        // The comparison uses the requested state, so a PAUSED request while sleeping is forwarded
        // as STATIONARY again on repeat calls only if the stored state differs.
        if(mobilityState != mMobilityState) {
            mMobilityState = mobilityState;
            if(mMobilityState == TSMobilityState.PAUSED && mSleeping) {
                // While sleeping, PAUSED is stored as STATIONARY; leaving sleep does not convert
                // it back.
                mMobilityState = TSMobilityState.STATIONARY;
            }
            if(mLocationSensor != null) {
                mLocationSensor.setMobilityState(mMobilityState);
            }
            if(mLocationService != null) {
                mLocationService.setMobilityState(mMobilityState);
            }
        }
    }

    /**
     * Informs about entering or leaving sleep_mode.
     *
     * @param sleep_mode true if entering sleep_mode, false otherwise
     */
    public void setSleep(boolean sleep_mode) {
        // Repeated calls with the same value do nothing, so listeners registered later do not
        // learn the current state from this method.
        if(sleep_mode != mSleeping) {
            mSleeping = sleep_mode;
            if(mSensorController != null) {
                mSensorController.setSleep(mSleeping);
            }
            if(mLocationSensor != null) {
                mLocationSensor.setSleep(mSleeping);
            }
        }
    }

}
