package com.braterel.travelsense.logging;

import java.util.Collection;

/**
 * Used to read recent logs from a source.
 */
public interface LogReader {
    /**
     * Get an amount of LogEntries.
     *
     * @param limit Maximum number of LogEntries to fetch.
     * @return Collection of LogEntries.
     */
    Collection<LogEntry> getEntries(Integer limit);
}
