/*
 * Turns a stored location into a React Native WritableMap, leaving out any key whose value is
 * absent instead of writing null.
 */
package com.braterel.travelsense.util;

import com.braterel.travelsense.data.BackgroundLocation;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class LocationMapper {
    /**
     * The map the "location" event carries to JavaScript: the row id, the fix, and only the
     * optional values that are set.
     */
    public static WritableMap toWriteableMapWithId(BackgroundLocation location) {
        WritableMap out = Arguments.createMap();
        if (location.getLocationId() != null) {
            // The id and time go in as doubles, which hold whole numbers exactly up to 2^53.
            out.putDouble("id", location.getLocationId());
        }
        if (location.getLocationProvider() != null) {
            out.putInt("locationProvider", location.getLocationProvider());
        }
        out.putString("provider", location.getProvider());
        out.putDouble("time", location.getTime());
        out.putDouble("latitude", location.getLatitude());
        out.putDouble("longitude", location.getLongitude());
        // Radius is never written. The float optionals widen to double, so an accuracy of 0.1f
        // arrives as about 0.10000000149.
        if (location.hasAccuracy()) {
            out.putDouble("accuracy", location.getAccuracy());
        }
        if (location.hasSpeed()) {
            out.putDouble("speed", location.getSpeed());
        }
        if (location.hasAltitude()) {
            out.putDouble("altitude", location.getAltitude());
        }
        if (location.hasBearing()) {
            out.putDouble("bearing", location.getBearing());
        }
        return out;
    }
}
