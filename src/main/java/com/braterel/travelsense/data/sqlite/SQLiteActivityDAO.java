/*
 * Stores sensed activities in SQLite and moves each row through a validity life cycle held in the
 * valid column. New rows are written as ROW_VALID, and getActivitiesForSync switches them to
 * ROW_SENDING and returns them. The caller then calls markActivitiesSent (ROW_SENDING to ROW_SENT)
 * or restoreSendingActivitiesToValid, and deleteSendingAndSentActivities clears both states. Reads
 * turn each cursor row into an ActivityData through hydrate, while inserts flatten one through
 * getContentValues.
 */
package com.braterel.travelsense.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.braterel.travelsense.data.ActivityDAO;
import com.braterel.travelsense.data.sqlite.SQLiteActivityContract.ActivityEntry;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/** Manages storage of activity rows and their validity life cycle via SQLite. */
public class SQLiteActivityDAO implements ActivityDAO {

  /**
   * Shared by every method; the Context constructor takes the helper's writable database, and the
   * other constructor uses the one supplied.
   */
  private SQLiteDatabase db;
  private Logger logger;

  /**
   * Initializes DAO.
   *
   * @param context Context used to open the database.
   */
  public SQLiteActivityDAO(Context context) {
    db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
    logger = LoggerManager.getLogger(SQLiteActivityDAO.class);
  }

  /**
   * Initializes DAO.
   *
   * @param database Database to insert into and fetch from.
   */
  public SQLiteActivityDAO(SQLiteDatabase database) {
    db = database;
    logger = LoggerManager.getLogger(SQLiteActivityDAO.class);
  }

