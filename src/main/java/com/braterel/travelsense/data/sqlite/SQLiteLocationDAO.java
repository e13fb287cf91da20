/*
 * Stores and reads location fixes in the SQLite location table and tracks upload progress in its
 * valid column. New rows get 1 or 0 from isValid. getLocationsForSync turns every 1 into 2 and
 * returns the 2s. markLocationsSent then turns 2 into 3, or restoreSendingLocationsToValid turns 2
 * back into 1, and deleteSendingAndSentLocations removes the 2s and 3s. Reads go through
 * getLocations and hydrate, which rebuild BackgroundLocation objects; inserts go through
 * getContentValues, except when persistLocationWithLimit is at capacity and overwrites the oldest
 * row in place. All methods share one database handle, and mayContainTripChain also reads a
 * threshold from JSONConfig.
 */
package com.braterel.travelsense.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.data.LocationDAO;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.Convert;
import com.braterel.travelsense.util.JSONConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * DAO for location data stored in the sqlite DB
 */
public class SQLiteLocationDAO implements LocationDAO {

    /**
     * Handle used by every method; the one-argument constructor takes it from the shared helper,
     * so every DAO built that way works on the same helper's database.
     */
    private SQLiteDatabase db;
    private Logger logger;
    /**
     * Read only by mayContainTripChain, for the tripChainEndMinTime threshold.
     */
    private JSONConfig mJsonConfig;

    /**
     * Opening the writable database through the singleton helper makes the framework run onCreate
     * or onUpgrade the first time the file is opened.
     */
    public SQLiteLocationDAO(Context context) {
        SQLiteOpenHelper dbHelper = SQLiteOpenHelper.getHelper(context);
        db = dbHelper.getWritableDatabase();
        logger = LoggerManager.getLogger(SQLiteLocationDAO.class);
        mJsonConfig = JSONConfig.getInstance(context);
    }

    /**
     * Uses the given database as is and bypasses the helper, so creating and upgrading the schema
     * is left to whoever opened it.
     */
    public SQLiteLocationDAO(Context context, SQLiteDatabase db) {
        this.db = db;
        logger = LoggerManager.getLogger(SQLiteLocationDAO.class);
        mJsonConfig = JSONConfig.getInstance(context);
    }

