package com.dorbefen.locationmanager.data;

/**
 * Selects the log entries between two times (ms since the epoch).
 */
public class SQLQuery {
    public final long start;
    public final long end;

    private SQLQuery(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /// A query of the whole history.
    public static SQLQuery create() {
        return new SQLQuery(0, Long.MAX_VALUE);
    }
}