  /**
   * Runs one query with the caller's selection and bound args, ordered by time ascending, and
   * hydrates each row; null for both returns every row. The cursor is closed in finally even when
   * hydration throws.
   */
  private Collection<ActivityData> getActivities(
      String selection, String[] args) {

    Collection<ActivityData> result = new ArrayList<>();

    String[] projection = {BaseColumns._ID, ActivityEntry.AC_COLUMN_NAME_TIME,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1_CONF,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2_CONF,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3_CONF,
        ActivityEntry.AC_COLUMN_NAME_VALID,
        ActivityEntry.AC_COLUMN_NAME_BATCH_START_MILLIS};

    String sortOrder = ActivityEntry.AC_COLUMN_NAME_TIME + " ASC";

    Cursor cursor = null;
    try {
      cursor =
          db.query(
              ActivityEntry.AC_TABLE_NAME, projection, selection, args, null, null, sortOrder);
      while (cursor.moveToNext()) {
        result.add(hydrate(cursor));
      }
    } finally {
      // close cursor
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  public Collection<ActivityData> getAllActivities() {
    return getActivities(null, null);
  }

  /**
   * Only rows in ROW_VALID state, meaning not yet claimed by a sync, ordered by time.
   */
  public Collection<ActivityData> getValidActivities() {
    String selection = ActivityEntry.AC_COLUMN_NAME_VALID + " = ?";
    String[] selectionArgs = {SQLiteOpenHelper.ROW_VALID};
    return getActivities(selection, selectionArgs);
  }

  /**
   * Claims rows in two steps: every ROW_VALID row becomes ROW_SENDING, then all ROW_SENDING rows
   * are read. Rows still in ROW_SENDING from an earlier claim are therefore returned again.
   * Returns null, not an empty collection, when the update fails.
   */
  public Collection<ActivityData> getActivitiesForSync() {
    if (updateValidColumn(SQLiteOpenHelper.ROW_VALID, SQLiteOpenHelper.ROW_SENDING)) {
      String selection = ActivityEntry.AC_COLUMN_NAME_VALID + " = ?";
      String[] selectionArgs = {SQLiteOpenHelper.ROW_SENDING};
      return getActivities(selection, selectionArgs);
    } else {
      return null;
    }
  }

  /**
   * Returns ROW_VALID rows whose time lies in the closed range from startMillis to endMillis,
   * ordered by time. For example, 1000 and 2000 include rows stamped exactly 1000 or 2000.
   */
  public List<ActivityData> getActivitySegment(long startMillis, long endMillis) {

    List<ActivityData> result = new ArrayList<>();

    // which columns to retrieve
    String[] projection = {BaseColumns._ID, ActivityEntry.AC_COLUMN_NAME_TIME,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1_CONF,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2_CONF,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3,
        ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3_CONF,
        ActivityEntry.AC_COLUMN_NAME_VALID,
        ActivityEntry.AC_COLUMN_NAME_BATCH_START_MILLIS};

    // select rows matching
    String selection = ActivityEntry.AC_COLUMN_NAME_VALID
        + " = ? AND " + ActivityEntry.AC_COLUMN_NAME_TIME
        + " >= ? AND " + ActivityEntry.AC_COLUMN_NAME_TIME
        + " <= ?";
    String[] selectionArgs = new String[] {
        SQLiteOpenHelper.ROW_VALID, String.valueOf(startMillis), String.valueOf(endMillis)
    };
    String sortOrder = ActivityEntry.AC_COLUMN_NAME_TIME + " ASC";

    Cursor cursor = null;
    try {
      cursor = db.query(
          ActivityEntry.AC_TABLE_NAME,
          projection,
          selection,
          selectionArgs,
          null,
          null,
          sortOrder);

      if (cursor != null) {
        logger.debug("getActivitySegment retrieved {} elements",
            cursor.getCount());

        while (cursor.moveToNext()) {
          result.add(hydrate(cursor));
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
   * Counts rows in every validity state, narrowed from long to int by Convert.safeLongToInt.
   */
  public int activitiesCount() {
    return Convert.safeLongToInt(
        DatabaseUtils.queryNumEntries(db, ActivityEntry.AC_TABLE_NAME));
  }

  /**
   * After a successful upload, the rows claimed by getActivitiesForSync become ROW_SENT.
   */
  public Boolean markActivitiesSent() {
    return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_SENT);
  }

  /**
   * After a failed upload, the claimed rows return to ROW_VALID, so the next getActivitiesForSync
   * picks them up.
   */
  public Boolean restoreSendingActivitiesToValid() {
    return updateValidColumn(SQLiteOpenHelper.ROW_SENDING, SQLiteOpenHelper.ROW_VALID);
  }

  /**
   * Removes rows in ROW_SENDING or ROW_SENT state; an SQLException is logged and reported as
   * false.
   */
  public Boolean deleteSendingAndSentActivities() {
    boolean success = true;
    try {
      db.execSQL("DELETE FROM " + ActivityEntry.AC_TABLE_NAME +
          " WHERE " + ActivityEntry.AC_COLUMN_NAME_VALID + " = " + SQLiteOpenHelper.ROW_SENDING + " OR " +
          ActivityEntry.AC_COLUMN_NAME_VALID + " = " + SQLiteOpenHelper.ROW_SENT + "; VACUUM;");
    } catch (SQLException sqlex) {
      logger.error("Deletion of sending and sent activities failed " +
          "message: {}", sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Moves every row from one validity value to another with a single UPDATE and returns false when
   * it throws. Both values are concatenated into the SQL text rather than bound, so they must be
   * SQL literals such as the ROW_ constants.
   */
  private Boolean updateValidColumn(String fromValid, String toValid) {
    boolean success = true;
    String statement = "UPDATE " + ActivityEntry.AC_TABLE_NAME + " SET "
        + ActivityEntry.AC_COLUMN_NAME_VALID + " = " + toValid
        + " WHERE " + ActivityEntry.AC_COLUMN_NAME_VALID + " = " + fromValid;
    try {
      db.execSQL(statement);
    } catch (SQLException e) {
      logger.error("Updating activity validity from {} to {} failed " +
          "message: {}", fromValid, toValid, e.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Inserts one ROW_VALID row and returns its id; insertOrThrow raises an SQLException instead of
   * returning -1.
   */
  public Long persistActivity(ActivityData activity) {

    ContentValues values = getContentValues(activity);
    return db.insertOrThrow(ActivityEntry.AC_TABLE_NAME,
        ActivityEntry.AC_COLUMN_NAME_NULLABLE, values);
  }

  /**
   * Keeps the table at no more than limit rows. Below the limit it inserts as persistActivity
   * does; otherwise it trims any excess and overwrites the oldest row in place. Example: with
   * limit 100 and 103 rows, the 3 earliest by time are deleted, then the oldest survivor takes the
   * new data and its id is returned.
   */
  public Long persistActivityWithLimit(
      ActivityData activity, Integer limit) {
    long currActivityCount = activitiesCount();
    if (currActivityCount < limit) {
      ContentValues values = getContentValues(activity);
      return db.insertOrThrow(ActivityEntry.AC_TABLE_NAME,
          ActivityEntry.AC_COLUMN_NAME_NULLABLE, values);
    } else {
      // Trimming, lookup and overwrite share one transaction. If any step throws,
      // setTransactionSuccessful is skipped and endTransaction rolls everything back.
      db.beginTransactionNonExclusive();
      boolean isVacuumNeeded = false;
      long activityId;
      try {
        if (currActivityCount > limit) {
          // clean potential previous excess of activities
          String deleteExcess = "DELETE FROM " + ActivityEntry.AC_TABLE_NAME +
              " WHERE " + BaseColumns._ID + " IN (SELECT " + BaseColumns._ID +
              " FROM " + ActivityEntry.AC_TABLE_NAME + " ORDER BY " +
              ActivityEntry.AC_COLUMN_NAME_TIME + " LIMIT ?)";
          // The number of rows above the limit, bound as the LIMIT of the subquery that picks the
          // earliest rows by time.
          long diff = currActivityCount - limit;
          db.execSQL(deleteExcess, new Object[] {diff});
          isVacuumNeeded = true;
        }
        // replace oldest activity with new
        Cursor oldestCursor = null;
        try {
          // Picks the row to overwrite: among rows with the smallest time, the one with the
          // smallest _id.
          oldestCursor = db.query(
              ActivityEntry.AC_TABLE_NAME,
              new String[] {"min(" + BaseColumns._ID + ")"},
              TextUtils.join("", new String[] {
                  ActivityEntry.AC_COLUMN_NAME_TIME,
                  "= (SELECT min(",
                  ActivityEntry.AC_COLUMN_NAME_TIME,
                  ") FROM ",
                  ActivityEntry.AC_TABLE_NAME,
                  ")"}),
              null, null, null, null);

          oldestCursor.moveToFirst();
          activityId = oldestCursor.getLong(0);
        } finally {
          if (oldestCursor != null) {
            oldestCursor.close();
          }
        }

        // Rewrites every stored field of the chosen row, resetting batch_start to 0 and valid to
        // ROW_VALID. A row that was ROW_SENDING or ROW_SENT becomes eligible for sync again.
        db.execSQL("UPDATE " + ActivityEntry.AC_TABLE_NAME + " SET " +
                ActivityEntry.AC_COLUMN_NAME_TIME + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1 + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1_CONF + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2 + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2_CONF + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3 + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3_CONF + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_BATCH_START_MILLIS + "= ?," +
                ActivityEntry.AC_COLUMN_NAME_VALID + "= ?" +
                " WHERE " + BaseColumns._ID + "= ?",
            new Object[] {
                activity.getTime(),
                activity.getTypeOfSensedActivity(0),
                activity.getConfidenceOfSensedActivity(0),
                activity.getTypeOfSensedActivity(1),
                activity.getConfidenceOfSensedActivity(1),
                activity.getTypeOfSensedActivity(2),
                activity.getConfidenceOfSensedActivity(2),
                0,
                SQLiteOpenHelper.ROW_VALID,
                activityId});

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }

      // VACUUM runs after endTransaction because SQLite refuses it inside a transaction, and only
      // when rows were deleted.
      if (isVacuumNeeded) {
        db.execSQL("VACUUM");
      }
      return activityId;
    }
  }

  /**
   * Does not remove the row; it only sets valid to 0, so the row still counts toward
   * activitiesCount and the limit.
   */
  public void deleteActivity(Long id) {
    ContentValues values = new ContentValues();
    values.put(ActivityEntry.AC_COLUMN_NAME_VALID, 0);
    String selection = ActivityEntry._ID + " = ?";
    String[] selectionArgs = {String.valueOf(id)};
    db.update(ActivityEntry.AC_TABLE_NAME, values, selection, selectionArgs);
  }

  /**
   * Deletes rows in every state; an SQLException is logged and returned as false.
   */
  public boolean deleteAllActivities() {
    boolean success = true;
    try {
      db.delete(ActivityEntry.AC_TABLE_NAME, null, null);
    } catch (SQLException sqlex) {
      logger.error("Erasure of all activities failed " +
          "message: {}", sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * The comparison is <=, so a row stamped exactly oldestTimeToKeep is deleted as well.
   */
  @Override
  public boolean deleteOlderThan(long oldestTimeToKeep) {
    boolean success = true;
    String selection = ActivityEntry.AC_COLUMN_NAME_TIME + " <= ?";
    String[] selectionArgs = {String.valueOf(oldestTimeToKeep)};
    try {
      db.delete(ActivityEntry.AC_TABLE_NAME, selection, selectionArgs);
    } catch (SQLException sqlex) {
      logger.error("Deletion of activities older than {} failed " +
          "message: {}", oldestTimeToKeep, sqlex.getMessage());
      success = false;
    }
    return success;
  }

  /**
   * Rebuilds an ActivityData from the time and up to three type/confidence pairs. A pair is added
   * only when its type is above 0, so a row with one sensed activity hydrates to one entry.
   */
  private ActivityData hydrate(Cursor cursor) {

    ActivityData hydrated = new ActivityData(cursor.getLong(cursor
        .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_TIME)));

    int type1 = cursor.getInt(cursor
        .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1));
    if (type1 > 0) {
      hydrated.add(
          type1,
          cursor.getInt(cursor
              .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1_CONF)));
    }

    int type2 = cursor.getInt(cursor
        .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2));
    if (type2 > 0) {
      hydrated.add(
          type2,
          cursor.getInt(cursor
              .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2_CONF)));
    }

    int type3 = cursor.getInt(cursor
        .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3));
    if (type3 > 0) {
      hydrated.add(
          type3,
          cursor.getInt(cursor
              .getColumnIndex(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3_CONF)));
    }

    return hydrated;
  }

  /**
   * Maps sensed activity slots 0 to 2 onto columns 1 to 3, with batch_start 0 and valid ROW_VALID.
   */
  private ContentValues getContentValues(ActivityData activity) {

    ContentValues values = new ContentValues();
    values.put(ActivityEntry.AC_COLUMN_NAME_TIME, activity.getTime());
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1,
        activity.getTypeOfSensedActivity(0));
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_1_CONF,
        activity.getConfidenceOfSensedActivity(0));
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2,
        activity.getTypeOfSensedActivity(1));
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_2_CONF,
        activity.getConfidenceOfSensedActivity(1));
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3,
        activity.getTypeOfSensedActivity(2));
    values.put(ActivityEntry.AC_COLUMN_NAME_ACTIVITY_3_CONF,
        activity.getConfidenceOfSensedActivity(2));
    values.put(ActivityEntry.AC_COLUMN_NAME_BATCH_START_MILLIS, 0);
    values.put(ActivityEntry.AC_COLUMN_NAME_VALID, SQLiteOpenHelper.ROW_VALID);

    return values;
  }
}