    /**
     * Queries the location table with the given filter, ordered by time ascending, and turns each
     * row into a BackgroundLocation; null arguments select every row. The result is a new list,
     * empty when nothing matches, and the finally block closes the cursor even if hydrate throws.
     */
    private Collection<BackgroundLocation> getLocations(String whereClause, String[] whereArgs) {

        Collection<BackgroundLocation> items;

        Cursor cursor = null;
        try {
            items = new ArrayList<>();
            // hydrate looks up columns by name, so every column it reads must stay in this
            // projection.
            String[] projection = {
                    "_id",
                    "provider",
                    "time",
                    "accuracy",
                    "speed",
                    "bearing",
                    "altitude",
                    "radius",
                    "latitude",
                    "longitude",
                    "has_accuracy",
                    "has_speed",
                    "has_bearing",
                    "has_altitude",
                    "has_radius",
                    "service_provider",
                    "valid",
                    "batch_start"
            };

            String sortOrder = "time ASC";

            cursor = db.query(
                    "location",                               // The table to query
                    projection,                               // The columns to return
                    whereClause,                              // The columns for the WHERE clause
                    whereArgs,                                // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    sortOrder                                 // The sort order
            );

            while (cursor.moveToNext()) {
                items.add(hydrate(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    @Override
    public Collection<BackgroundLocation> getAllLocations() {
        return getLocations(null, null);
    }

    @Override
    public Collection<BackgroundLocation> getValidLocations() {
        // Matches state 1 only; rows already in state 2 (sending) or 3 (sent) are left out.
        String whereClause = "valid = ?";
        String[] whereArgs = {SQLiteOpenHelper.ROW_VALID};
        return getLocations(whereClause, whereArgs);
    }

    @Override
    public Collection<BackgroundLocation> getLocationsForSync() {
        // All valid rows are first moved to sending in one UPDATE, and then every sending row is
        // selected, so rows left in state 2 by an earlier sync that was neither marked sent nor
        // restored come back again too. When the UPDATE throws, null is returned instead of a
        // list, so callers must check for it.
        if (Boolean.TRUE.equals(updateValidColumn(SQLiteOpenHelper.ROW_VALID, SQLiteOpenHelper.ROW_SENDING))) {
            String whereClause = "valid = ?";
            String[] whereArgs = {SQLiteOpenHelper.ROW_SENDING};
            return getLocations(whereClause, whereArgs);
        } else {
            return null;
        }
    }

    /**
     * Returns plain Location objects for valid rows with time at or after minTime, oldest first.
     * Only latitude, longitude and time are filled in, and the provider is the empty string. For
     * example, minTime 1000 keeps a row with time 1000 and drops one with time 999.
     */
    @Override
    public List<Location> getOsLocations(long minTime) {
        String[] columns = {
                "_id",
                "time",
                "latitude",
                "longitude",
                "valid"
        };
        // Filter results WHERE valid = 1 AND time >= minTime
        String selection = "valid = ? AND time >= ?";

        String[] selectionArgs = {
                SQLiteOpenHelper.ROW_VALID,
                String.valueOf(minTime)
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "time ASC";

        Cursor cursor = null;

        List<Location> items = new ArrayList<>();
        try {
            cursor = db.query(
                    "location",                               // The table to query
                    columns,                                  // The columns to return
                    selection,                                // The columns for the WHERE clause
                    selectionArgs,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    sortOrder                                 // The sort order
            );
            // Keeps the empty list as the result when no cursor was produced.
            if (cursor == null) return items;
            logger.debug("getOSLocations retrieved {} elements", cursor.getCount());
            while (cursor.moveToNext()) {
                Location location = new Location("");
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                location.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                items.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Counts rows in state 1 whatever their batch_start; the overload that takes lastSyncMillis
     * narrows the count further. queryNumEntries returns a long, which Convert.safeLongToInt
     * narrows to the int this method returns.
     */
    @Override
    public int locationsForSyncCount() {
        String whereClause = "valid = ?";
        String[] args = {
                SQLiteOpenHelper.ROW_VALID
        };
        return Convert.safeLongToInt(DatabaseUtils.queryNumEntries(db, "location", whereClause, args));
    }

    /**
     * Ends a successful upload by moving every sending row (2) to sent (3); returns false, after
     * logging, if the UPDATE throws.
     */
    @Override
    public Boolean markLocationsSent() {
        return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_SENT);
    }

    /**
     * Reverses getLocationsForSync after a failed upload, so the next sync picks those rows up
     * again.
     */
    @Override
    public Boolean restoreSendingLocationsToValid() {
        return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_VALID);
    }

    /**
     * Removes rows in state 2 or 3, then runs VACUUM to shrink the file. Returns false if either
     * statement throws; each statement commits on its own, so the DELETE stays applied even when
     * only the VACUUM fails.
     */
    @Override
    public Boolean deleteSendingAndSentLocations() {
        Boolean result = true;
        // The state values are string constants of this package, so they are joined into the SQL
        // text instead of being bound as arguments.
        String SQL_STATEMENT =
                "DELETE" +
                        " FROM location" +
                        " WHERE " +
                        "valid = " + SQLiteOpenHelper.ROW_SENDING +
                        " OR " +
                        "valid = " + SQLiteOpenHelper.ROW_SENT + ";";
        String VACUUM_DATABASE = " VACUUM;";
        try {
            // execSQL runs one statement, so the VACUUM gets a call of its own.
            db.execSQL(SQL_STATEMENT);
            db.execSQL(VACUUM_DATABASE);
        } catch (SQLException e) {
            logger.error("Deletion of sending and sent locations failed " +
                    "message: {}", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Moves every row whose valid equals currentValue to nextValue in a single statement. Both
     * values are joined into the SQL unquoted, so callers pass the numeric ROW_ constants; ("1",
     * "2") gives UPDATE location SET valid = 2 WHERE valid = 1. Returns true even when no row
     * matches, and false with a log entry on SQLException.
     */
    private Boolean updateValidColumn(String currentValue, String nextValue) {
        Boolean result = true;
        String sqlStatement =
                "UPDATE location" +
                        " SET valid = " + nextValue +
                        " WHERE valid = " + currentValue;
        try {
            db.execSQL(sqlStatement);
        } catch (SQLException e) {
            logger.error("Updating validity from {} to {} failed " +
                    "message: {}", currentValue, nextValue, e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Counts valid rows whose batch_start is null or strictly earlier than lastSyncMillis. With
     * 5000, rows with batch_start 4999 or null are counted and a row with exactly 5000 is not.
     */
    @Override
    public Long locationsForSyncCount(Long lastSyncMillis) {
        // sql where
        String whereClause = TextUtils.join("", new String[]{
                "valid = ? AND ( ",
                "batch_start IS NULL OR ",
                "batch_start < ? )"});
        String[] args = {
                SQLiteOpenHelper.ROW_VALID,
                String.valueOf(lastSyncMillis)
        };
        return DatabaseUtils.queryNumEntries(db, "location", whereClause, args);
    }

    /**
     * Appends a row whose _id SQLite assigns and returns that id; insertOrThrow throws
     * SQLException on failure instead of returning -1. The nullColumnHack argument is only used
     * when the values are empty, which getContentValues never returns.
     */
    @Override
    public Long persistLocation(com.braterel.travelsense.data.BackgroundLocation l) {
        ContentValues contentValues = getContentValues(l);
        // Insert the new row, returning the primary key value of the new row
        return db.insertOrThrow(
                "location",
                "NULLHACK",
                contentValues);
    }

    /**
     * Keeps the table at no more than limit rows, counting rows in every state. Below limit, it
     * inserts normally and returns the new id. At or above limit, it works in one transaction: it
     * deletes the oldest rows by time until exactly limit remain, then overwrites the oldest
     * remaining row with the new location and returns that row's id, so the count stays at limit.
     * Example: limit 100 with 103 rows deletes the 3 oldest, then overwrites the oldest of the
     * remaining 100.
     */
    @Override
    public Long persistLocationWithLimit(BackgroundLocation l, Integer limit) {
        Long lastId;
        boolean shouldVacuum = false;
        long numEntries = DatabaseUtils.queryNumEntries(db, "location");
        // if there is space for another location we just go with SQLite autonumber
        if (numEntries < limit) {
            ContentValues contentValues = getContentValues(l);
            // Insert the new row, returning the primary key value of the new row
            return db.insertOrThrow(
                    "location",
                    "NULLHACK",
                    contentValues);

        } else {
            // The trim, the lookup and the overwrite either all apply or, if any step throws, are
            // all rolled back.
            db.beginTransactionNonExclusive();
            try {
                // if there are more entries we bring the number down to limit and retrieve lastId
                if (numEntries > limit) {
                    // Only an actual deletion frees pages, so VACUUM is scheduled just in this
                    // case; when numEntries equals limit, a row is overwritten and nothing is
                    // deleted.
                    shouldVacuum = true;
                    Long diff = numEntries - limit;
                    String sql = "DELETE FROM location" +
                            " WHERE _id" +
                            " IN (SELECT _id" +
                            " FROM location" +
                            " ORDER BY time" +
                            " LIMIT ?)";
                    // diff is bound as the LIMIT of the subquery, which picks the diff rows with
                    // the smallest time.
                    db.execSQL(sql, new Object[]{diff});
                }

                Cursor cursor = null;
                try {
                    // find the id of the oldest location
                    cursor = db.query(
                            "location",
                            new String[]{"min(_id)"},
                            TextUtils.join("", new String[]{
                                    "time",
                                    "= (SELECT min(", "time",
                                    ") FROM ", "location", ")"}
                            ),
                            null,
                            null,
                            null,
                            null
                    );
                    cursor.moveToFirst();
                    lastId = cursor.getLong(0);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Overwrite the oldest row with the new location
                String updateSql =
                        "UPDATE location SET " +
                                "provider= ?," +
                                "time= ?," +
                                "accuracy= ?," +
                                "speed= ?," +
                                "bearing= ?," +
                                "altitude= ?," +
                                "radius= ?," +
                                "latitude= ?," +
                                "longitude= ?," +
                                "has_accuracy= ?," +
                                "has_speed= ?," +
                                "has_bearing= ?," +
                                "has_altitude= ?," +
                                "has_radius= ?," +
                                "service_provider= ?," +
                                "batch_start= ?," +
                                "valid= ?" +
                                " WHERE _id= ?";

                // Argument order must match the ? placeholders in updateSql, with lastId last for
                // the WHERE; flags are stored as 1 or 0, as in getContentValues.
                db.execSQL(updateSql, new Object[]{
                        l.getProvider(),
                        l.getTime(),
                        l.getAccuracy(),
                        l.getSpeed(),
                        l.getBearing(),
                        l.getAltitude(),
                        l.getRadius(),
                        l.getLatitude(),
                        l.getLongitude(),
                        l.hasAccuracy() ? 1 : 0,
                        l.hasSpeed() ? 1 : 0,
                        l.hasBearing() ? 1 : 0,
                        l.hasAltitude() ? 1 : 0,
                        l.hasRadius() ? 1 : 0,
                        l.getLocationProvider(),
                        l.getBatchStartMillis(),
                        l.isValid() ? 1 : 0,
                        lastId
                });
                // Without this call, endTransaction rolls back both the trim and the overwrite.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // VACUUM runs only after endTransaction because SQLite rejects VACUUM inside an open
            // transaction.
            if (shouldVacuum) {
                db.execSQL("VACUUM");
            }
        }
        return lastId;
    }

    /**
     * Keeps the row and sets valid to 0, the invalid state. The row then drops out of valid-only
     * queries but is still returned by getAllLocations and still counts toward the limit in
     * persistLocationWithLimit. An unknown id updates nothing.
     */
    @Override
    public void deleteLocation(Long locationId) {
        ContentValues values = new ContentValues();
        values.put("valid", 0);
        String where = "_id = ?";
        String[] whereArgs = {
                String.valueOf(locationId)
        };
        db.update("location", values, where, whereArgs);
    }

    /**
     * A delete with no where clause removes every row in every state; returns false, after
     * logging, if it throws.
     */
    @Override
    public boolean deleteAllLocations() {
        boolean result = true;
        try {
            db.delete("location", null, null);
        } catch (SQLException e) {
            logger.error("Erasure of all locations failed " +
                    "message: {}", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Removes rows in any state whose time is at or below the given value; returns false, after
     * logging, if the delete throws.
     */
    @Override
    public boolean deleteOlderThan(long daysToKeep) {
        boolean result = true;
        String where = "time <= ?";
        String[] whereArgs = {
                String.valueOf(daysToKeep)
        };
        try {
            db.delete("location", where, whereArgs);
        } catch (SQLException e) {
            logger.error("Deletion of activities older than {} failed " +
                    "message: {}", daysToKeep, e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Returns true when the oldest stored fix is older than tripChainEndMinTime seconds. With a
     * config value of 1800 the threshold is 1,800,000 ms: an oldest fix 2,000,000 ms old gives
     * true, and one 1,000,000 ms old gives false.
     */
    @Override
    public boolean mayContainTripChain() {
        Cursor cursor = null;
        Long minTime;
        boolean possibleChain = false;
        try {
            cursor = db.query(
                    "location",
                    new String[]{"MIN(time)"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // An aggregate without GROUP BY yields exactly one row even for an empty table, so
            // there is always a row to read; its value is NULL in that case.
            cursor.moveToFirst();
            minTime = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        logger.debug("mayContainTripChain found minTime: {} (currentTime: {})", minTime, System.currentTimeMillis());
        // The minTime > 0 check stops a zero minimum, as read from an empty table, from counting
        // as a chain; the config value is multiplied by 1000 to compare in milliseconds.
        if (minTime > 0 &&
                System.currentTimeMillis() - minTime > mJsonConfig.getLongConfig("tripChainEndMinTime") * 1000L) {
            possibleChain = true;
        }
        return possibleChain;

    }

    /**
     * Create an object representation out of a row from db
     *
     * @param cursor cursor already pointing to row in db
     * @return the location read from the row
     */
    private com.braterel.travelsense.data.BackgroundLocation hydrate(Cursor cursor) {
        // Accuracy, speed, bearing, altitude and radius are copied only when their has_ flag is
        // exactly 1; otherwise they keep whatever the new object starts with.
        com.braterel.travelsense.data.BackgroundLocation l = new com.braterel.travelsense.data.BackgroundLocation(
                cursor.getString(cursor.getColumnIndex("provider")));
        l.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        if (1 == cursor.getInt(cursor.getColumnIndex("has_accuracy"))) {
            l.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
        }
        if (1 == cursor.getInt(cursor.getColumnIndex("has_speed"))) {
            l.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
        }
        if (1 == cursor.getInt(cursor.getColumnIndex("has_bearing"))) {
            l.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
        }
        if (1 == cursor.getInt(cursor.getColumnIndex("has_altitude"))) {
            l.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
        }
        if (1 == cursor.getInt(cursor.getColumnIndex("has_radius"))) {
            l.setRadius(cursor.getFloat(cursor.getColumnIndex("radius")));
        }
        l.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        l.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        l.setLocationProvider(cursor.getInt(cursor.getColumnIndex("service_provider")));
        l.setBatchStartMillis(cursor.getLong(cursor.getColumnIndex("batch_start")));
        // Any nonzero state, including 2 (sending) and 3 (sent), reads back as valid.
        l.setValid(cursor.getInt(cursor.getColumnIndex("valid")) != 0);
        l.setLocationId(cursor.getLong(cursor.getColumnIndex("_id")));
        return l;
    }

    /**
     * @param l location coming in to add to db
     * @return the column values for the location
     */
    private ContentValues getContentValues(BackgroundLocation l) {
        // Create a new map of values, where column names are the keys
        ContentValues contentValues = new ContentValues();
        // Optional values are stored even when their has_ flag is 0, and hydrate ignores them in
        // that case; keys must match the location columns created in SQLiteOpenHelper.
        contentValues.put("provider", l.getProvider());
        contentValues.put("time", l.getTime());
        contentValues.put("accuracy", l.getAccuracy());
        contentValues.put("speed", l.getSpeed());
        contentValues.put("bearing", l.getBearing());
        contentValues.put("altitude", l.getAltitude());
        contentValues.put("radius", l.getRadius());
        contentValues.put("latitude", l.getLatitude());
        contentValues.put("longitude", l.getLongitude());
        contentValues.put("has_accuracy", l.hasAccuracy() ? 1 : 0);
        contentValues.put("has_speed", l.hasSpeed() ? 1 : 0);
        contentValues.put("has_bearing", l.hasBearing() ? 1 : 0);
        contentValues.put("has_altitude", l.hasAltitude() ? 1 : 0);
        contentValues.put("has_radius", l.hasRadius() ? 1 : 0);
        contentValues.put("service_provider", l.getLocationProvider());
        // Stored as 1 or 0, so new rows start as valid or invalid, never as sending or sent.
        contentValues.put("valid", l.isValid() ? 1 : 0);
        contentValues.put("batch_start", l.getBatchStartMillis());
        return contentValues;
    }
}
