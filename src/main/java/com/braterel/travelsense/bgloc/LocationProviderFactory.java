package com.braterel.travelsense.bgloc;

import com.braterel.travelsense.sensors.TravelSenseLocationProvider;

public class LocationProviderFactory {
    private LocationService mLocationService;

    public LocationProviderFactory(LocationService locationService) {
        mLocationService = locationService;
    }

    /**
     * Only id 0 maps to a provider; any other id throws IllegalArgumentException, and a null id
     * throws NullPointerException when the switch unboxes it.
     */
    public LocationProvider getInstance(Integer locationProvider) {
        LocationProvider instance = null;
        switch (locationProvider) {
            // 0 is the only supported provider (TravelSense)
            case 0:
                instance = new TravelSenseLocationProvider(mLocationService);
                break;
            default:
                throw new IllegalArgumentException("Provider not found");
        }
        return instance;
    }
}
