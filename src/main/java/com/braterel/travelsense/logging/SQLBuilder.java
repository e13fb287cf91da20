/*
 * Builds the query that reads recent log entries from the logging_event table written by logback's
 * database appender. Every table and column name comes from the given DBNameResolver, so custom
 * naming is respected.
 */
package com.braterel.travelsense.logging;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

public class SQLBuilder {
    public static String buildSelectSQL(DBNameResolver dbNameResolver) {
        // Rows come newest first, and the single ? placeholder must be bound to the row limit
        // before execution. The column order here fixes the indexes a result reader must use.
        return "SELECT " +
                dbNameResolver.getColumnName(ColumnName.TIMESTMP) + ", " +
                dbNameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE) + ", " +
                dbNameResolver.getColumnName(ColumnName.LOGGER_NAME) + ", " +
                dbNameResolver.getColumnName(ColumnName.LEVEL_STRING) + ", " +
                dbNameResolver.getColumnName(ColumnName.THREAD_NAME) + ", " +
                dbNameResolver.getColumnName(ColumnName.REFERENCE_FLAG) + ", " +
                dbNameResolver.getColumnName(ColumnName.ARG0) + ", " +
                dbNameResolver.getColumnName(ColumnName.ARG1) + ", " +
                dbNameResolver.getColumnName(ColumnName.ARG2) + ", " +
                dbNameResolver.getColumnName(ColumnName.ARG3) + ", " +
                dbNameResolver.getColumnName(ColumnName.CALLER_FILENAME) + ", " +
                dbNameResolver.getColumnName(ColumnName.CALLER_CLASS) + ", " +
                dbNameResolver.getColumnName(ColumnName.CALLER_METHOD) + ", " +
                dbNameResolver.getColumnName(ColumnName.CALLER_LINE) +
                " FROM " + dbNameResolver.getTableName(TableName.LOGGING_EVENT) +
                " ORDER BY " + dbNameResolver.getColumnName(ColumnName.TIMESTMP) + " DESC LIMIT ?";
    }
}
