/*
 * Library logging. The Logger methods map to levels 1 to 5 and call log(). log() drops anything
 * above logLevel, writes to Android's Log and appends a timestamped line to an in-memory history.
 * Each append prunes entries older than maxHistory days. uploadLog copies the entries inside a
 * query's time range into a text body on the library thread pool, POSTs it and reports through the
 * callback. Every access to the history synchronizes on the list. error, warn, header and boxRow
 * only format text and log nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The library's log: written to Android's Log and kept, with timestamps, as a history that can be uploaded.
 */
public class TSLog {
    public static final Logger logger = new Logger();

    private static final String TAG = "TSLocationManager";
    /**
     * Indexed by level number. Logger never uses 0, so "OFF" never appears in a line.
     */
    private static final String[] LEVELS = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
    private static final String LINE = "════════════════════════════════════════════════════════════";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * The time is kept as a number so prune and uploadLog compare times without parsing the line.
     */
    private record Entry(long time, String line) {}

    private static final List<Entry> history = new LinkedList<>();
    /**
     * 5 lets every Logger level through.
     */
    private static int logLevel = 5;
    private static int maxHistory = 3;

    public static class Logger {
        public void error(String message) { log(1, message, null); }
        public void error(String message, Throwable error) { log(1, message, error); }
        public void warn(String message) { log(2, message, null); }
        public void info(String message) { log(3, message, null); }
        public void debug(String message) { log(4, message, null); }
        public void debug(String message, Throwable error) { log(4, message, error); }
    }

    private static void log(int level, String message, Throwable error) {
        if (level > logLevel) {
            return;
        }
        // A throwable's stack trace goes on the lines after the message.
        String text = (error == null) ? message : message + "\n" + Log.getStackTraceString(error);
        // Log's priorities run from VERBOSE 2 to ERROR 6, the other way round to the levels.
        Log.println(7 - level, TAG, text);
        long now = System.currentTimeMillis();
        synchronized (history) {
            // The line holds date, time to the millisecond, level name and text, all from the same
            // now.
            history.add(new Entry(now, String.format("%tF %<tT.%<tL %s %s", now, LEVELS[level], text)));
            // prune takes the same lock again, which works because Java monitors are reentrant.
            prune();
        }
    }

    private static void prune() {
        // int times long gives a long. For 3 days the cutoff is now minus 259,200,000 ms.
        long oldest = System.currentTimeMillis() - maxHistory * DAY_MS;
        synchronized (history) {
            Iterator<Entry> entries = history.iterator();
            // Entries are appended in time order, so old ones sit at the head and the loop stops
            // at the first entry new enough. That entry is read but not removed.
            while (entries.hasNext() && entries.next().time() < oldest) {
                entries.remove();
            }
        }
    }

    /// @param level 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
    public static void setLogLevel(int level) {
        // Not checked: 0 or below drops every message, since each Logger level is at least 1.
        logLevel = level;
    }

    /// @param days how long the history keeps an entry.
    public static void setMaxHistory(int days) {
        maxHistory = days;
        // Applies the new limit at once rather than waiting for the next log call.
        prune();
    }

    public static void destroyLog() {
        synchronized (history) {
            history.clear();
        }
    }

    public static String error(String message) {
        // Only adds a prefix. The caller passes the result to logger.
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        // Three box rows: a top border, the title, and a divider ready for boxRow lines.
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /// POSTs, as text, the history that the query selects.
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // Runs off the caller's thread, so the callback is called on a pool thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                synchronized (history) {
                    for (Entry entry : history) {
                        // Both bounds are inclusive.
                        if (entry.time() >= query.start && entry.time() <= query.end) {
                            body.append(entry.line()).append('\n');
                        }
                    }
                }
                try {
                    BackgroundGeolocation.post(url, "text/plain", body.toString());
                    callback.onSuccess();
                } catch (IOException e) {
                    // The failure reports only the exception's message.
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
