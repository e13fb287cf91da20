/*
 * Holds the tempdevice table and column names so that the helper's create, index, drop and upgrade
 * statements share one spelling; TempDeviceEntry inherits _ID from BaseColumns for the primary
 * key.
 */
package com.braterel.travelsense.data.sqlite;

import android.provider.BaseColumns;

public final class SQLiteTempDeviceContract {

    public SQLiteTempDeviceContract() {
    }

    public static abstract class TempDeviceEntry implements BaseColumns {
        public static final String TD_TABLE_NAME = "tempdevice";
        public static final String TD_COLUMN_NAME_TEMP_DEVICE = "temp_device";
        public static final String TD_COLUMN_NAME_DAY_NUMBER = "day_number";
        public static final String TD_COLUMN_NAME_NULLABLE = "NULLHACK";
        public static final String TD_COLUMN_NAME_TIME = "time";
        public static final String TD_COLUMN_NAME_SEND_COUNT = "send_count";
    }
}
