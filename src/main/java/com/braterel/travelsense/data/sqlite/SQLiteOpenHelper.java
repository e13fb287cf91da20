/*
 * Defines and maintains the SQLite schema: the location, activity, beacon, jsonconfig, tempdevice
 * and campaign tables plus their time and day indexes. getHelper hands out one shared instance
 * built on the application context, and SQLiteLocationDAO opens its database through it. The
 * framework calls onCreate for a new file and onUpgrade when the stored version is below
 * DATABASE_VERSION. onUpgrade replays per-version steps through a fall-through switch, and any old
 * version it does not list, like any downgrade, drops every table and recreates them. All
 * statements go through execAndLogSql, which logs SQL errors and does not rethrow them.
 */
package com.braterel.travelsense.data.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.braterel.travelsense.logging.LoggerManager;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * SQLite abstraction
 */
public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    /**
     * Each type fragment starts with a space so it can be appended straight after a column name.
     */
    private static final String REAL_TYPE = " REAL";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * File name handed to the framework; changing it makes the app open a separate, empty
     * database.
     */
    public static final String SQLITE_DATABASE_NAME = "travelsense.db";
    /**
     * Columns must stay in step with the projection and ContentValues keys in SQLiteLocationDAO;
     * _id INTEGER PRIMARY KEY aliases SQLite's rowid, which is the id the DAO's inserts return.
     */
    private static final String SQL_CREATE_LOCATION_TABLE = "CREATE TABLE location (" +
            "_id INTEGER PRIMARY KEY," +
            "time" + INTEGER_TYPE + COMMA_SEP +
            "accuracy" + REAL_TYPE + COMMA_SEP +
            "speed" + REAL_TYPE + COMMA_SEP +
            "bearing" + REAL_TYPE + COMMA_SEP +
            "altitude" + REAL_TYPE + COMMA_SEP +
            "latitude" + REAL_TYPE + COMMA_SEP +
            "longitude" + REAL_TYPE + COMMA_SEP +
            "radius" + REAL_TYPE + COMMA_SEP +
            "has_accuracy" + INTEGER_TYPE + COMMA_SEP +
            "has_speed" + INTEGER_TYPE + COMMA_SEP +
            "has_bearing" + INTEGER_TYPE + COMMA_SEP +
            "has_altitude" + INTEGER_TYPE + COMMA_SEP +
            "has_radius" + INTEGER_TYPE + COMMA_SEP +
            "provider" + TEXT_TYPE + COMMA_SEP +
            "service_provider" + INTEGER_TYPE + COMMA_SEP +
            "valid" + INTEGER_TYPE + COMMA_SEP +
            "batch_start" + INTEGER_TYPE +
            " )";
    private static final String SQL_CREATE_ACTIVITY_TABLE = "CREATE TABLE activity (" +
            "_id INTEGER PRIMARY KEY" + COMMA_SEP +
            "time" + INTEGER_TYPE + COMMA_SEP +
            "activity_1" + INTEGER_TYPE + COMMA_SEP +
            "activity_1_conf" + INTEGER_TYPE + COMMA_SEP +
            "activity_2" + INTEGER_TYPE + COMMA_SEP +
            "activity_2_conf" + INTEGER_TYPE + COMMA_SEP +
            "activity_3" + INTEGER_TYPE + COMMA_SEP +
            "activity_3_conf" + INTEGER_TYPE + COMMA_SEP +
            "valid" + INTEGER_TYPE + COMMA_SEP +
            "batch_start" + INTEGER_TYPE +
            " )";
    private static final String SQL_CREATE_BEACON_TABLE = "CREATE TABLE beacon (" +
            "_id INTEGER PRIMARY KEY" + COMMA_SEP +
            "time" + INTEGER_TYPE + COMMA_SEP +
            "rank" + INTEGER_TYPE + COMMA_SEP +
            "identifier" + TEXT_TYPE + COMMA_SEP +
            "major" + INTEGER_TYPE + COMMA_SEP +
            "minor" + INTEGER_TYPE + COMMA_SEP +
            "confidence" + INTEGER_TYPE + COMMA_SEP +
            "beacon_time" + INTEGER_TYPE + COMMA_SEP +
            "valid" + INTEGER_TYPE +
            " )";
    private static final String SQL_CREATE_JSONCONFIG_TABLE = "CREATE TABLE jsonconfig (" +
            "_id INTEGER PRIMARY KEY" + COMMA_SEP +
            "object" + TEXT_TYPE +
            ")";
    private static final String SQL_CREATE_TEMP_DEVICE_TABLE = "CREATE TABLE " + SQLiteTempDeviceContract.TempDeviceEntry.TD_TABLE_NAME + " (" +
            SQLiteTempDeviceContract.TempDeviceEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_DAY_NUMBER + INTEGER_TYPE + COMMA_SEP +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_TEMP_DEVICE + TEXT_TYPE + COMMA_SEP +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_SEND_COUNT + INTEGER_TYPE +
            " )";
    private static final String SQL_CREATE_CAMPAIGN_TABLE = "CREATE TABLE campaign (" +
            "_id INTEGER PRIMARY KEY" + COMMA_SEP +
            "campaign_id" + TEXT_TYPE + COMMA_SEP +
            "component" + INTEGER_TYPE + COMMA_SEP +
            "object" + TEXT_TYPE +
            " )";
    /**
     * The time indexes back the time-ordered and time-filtered queries, and batch_id_idx backs
     * filters on batch_start.
     */
    private static final String SQL_CREATE_LOCATION_TABLE_TIME_IDX = "CREATE INDEX time_idx ON location (time)";
    private static final String SQL_CREATE_LOCATION_TABLE_BATCH_ID_IDX = "CREATE INDEX batch_id_idx ON location (batch_start)";
    private static final String SQL_CREATE_ACTIVITY_TABLE_TIME_IDX = "CREATE INDEX ac_time_idx ON activity (time)";
    private static final String SQL_CREATE_BEACON_TABLE_TIME_IDX = "CREATE INDEX bc_time_idx ON beacon (time)";
    private static final String SQL_CREATE_TEMP_DEVICE_TABLE_DAY_IDX = "CREATE INDEX td_day_idx ON " +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_TABLE_NAME + " (" +
            SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_DAY_NUMBER + ")";

    /**
     * Raising this makes the framework call onUpgrade with the stored version. The switch there
     * must get a case for the old value, as 13 to 17 have now; otherwise its default branch wipes
     * every table.
     */
    public static final int DATABASE_VERSION = 18;

    /**
     * Values of the valid column, kept as strings because they are bound as query arguments and
     * joined into SQL text. Rows go from 1 to 2 while uploading, then to 3 once sent or back to 1;
     * 0 is the state SQLiteLocationDAO.deleteLocation writes.
     */
    public static final String ROW_INVALID = "0";
    public static final String ROW_VALID = "1";
    public static final String ROW_SENDING = "2";
    public static final String ROW_SENT = "3";

    private static final String SQL_DROP_LOCATION_TABLE =
            "DROP TABLE IF EXISTS location";
    private static final String SQL_DROP_ACTIVITY_TABLE =
            "DROP TABLE IF EXISTS activity";
    private static final String SQL_DROP_BEACON_TABLE =
            "DROP TABLE IF EXISTS beacon";
    /**
     * No statement here creates a configuration table; it is only dropped, in the version-14
     * upgrade step and when everything is wiped.
     */
    private static final String SQL_DROP_CONFIG_TABLE =
            "DROP TABLE IF EXISTS configuration";
    private static final String SQL_DROP_JSONCONFIG_TABLE =
            "DROP TABLE IF EXISTS jsonconfig";
    private static final String SQL_DROP_TEMP_DEVICE_TABLE =
            "DROP TABLE IF EXISTS " + SQLiteTempDeviceContract.TempDeviceEntry.TD_TABLE_NAME;
    private static final String SQL_DROP_CAMPAIGN_TABLE =
            "DROP TABLE IF EXISTS campaign";
    /**
     * Shared instance handed out by getHelper; it is never reset.
     */
    private static SQLiteOpenHelper instance;
    private Logger logger = LoggerManager.getLogger(SQLiteOpenHelper.class);

    public SQLiteOpenHelper(Context context) {
        super(context, SQLITE_DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so that two threads calling at once cannot build two helpers; using the
     * application context keeps the long-lived singleton from holding a shorter-lived context.
     */
    public static synchronized SQLiteOpenHelper getHelper(Context context) {
        if (null == instance) {
            instance = new SQLiteOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.debug("Creating db: " + getDatabaseName());

        execAndLogSql(db, SQL_CREATE_LOCATION_TABLE);
        execAndLogSql(db, SQL_CREATE_ACTIVITY_TABLE);
        execAndLogSql(db, SQL_CREATE_BEACON_TABLE);
        execAndLogSql(db, SQL_CREATE_JSONCONFIG_TABLE);
        execAndLogSql(db, SQL_CREATE_TEMP_DEVICE_TABLE);
        execAndLogSql(db, SQL_CREATE_CAMPAIGN_TABLE);
        execAndLogSql(db, SQL_CREATE_LOCATION_TABLE_TIME_IDX);
        execAndLogSql(db, SQL_CREATE_LOCATION_TABLE_BATCH_ID_IDX);
        execAndLogSql(db, SQL_CREATE_ACTIVITY_TABLE_TIME_IDX);
        execAndLogSql(db, SQL_CREATE_BEACON_TABLE_TIME_IDX);
        execAndLogSql(db, SQL_CREATE_TEMP_DEVICE_TABLE_DAY_IDX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.debug("Upgrading database oldVersion: " + oldVersion + " newVersion: " + newVersion);
        ArrayList<String> sqlArray = new ArrayList<>();

        // Cases have no break, so each listed old version runs its own step and every later one.
        // For example, oldVersion 16 adds the campaign table, then the two tempdevice ALTER TABLE
        // statements, and stops at the break. Any other value, including versions below 13, goes
        // to default.
        switch (oldVersion) {
            case 13:
                sqlArray.add(SQL_CREATE_JSONCONFIG_TABLE);
            case 14:
                sqlArray.add(SQL_DROP_CONFIG_TABLE);
            case 15:
                sqlArray.add(SQL_CREATE_TEMP_DEVICE_TABLE);
                sqlArray.add(SQL_CREATE_TEMP_DEVICE_TABLE_DAY_IDX);
            case 16:
                sqlArray.add(SQL_CREATE_CAMPAIGN_TABLE);
            case 17:
                sqlArray.add("ALTER TABLE " + SQLiteTempDeviceContract.TempDeviceEntry.TD_TABLE_NAME +
                        " ADD COLUMN " + SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_TIME + INTEGER_TYPE);
                sqlArray.add("ALTER TABLE " + SQLiteTempDeviceContract.TempDeviceEntry.TD_TABLE_NAME +
                        " ADD COLUMN " + SQLiteTempDeviceContract.TempDeviceEntry.TD_COLUMN_NAME_SEND_COUNT + INTEGER_TYPE);
                break;
            // onDowngrade does not read the 0, 0 arguments.
            default:
                onDowngrade(db, 0, 0);
                return;
        }
        // Statements run only after the switch has collected all of them, in order from oldest
        // step to newest.
        for (String sql : sqlArray) {
            execAndLogSql(db, sql);
        }
    }

    /**
     * Serves real downgrades and unknown upgrade paths. Every drop uses IF EXISTS, so absent
     * tables are skipped, and onCreate then rebuilds the current schema, losing all stored data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // wipe everything
        execAndLogSql(db, SQL_DROP_LOCATION_TABLE);
        execAndLogSql(db, SQL_DROP_ACTIVITY_TABLE);
        execAndLogSql(db, SQL_DROP_BEACON_TABLE);
        execAndLogSql(db, SQL_DROP_CONFIG_TABLE);
        execAndLogSql(db, SQL_DROP_JSONCONFIG_TABLE);
        execAndLogSql(db, SQL_DROP_TEMP_DEVICE_TABLE);
        execAndLogSql(db, SQL_DROP_CAMPAIGN_TABLE);

        onCreate(db);
    }

    /**
     * A failing statement is logged and not rethrown, so onCreate and onUpgrade carry on with the
     * statements after it and the framework still records the new version.
     */
    public void execAndLogSql(SQLiteDatabase db, String sql) {
        logger.debug(sql);
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            logger.error("Error executing sql: " + e.getMessage());
        }
    }
}
