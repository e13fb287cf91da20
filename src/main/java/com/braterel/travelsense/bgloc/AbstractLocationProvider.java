package com.braterel.travelsense.bgloc;

import android.location.Location;
import android.widget.Toast;

import com.braterel.travelsense.BackgroundGeolocationFacade;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.JSONConfig;

import org.slf4j.Logger;

/**
 * Base of the location providers: keeps the service they run in and hands what the sensors report
 * on to it, which stores and publishes it.
 */
public abstract class AbstractLocationProvider implements LocationProvider {
    protected LocationService mLocationService;
    private Logger logger;
    private boolean isDebugging;

    protected AbstractLocationProvider(LocationService locationService) {
        mLocationService = locationService;
    }

    @Override
    public void onCreate() {
        // The logger and the debug flag are set here, not in the constructor, so onCreate must run
        // before onDestroy or onSwitchMode.
        logger = LoggerManager.getLogger(AbstractLocationProvider.class);
        // Read once; a later change to isDebugging takes effect only at the next onCreate.
        isDebugging = JSONConfig.getInstance(mLocationService).getBooleanConfig("isDebugging");
    }

    @Override
    public void onDestroy() {
        logger.debug("Provider destroyed");
    }

    /**
     * The app moved to the foreground or to the background; the sensors keep their own schedule,
     * so it is only noted.
     */
    @Override
    public void onSwitchMode(int mode) {
        logger.debug("Switched to mode {}", mode);
        // Any mode other than FOREGROUND_MODE is shown as background.
        showDebugToast(mode == BackgroundGeolocationFacade.FOREGROUND_MODE ? "Foreground mode" : "Background mode");
    }

    protected void showDebugToast(String text) {
        if (isDebugging) {
            Toast.makeText(mLocationService, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void handleLocation(Location location) {
        mLocationService.handleLocation(location);
    }

    protected void handleUnfilteredLocation(Location location) {
        mLocationService.handleUnfilteredLocation(location);
    }

    protected void handleActivity(ActivityData activity) {
        mLocationService.handleActivity(activity);
    }

    protected void handleBeacon(BeaconData beaconData) {
        mLocationService.handleBeacon(beaconData);
    }
}
