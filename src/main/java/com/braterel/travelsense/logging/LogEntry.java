/*
 * Holds one log row as an immutable value; toString joins it as "timestamp level logger: message".
 */
package com.braterel.travelsense.logging;

/**
 * One logged event as read back from the log database.
 */
public class LogEntry {
    private final long timestamp;
    private final String level;
    private final String loggerName;
    private final String message;

    /**
     * Arguments run timestamp, level, logger name, message; DBLogReader passes query columns 0, 3,
     * 2 and 1 to fit this order.
     */
    public LogEntry(long timestamp, String level, String loggerName, String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
    }

    public long getTimestamp() { return timestamp; }
    public String getLevel() { return level; }
    public String getLoggerName() { return loggerName; }
    public String getMessage() { return message; }

    @Override
    public String toString() {
        return timestamp + " " + level + " " + loggerName + ": " + message;
    }
}
