/*
 * Service lifecycle states; getServiceStateInt gives declaration order, STARTING 0 through STOPPED
 * 3.
 */
package com.braterel.travelsense.util;

public enum TSServiceState {
    STARTING, RUNNING, STOPPING, STOPPED;

    public static int getServiceStateInt(TSServiceState s) {
        return s.ordinal();
    }

}
