/*
 * Stores beacon scans in SQLite as one row per detected beacon; the rows of a scan share its time
 * and are numbered by rank. Reads either regroup rows with the same time into BeaconData objects
 * (getBeacons) or return flat BeaconRow objects through hydrateRow. Rows follow the activity life
 * cycle: written as ROW_VALID, claimed as ROW_SENDING by getBeaconsForSync, then marked ROW_SENT
 * or restored, and finally deleted. JSONConfig supplies the size of the latest report and the age
 * threshold used by mayContainTripChain.
 */
package com.braterel.travelsense.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.braterel.travelsense.data.BeaconDAO;
import com.braterel.travelsense.data.sqlite.SQLiteBeaconContract.BeaconEntry;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.BeaconRow;
import com.braterel.travelsense.util.Convert;
import com.braterel.travelsense.util.DetectedBeacon;
import com.braterel.travelsense.util.JSONConfig;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

/** Manages storage of beacon rows and their validity life cycle via SQLite. */
public class SQLiteBeaconDAO implements BeaconDAO {

  private SQLiteDatabase db;
  private Logger logger;
  /**
   * Supplies maxReportedBeacons and tripChainEndMinTime, which is why the database constructor
   * still needs a Context.
   */
  private JSONConfig mJsonConfig;

  /**
   * Initializes DAO.
   *
   * @param context Context used to open the database and load the configuration.
   */
  public SQLiteBeaconDAO(Context context) {
    db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
    logger = LoggerManager.getLogger(SQLiteBeaconDAO.class);
    mJsonConfig = JSONConfig.getInstance(context);
  }

  /**
   * Initializes DAO.
   *
   * @param context Context used to load the configuration.
   * @param database Database where to insert into and fetch from.
   */
  public SQLiteBeaconDAO(Context context, SQLiteDatabase database) {
    db = database;
    logger = LoggerManager.getLogger(SQLiteBeaconDAO.class);
    mJsonConfig = JSONConfig.getInstance(context);
  }

