/*
 * Movement states with helpers that give each one a numeric code from declaration order (NOT_SET 0
 * through FAST 4) and a display string.
 */
package com.braterel.travelsense.util;

public enum TSMobilityState {
    NOT_SET, STATIONARY, PAUSED, SLOW, FAST;
    public static int getMobilityStateInt(TSMobilityState m) {
        return m.ordinal();
    }

    public static String getMobilityStateString(TSMobilityState m) {
        switch (m) {
            case NOT_SET:   return "Not set";
            case STATIONARY: return "Stationary";
            case PAUSED:    return "Paused";
            case SLOW:      return "Slow";
            case FAST:      return "Fast";
            // Reached only by a constant added to the enum without a matching case here.
            default:        return "Error - Unknown state!";
        }
    }
}
