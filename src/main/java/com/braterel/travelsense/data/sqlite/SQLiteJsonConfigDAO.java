/*
 * Keeps one JSON configuration object in SQLite as text in a single row with _id 1.
 * persistConfiguration serializes the object and replaces that row. retrieveConfiguration reads
 * the first row and parses it back, returning null when the table is empty or the text does not
 * parse.
 */
package com.braterel.travelsense.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.braterel.travelsense.data.JsonConfigDAO;
import com.braterel.travelsense.logging.LoggerManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SQLiteJsonConfigDAO implements JsonConfigDAO {

  private SQLiteDatabase db;
  private Logger logger;

  /**
   * Initializes DAO.
   *
   * @param context Context used to open the database.
   */
  public SQLiteJsonConfigDAO(Context context) {
    db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
    logger = LoggerManager.getLogger(SQLiteJsonConfigDAO.class);
  }

  /**
   * Initializes DAO.
   *
   * @param database Database where to insert into and fetch from.
   */
  public SQLiteJsonConfigDAO(SQLiteDatabase database) {
    db = database;
    logger = LoggerManager.getLogger(SQLiteJsonConfigDAO.class);
  }

  /** {@inheritDoc} */
  public JSONObject retrieveConfiguration() {

    String[] projection = {BaseColumns._ID,
        SQLiteJsonConfigContract.JsonConfigEntry.COLUMN_NAME_OBJECT};

    JSONObject jsonObjectOrNull = null;

    Cursor cursor = null;
    try {
      cursor =
          db.query(
            SQLiteJsonConfigContract.JsonConfigEntry.TABLE_NAME,
            projection,
            null,
            null,
            null,
            null,
            null
          );
      // Only the first row is used; with no stored row the method returns null.
      if (cursor.moveToFirst()) {
        jsonObjectOrNull = hydrate(cursor);
      }
    } finally {
      // close cursor
      if (cursor != null) {
        cursor.close();
      }
    }

    return jsonObjectOrNull;
  }

  @Override
  public boolean persistConfiguration(JSONObject config)
      throws NullPointerException {
    // Always replace existing default configuration
    ContentValues values = getContentValues(config);
    // replace deletes a conflicting row before inserting, so the fixed _id 1 overwrites the
    // previous configuration instead of adding a row. A -1 error result from replace maps to
    // false.
    long rowId = db.replace(
        SQLiteJsonConfigContract.JsonConfigEntry.TABLE_NAME,
        SQLiteJsonConfigContract.JsonConfigEntry.COLUMN_NAME_NULLABLE,
        values
    );
    logger.debug("Configuration persisted with rowId = " + rowId);
    return (rowId > -1L);
  }

  /**
   * A JSONException is logged and null is returned, so callers cannot tell an unparsable row from
   * an empty table.
   */
  private JSONObject hydrate(Cursor cursor) {

    JSONObject object = null;
    try {
      object = new JSONObject(cursor.getString(cursor
          .getColumnIndex(SQLiteJsonConfigContract.JsonConfigEntry.
              COLUMN_NAME_OBJECT))
      );
    } catch (JSONException exception) {
      logger.error("Error in creating a JSON object for default " +
          "configuration: " + exception.toString());
    }

    return object;
  }

  private ContentValues getContentValues(JSONObject config)
      throws NullPointerException {
    // A null config throws NullPointerException at config.toString(), matching the declared throws
    // clause.
    ContentValues values = new ContentValues();

    // We'll only keep one row to guarantee singleton behavior
    values.put(BaseColumns._ID, 1);

    values.put(SQLiteJsonConfigContract.JsonConfigEntry.COLUMN_NAME_OBJECT,
        config.toString());
    return values;
  }

}