  /**
   * Rebuilds scans from rows sorted by time and then rank. A new BeaconData starts whenever the
   * time differs from the previous row, and the finished group is added first. Example: rows (t=5,
   * rank 1), (5, 2) and (9, 1) give two BeaconData objects, holding two beacons and one.
   */
  private Collection<BeaconData> getBeacons(
      String selection, String[] args) {

    Collection<BeaconData> result = new ArrayList<>();

    String[] projection = {BaseColumns._ID, BeaconEntry.BC_COLUMN_NAME_TIME,
        BeaconEntry.BC_COLUMN_NAME_RANK,
        BeaconEntry.BC_COLUMN_NAME_BEACON_ID,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_CONF,
        BeaconEntry.BC_COLUMN_NAME_BEACON_TIME,
        BeaconEntry.BC_COLUMN_NAME_VALID };

    String sortOrder = BeaconEntry.BC_COLUMN_NAME_TIME + ", " +
        BeaconEntry.BC_COLUMN_NAME_RANK;

    Cursor cursor = null;
    Long lastTime = 0L;
    Long currTime = 0L;
    BeaconData hydrated = null;
    try {
      cursor =
          db.query(
              BeaconEntry.BC_TABLE_NAME, projection, selection, args,
              null, null, sortOrder);
      while (cursor.moveToNext()) {
        currTime = cursor.getLong(cursor.getColumnIndex(
            BeaconEntry.BC_COLUMN_NAME_TIME));
        // Create BeaconData entry for any valid time
        if (!currTime.equals(lastTime)) {
          // Persist if safe
          if (lastTime > 0) {
            // lastTime is still 0 on the first row, so no empty group is added before the first
            // scan.
            result.add(hydrated);
          }
          hydrated = new BeaconData(currTime);
          lastTime = currTime;
        }

        // If there actually is data, then add it
        String currId = cursor.getString(cursor
                .getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_ID));
        // A row with an empty identifier still creates the BeaconData for its time but adds no
        // beacon to it.
        if (currId.length() > 0) {
          Long beaconTime = cursor.getLong(cursor
                  .getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_TIME));
          hydrated.add(
              new DetectedBeacon(
                  currId,
                  cursor.getInt(cursor
                      .getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR)),
                  cursor.getInt(cursor
                      .getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR)),
                  cursor.getInt(cursor
                      .getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_CONF)),
                  beaconTime));
        }
      }

      // The last group is never closed inside the loop, so it is added here; with no rows,
      // hydrated stays null and the result is empty.
      if (hydrated != null) {
        result.add(hydrated);
      }

      } finally {
      // close cursor
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns all beacon data regardless of their validity.
   *
   * @return all beacon data.
   */
  public Collection<BeaconData> getAllBeacons() {
    return getBeacons(null, null);
  }

  /**
   * Returns all beacon data valid for upload.
   *
   * @return all beacon data valid for upload.
   */
  public Collection<BeaconData> getValidBeacons() {
    String selection = BeaconEntry.BC_COLUMN_NAME_VALID + " = ?";
    String[] selectionArgs = {SQLiteOpenHelper.ROW_VALID};
    return getBeacons(selection, selectionArgs);
  }

  /**
   * The flat counterpart of getBeacons: one BeaconRow per row in the same order. The selection is
   * raw SQL from the caller, and null for both returns every row.
   */
  public Collection<BeaconRow> getBeaconRows(String selection,
                                        String[] selectionArgs) {
    Collection<BeaconRow> result = new ArrayList<>();

    String[] projection = {BaseColumns._ID, BeaconEntry.BC_COLUMN_NAME_TIME,
        BeaconEntry.BC_COLUMN_NAME_RANK,
        BeaconEntry.BC_COLUMN_NAME_BEACON_ID,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_CONF,
        BeaconEntry.BC_COLUMN_NAME_BEACON_TIME,
        BeaconEntry.BC_COLUMN_NAME_VALID };

    String sortOrder = BeaconEntry.BC_COLUMN_NAME_TIME + ", " +
        BeaconEntry.BC_COLUMN_NAME_RANK;

    Cursor cursor = null;
    try {
      cursor =
          db.query(
              BeaconEntry.BC_TABLE_NAME, projection, selection, selectionArgs,
              null, null, sortOrder);
      while (cursor.moveToNext()) {
        result.add(hydrateRow(cursor));
      }
    } finally {
      // close cursor
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Makes the same two-step claim as for activities and returns every ROW_SENDING row, or null
   * when the update fails.
   */
  public Collection<BeaconRow> getBeaconsForSync() {
    if (updateValidColumn(SQLiteOpenHelper.ROW_VALID, SQLiteOpenHelper.ROW_SENDING)) {
      String selection = BeaconEntry.BC_COLUMN_NAME_VALID + " = ?";
      String[] selectionArgs = {SQLiteOpenHelper.ROW_SENDING};
      return getBeaconRows(selection, selectionArgs);
    } else {
      return null;
    }
  }

  /**
   * Returns the row with that _id; if none exists, next() on the empty collection throws
   * NoSuchElementException.
   */
  public BeaconRow getBeaconById(Long id) {
    String selection = BeaconEntry._ID + " = ?";
    String[] selectionArgs = {String.valueOf(id)};
    Collection<BeaconRow> beacons = getBeaconRows(selection, selectionArgs);
    return beacons.iterator().next();
  }

  /**
   * Returns all beacon rows regardless of their validity.
   *
   * @return all beacon rows within sensor data segment.
   */
  public Collection<BeaconRow> getAllBeaconRows() { return getBeaconRows(null, null); }

  /**
   * Returns only the newest scan's beacons. Rows with beacon_time at or after the threshold are
   * read newest scan first, up to maxReportedBeacons rows, and reading stops at the first
   * different scan time. Example: with a cap of 10 and matching scans at t=20 (3 rows) and t=10 (4
   * rows), the three t=20 rows are returned in rank order.
   */
  public Collection<BeaconRow> getLatestBeaconReport(long oldestBeaconTimeMillis) {
    Collection<BeaconRow> result = new ArrayList<>();

    String[] projection = {BaseColumns._ID, BeaconEntry.BC_COLUMN_NAME_TIME,
        BeaconEntry.BC_COLUMN_NAME_RANK,
        BeaconEntry.BC_COLUMN_NAME_BEACON_ID,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR,
        BeaconEntry.BC_COLUMN_NAME_BEACON_CONF,
        BeaconEntry.BC_COLUMN_NAME_BEACON_TIME,
        BeaconEntry.BC_COLUMN_NAME_VALID };

    String selection = BeaconEntry.BC_COLUMN_NAME_BEACON_TIME +
        " >= ?";
    String[] selectionArgs = {String.valueOf(oldestBeaconTimeMillis)};
    String sortOrder = BeaconEntry.BC_COLUMN_NAME_TIME + " DESC, " +
        BeaconEntry.BC_COLUMN_NAME_RANK;
    String limit = String.valueOf(
        mJsonConfig.getIntConfig("maxReportedBeacons"));

    Cursor cursor = null;
    try {
      cursor =
          db.query(
              BeaconEntry.BC_TABLE_NAME,
              projection,
              selection,
              selectionArgs,
              null,
              null,
              sortOrder,
              limit
          );
      // read just the scan with the latest timestamp ("top" one when reported)
      Long firstTimestamp = 0L;
      while (cursor.moveToNext()) {
        Long currTimestamp = cursor.getLong(cursor.getColumnIndex(
            BeaconEntry.BC_COLUMN_NAME_TIME));
        // The first row read fixes the scan time that all returned rows must share.
        if (firstTimestamp == 0L) {
          firstTimestamp = currTimestamp;
        }
        if (firstTimestamp.equals(currTimestamp)) {
          result.add(hydrateRow(cursor));
        } else {
          break;
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Counts rows in every validity state, narrowed to int by Convert.safeLongToInt.
   */
  public int beaconsCount() {
    return Convert.safeLongToInt(
        DatabaseUtils.queryNumEntries(db, BeaconEntry.BC_TABLE_NAME,
          null, null));
  }

  /**
   * After a successful upload, the claimed rows become ROW_SENT.
   */
  public Boolean markBeaconsSent() {
    return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_SENT);
  }

  /**
   * After a failed upload, the claimed rows return to ROW_VALID for the next sync.
   */
  public Boolean restoreSendingBeaconsToValid() {
    return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_VALID);
  }

  /**
   * Removes rows in ROW_SENDING or ROW_SENT state; an SQLException is logged and returned as
   * false.
   */
  public Boolean deleteSendingAndSentBeacons() {
    boolean success = true;
    try {
      db.execSQL("DELETE FROM " + BeaconEntry.BC_TABLE_NAME +
          " WHERE " + BeaconEntry.BC_COLUMN_NAME_VALID + " = " + SQLiteOpenHelper.ROW_SENDING + " OR " +
          BeaconEntry.BC_COLUMN_NAME_VALID + " = " + SQLiteOpenHelper.ROW_SENT + "; VACUUM;");
    } catch (SQLException sqlex) {
      logger.error("Deletion of sending and sent beacons failed " +
          "message: {}", sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Moves every row from one validity value to another. Both values are concatenated into the SQL
   * text, so they must be SQL literals such as the ROW_ constants.
   */
  private Boolean updateValidColumn(String fromValid, String toValid) {
    boolean success = true;
    String statement = "UPDATE " + BeaconEntry.BC_TABLE_NAME + " SET "
        + BeaconEntry.BC_COLUMN_NAME_VALID + " = " + toValid
        + " WHERE " + BeaconEntry.BC_COLUMN_NAME_VALID + " = " + fromValid;
    try {
      db.execSQL(statement);
    } catch (SQLException sqlex) {
      logger.error("Updating beacon validity from {} to {} failed " +
          "message: {}", fromValid, toValid, sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Inserts one ROW_VALID row per detected beacon, stamped with the scan's getLastUpdated time and
   * ranked from 1 in list order. Returns the last row's id, or -1 when the scan has no entries.
   * insertOrThrow propagates a failure even after earlier rows of the same scan were written.
   */
  public Long persistBeacon(BeaconData data) {
    Long result = -1L;
    for (int i = 0; i < data.numOfDataEntries(); i++) {
      ContentValues values = new ContentValues();
      DetectedBeacon currBeacon = data.getDetectedBeacon(i);
      values.put(BeaconEntry.BC_COLUMN_NAME_TIME, data.getLastUpdated());
      values.put(BeaconEntry.BC_COLUMN_NAME_RANK, i + 1);
      values.put(BeaconEntry.BC_COLUMN_NAME_BEACON_ID,
          currBeacon.getIdentifier());
      values.put(BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR,
          currBeacon.getMajor());
      values.put(BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR,
          currBeacon.getMinor());
      values.put(BeaconEntry.BC_COLUMN_NAME_BEACON_CONF,
          currBeacon.getConfidence());
      values.put(BeaconEntry.BC_COLUMN_NAME_BEACON_TIME,
          currBeacon.getLastDetectedAt());
      values.put(BeaconEntry.BC_COLUMN_NAME_VALID, SQLiteOpenHelper.ROW_VALID);
      result = db.insertOrThrow(
           BeaconEntry.BC_TABLE_NAME,
           BeaconEntry.BC_COLUMN_NAME_NULLABLE, values);
    }
    return result;
  }

  /**
   * Makes room before inserting, counting the incoming beacons in the excess. Example: with limit
   * 50, 48 stored rows and a scan of 5 beacons, 48 + 5 - 50 = 3. The 3 earliest rows by time and
   * rank are deleted, and the 5 new rows bring the table to 50.
   */
  public Long persistBeaconWithLimit(BeaconData data, Integer limit) {
    long currBeaconCount = beaconsCount();
    // Deletion and all inserts share one transaction, so an exception from persistBeacon rolls the
    // deletion back too.
    db.beginTransaction();
    try {
      if (data.numOfDataEntries() + currBeaconCount > limit) {
        // clean potential previous excess of beacon
        String deleteExcess = "DELETE FROM " + BeaconEntry.BC_TABLE_NAME +
            " WHERE " + BaseColumns._ID + " IN (SELECT " + BaseColumns._ID +
            " FROM " + BeaconEntry.BC_TABLE_NAME + " ORDER BY " +
            BeaconEntry.BC_COLUMN_NAME_TIME + ", " +
            BeaconEntry.BC_COLUMN_NAME_RANK + " LIMIT ?); VACUUM;";
        long diff = (currBeaconCount + data.numOfDataEntries() - limit);

        db.execSQL(deleteExcess, new Object[] {diff});
      }
      Long result = persistBeacon(data);
      db.setTransactionSuccessful();
      return result;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Does not remove the row; it only sets valid to ROW_INVALID, so the row still counts toward
   * beaconsCount and the limit.
   */
  public void deleteBeacon(Long id) {
    ContentValues values = new ContentValues();
    values.put(BeaconEntry.BC_COLUMN_NAME_VALID, SQLiteOpenHelper.ROW_INVALID);
    String selection = BeaconEntry._ID + " = ?";
    String[] selectionArgs = {String.valueOf(id)};
    db.update(BeaconEntry.BC_TABLE_NAME, values, selection, selectionArgs);
  }

  public boolean deleteAllBeacons() {
    boolean success = true;
    try {
      db.delete(BeaconEntry.BC_TABLE_NAME, null, null);
    } catch (SQLException sqlex) {
      logger.error("Erasure of all beacons failed " +
          "message: {}", sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Compares the scan time with <=, so rows of a scan stamped exactly oldestTimeToKeep are deleted
   * too.
   */
  @Override
  public boolean deleteOlderThan(long oldestTimeToKeep) {
    boolean success = true;
    String selection = BeaconEntry.BC_COLUMN_NAME_TIME + " <= ?";
    String[] selectionArgs = {String.valueOf(oldestTimeToKeep)};
    try {
      db.delete(BeaconEntry.BC_TABLE_NAME, selection, selectionArgs);
    } catch (SQLException sqlex) {
      logger.error("Deletion of beacons older than {} failed " +
          "message: {}", oldestTimeToKeep, sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Reads the earliest beacon_time over all rows in any state. Returns true only when that time is
   * positive and older than tripChainEndMinTime seconds, which the code multiplies by 1000 to get
   * milliseconds. Example: with a value of 600 and an earliest detection 15 minutes ago, 900000 >
   * 600000, so the result is true.
   */
  @Override
  public boolean mayContainTripChain() {
    Cursor cursor = null;
    Long result = 0L;
    try {
      cursor = db.query(
          BeaconEntry.BC_TABLE_NAME,
          new String[] {"MIN(" + BeaconEntry.BC_COLUMN_NAME_BEACON_TIME + ")"},
          null, null, null, null, null
      );
      cursor.moveToFirst();
      result = cursor.getLong(0);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    logger.debug("Beacon mayContainTripChain found minTime: {} " +
        "(currentTime: {})", result, System.currentTimeMillis());
    return result > 0 && System.currentTimeMillis() - result >
        mJsonConfig.getLongConfig("tripChainEndMinTime") * 1000L;
  }

  /**
   * Builds a BeaconRow from seven columns; _id and valid are projected by the callers but not
   * passed on.
   */
  private BeaconRow hydrateRow(Cursor cursor) {

    return new BeaconRow(
      cursor.getLong(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_TIME)),
      cursor.getInt(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_RANK)),
      cursor.getString(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_ID)),
      cursor.getInt(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_MAJOR)),
      cursor.getInt(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_MINOR)),
      cursor.getInt(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_CONF)),
      cursor.getLong(cursor.getColumnIndex(BeaconEntry.BC_COLUMN_NAME_BEACON_TIME)));
  }
}
