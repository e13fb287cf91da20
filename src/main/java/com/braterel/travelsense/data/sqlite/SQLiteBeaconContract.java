/*
 * Names the SQLite beacon table and its columns. Each row is one detected beacon within a scan,
 * keyed by scan time and rank, with its identifier, major, minor, confidence, own detection time
 * and validity state.
 */
package com.braterel.travelsense.data.sqlite;

import android.provider.BaseColumns;

public final class SQLiteBeaconContract {

  public abstract static class BeaconEntry implements BaseColumns {

    public static final String BC_TABLE_NAME = "beacon";

    public static final String BC_COLUMN_NAME_NULLABLE = "NULLHACK";
    public static final String BC_COLUMN_NAME_TIME = "time";
    /**
     * The 1-based position of the beacon within its scan, set by persistBeacon.
     */
    public static final String BC_COLUMN_NAME_RANK = "rank";
    public static final String BC_COLUMN_NAME_BEACON_ID = "identifier";
    public static final String BC_COLUMN_NAME_BEACON_MAJOR = "major";
    public static final String BC_COLUMN_NAME_BEACON_MINOR = "minor";
    public static final String BC_COLUMN_NAME_BEACON_CONF = "confidence";
    public static final String BC_COLUMN_NAME_BEACON_TIME =
        "beacon_time"; // last seen by phone
    public static final String BC_COLUMN_NAME_VALID = "valid";

  }
}
