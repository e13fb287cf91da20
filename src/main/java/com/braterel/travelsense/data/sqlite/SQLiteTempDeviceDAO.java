package com.braterel.travelsense.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.braterel.travelsense.data.TempDeviceDAO;
import com.braterel.travelsense.local_tripchain.TempIdGenerator;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.Convert;

import fi.telberix.tavi.data.TempDeviceForPoll;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages persistence of TS generated temporary device IDs.
 */
public class SQLiteTempDeviceDAO implements TempDeviceDAO {
    /**
     * Handle opened once in a constructor and shared by every method, none of which closes it.
     */
    private SQLiteDatabase db;

    public SQLiteTempDeviceDAO(Context context) {
        SQLiteOpenHelper dbHelper = SQLiteOpenHelper.getHelper(context);
        this.db = dbHelper.getWritableDatabase();
    }

    public SQLiteTempDeviceDAO(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Long persistTempDevice(int day_number, String tempDevice, long timestamp) {
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put("day_number", day_number);
        values.put("temp_device", tempDevice);
        values.put("time", timestamp);
        values.put("send_count", 0);
        rowId = db.insertOrThrow("tempdevice", "NULLHACK", values);
        return rowId;
    }

    @Override
    public String getTempDevice(int dayNumber) {
        final String tableName = "tempdevice";
        final String[] colsToSelect = new String[]{"temp_device"};
        final String selection = "day_number = ?";
        final String[] selectionArgs = new String[]{String.valueOf(dayNumber)};
        // Stays null when no row matches; if several rows share the day number the last one read
        // wins.
        String dev = null;
        try (Cursor dbCursor = db.query(
                tableName,              // The table to query
                colsToSelect,           // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null // The sort order
        )) {
            while (dbCursor.moveToNext()) {
                dev = dbCursor.getString(dbCursor.getColumnIndex("temp_device"));
            }
            return dev;
        }
    }

    /**
     * Returns rows sent fewer than maxSendCount times, oldest day first; an empty table gives an
     * empty list, and maxSendCount 0 or less matches nothing.
     */
    public List<TempDeviceForPoll> getTempDevicesForPoll(int maxSendCount) {
        final List<TempDeviceForPoll> tempDevices = new ArrayList<>();
        final String tableName = "tempdevice";
        final String[] colsToSelect = new String[]{
                "temp_device",
                "time",
        };
        final String selection = "send_count < ?";
        final String[] selectionArgs = new String[]{String.valueOf(maxSendCount)};
        try (Cursor dbCursor = db.query(
                tableName,              // The table to query
                colsToSelect,           // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                "day_number ASC" // The sort order
        )) {
            while (dbCursor.moveToNext()) {
                tempDevices.add(new TempDeviceForPoll(
                                dbCursor.getString(dbCursor.getColumnIndex("temp_device")),
                                dbCursor.getLong(dbCursor.getColumnIndex("time")))
                );
            }
        }
        return tempDevices;
    }

    @Override
    public int getTempDeviceCount() {
        // Row count narrowed to int through Convert.safeLongToInt.
        return Convert.safeLongToInt(DatabaseUtils.queryNumEntries(db, "tempdevice", null, null));
    }

    @Override
    public void incrementSendCount() {
        try (Cursor dbCursor = db.query(
                "tempdevice",              // The table to query
                new String[]{"temp_device", "send_count"}, // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null // The sort order
        )) {
            while (dbCursor.moveToNext()) {
                final String deviceId = dbCursor.getString(dbCursor.getColumnIndex("temp_device"));
                int sendCount = dbCursor.getInt(dbCursor.getColumnIndex("send_count"));
                ++sendCount;
                String query = "UPDATE tempdevice SET send_count = ? WHERE temp_device = ?";
                // Updates run while the cursor over the same table is still open; a failure part
                // way leaves earlier rows already incremented.
                db.execSQL(query, new Object[]{sendCount, deviceId});
            }
        } catch (SQLException e) {
            LoggerManager.getLogger(SQLiteTempDeviceDAO.class).error("Incrementing send count failed message: {}", e.getLocalizedMessage());
        }
    }

    @Override
    public void setSendCount(int val) {
        try {
            String query = "UPDATE tempdevice SET send_count = " + val;
            db.execSQL(query);
        } catch (SQLException e) {
            LoggerManager.getLogger(SQLiteTempDeviceDAO.class).error("Setting send count failed message: {}", e.getLocalizedMessage());
        }
    }

    @Override
    public boolean deleteOlderThan(long timestamp, int countLimit) {
        int deleteTreshold = TempIdGenerator.dayNumber(timestamp);
        if (deleteTreshold > 0) {
            return deleteOlderThanDay(deleteTreshold, countLimit);
        } else {
            return false;
        }
    }

    /**
     * Returns true when the delete ran, even if it removed no rows; false only when SQLException
     * was caught.
     */
    private boolean deleteOlderThanDay(int deleteTreshold, int countLimit) {
        boolean success = false;
        StringBuilder selection = new StringBuilder();
        selection.append("day_number < ?");
        List selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(deleteTreshold));
        // With a positive countLimit only rows sent at least that many times are removed; 0 or
        // less removes every older row regardless of send count.
        if (countLimit > 0) {
            selection.append(" AND send_count >= ?");
            selectionArgs.add(String.valueOf(countLimit));
        }
        try {
            db.delete("tempdevice", selection.toString(), (String[]) selectionArgs.toArray(new String[0]));
            success = true;
        } catch (SQLException e) {
            LoggerManager.getLogger(SQLiteTempDeviceDAO.class).error("Deletion of tempDevices older than {} failed message: {}", deleteTreshold, e.getMessage());
        }
        return success;
    }
}
