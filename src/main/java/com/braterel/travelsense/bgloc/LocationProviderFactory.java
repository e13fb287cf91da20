package com.braterel.travelsense.bgloc;

import com.braterel.travelsense.sensors.TravelSenseLocationProvider;
import com.braterel.travelsense.util.JSONConfig;

public class LocationProviderFactory {
    private LocationService mLocationService;

    public LocationProviderFactory(LocationService locationService) {
        mLocationService = locationService;
    }

    /**
     * Only TRAVELSENSE_PROVIDER maps to a provider; any other id throws
     * IllegalArgumentException, and a null id throws NullPointerException when the switch unboxes
     * it.
     */
    public LocationProvider getInstance(Integer locationProvider) {
        LocationProvider instance = null;
        switch (locationProvider) {
            case JSONConfig.TRAVELSENSE_PROVIDER:
                instance = new TravelSenseLocationProvider(mLocationService);
                break;
            default:
                throw new IllegalArgumentException("Provider not found");
        }
        return instance;
    }
}
