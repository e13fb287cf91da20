/*
 * Names the SQLite table that holds the JSON configuration and its single text column, used by
 * SQLiteJsonConfigDAO.
 */
package com.braterel.travelsense.data.sqlite;

import android.provider.BaseColumns;

public final class SQLiteJsonConfigContract {

    /* Inner class that defines the table contents */
    public static abstract class JsonConfigEntry implements BaseColumns {
        public static final String TABLE_NAME = "jsonconfig";

        public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
        public static final String COLUMN_NAME_OBJECT = "object";
    }
}
