/*
 * Holds shared string constants for internal broadcasts: three KEY_ values and ten LABEL_ values.
 */
package com.braterel.travelsense.util;

public class InternalBroadcasts {

    /**
     * Distinct action-style keys for activity, beacon and sync messages. Changing a value breaks
     * any sender and receiver that match on it.
     */
    public static final String KEY_ACTIVITY_UPDATE = "ACTIVITY_UPDATE";
    public static final String KEY_BEACON_UPDATE = "BEACON_UPDATE";
    public static final String KEY_SYNC_REQUEST = "SYNC_REQUEST";

    /**
     * Labels for values that are carried alongside those keys.
     */
    public static final String LABEL_CONNECTIVITY_INDEX = "CONNECTIVITY_IDX";
    public static final String LABEL_MOBILITY_INDEX = "MOBILITY_IDX";
    public static final String LABEL_STATUS_MSG = "STATUS_MSG";
    public static final String LABEL_TAVI_DEBUG_MSG = "TAVI_DEBUG_MSG";
    public static final String LABEL_BEACONS_LENGTH = "BEACONS_LENGTH";
    public static final String LABEL_BEACON_THRESHOLD = "BEACON_THRESHOLD";
    public static final String LABEL_ACTIVITIES_LENGTH = "ACTIVITIES_LENGTH";
    public static final String LABEL_QUEUE_THRESHOLD = "QUEUE_THRESHOLD";
    public static final String LABEL_QUEUE_LENGTH = "QUEUE_LENGTH";
    public static final String LABEL_TAVI_USER = "TAVI_USER";

}
