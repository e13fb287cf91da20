package com.braterel.travelsense.logging;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import ch.qos.logback.classic.db.names.DefaultDBNameResolver;

/**
 * Reads the newest entries from the log database that LoggerManager's SQLite appender writes.
 */
public class DBLogReader implements LogReader {
    @Override
    public Collection<LogEntry> getEntries(Integer limit) {
        Collection<LogEntry> entries = new ArrayList<>();
        File database = new File(LoggerManager.getDatabasePath());
        // No file means nothing has been logged yet. Return the empty list rather than try to open
        // a missing file read-only.
        if (!database.exists()) {
            return entries;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Columns come in SQLBuilder's fixed order: time, message, logger, level first.
        try (Cursor cursor = db.rawQuery(SQLBuilder.buildSelectSQL(new DefaultDBNameResolver()), new String[] {String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                // LogEntry takes level, logger and message, so columns 3, 2 and 1 are passed in
                // that order.
                entries.add(new LogEntry(cursor.getLong(0), cursor.getString(3), cursor.getString(2), cursor.getString(1)));
            }
        } finally {
            // Try-with-resources closes the cursor first, then the database is closed here, even
            // if the query throws.
            db.close();
        }
        return entries;
    }
}
