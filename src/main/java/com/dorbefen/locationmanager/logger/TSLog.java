/*
 * In-process logger that sends each message at or below the current level to logcat under one tag
 * and into an in-memory history list. Each write prunes history entries older than maxHistory
 * days. The history lives only in memory and is lost with the process. getLog filters it by an
 * SQLQuery, uploadLog POSTs that text, and destroyLog empties it. The static warn, error, header
 * and boxRow helpers only format strings, which callers then pass to logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The library's logger: writes to logcat at or above the log level and keeps a history of
 * maxHistory days, which can be uploaded or destroyed. Also formats boxed headers and rows.
 */
public class TSLog {
    /**
     * Higher values log more; a message is kept when its level is at most logLevel, so OFF (0)
     * drops everything.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "TSLocationManager";
    private static final String BOX_LINE = "═══════════════════════════════════════════════";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Static and shared by all threads; it defaults to verbose, so everything is logged until it
     * is set.
     */
    private static int logLevel = LOG_LEVEL_VERBOSE;
    private static int maxHistory = 3;
    /**
     * Every access locks this list; entries are appended in time order, which the pruning loop
     * depends on.
     */
    private static final List<Entry> history = new ArrayList<>();

    public static final Logger logger = new Logger();

    private static class Entry {
        final long timestamp;
        final String level;
        final String message;

        Entry(long timestamp, String level, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;
        }
    }

    public static class Logger {
        public void debug(String msg) { log(LOG_LEVEL_DEBUG, msg, null); }
        public void debug(String msg, Throwable t) { log(LOG_LEVEL_DEBUG, msg, t); }
        public void info(String msg) { log(LOG_LEVEL_INFO, msg, null); }
        public void warn(String msg) { log(LOG_LEVEL_WARNING, msg, null); }
        public void error(String msg) { log(LOG_LEVEL_ERROR, msg, null); }
        public void error(String msg, Throwable t) { log(LOG_LEVEL_ERROR, msg, t); }
    }

    /**
     * Debug messages go to Log.d and are recorded under the name DEBUG.
     */
    private static void log(int level, String msg, Throwable t) {
        if (level > logLevel) {
            return;
        }
        // A throwable's stack trace is appended to the text, so the history keeps it too.
        String text = (t == null) ? msg : msg + "\n" + Log.getStackTraceString(t);
        String name;
        switch (level) {
            case LOG_LEVEL_ERROR: Log.e(TAG, text); name = "ERROR"; break;
            case LOG_LEVEL_WARNING: Log.w(TAG, text); name = "WARN"; break;
            case LOG_LEVEL_INFO: Log.i(TAG, text); name = "INFO"; break;
            default: Log.d(TAG, text); name = "DEBUG"; break;
        }
        long now = System.currentTimeMillis();
        synchronized (history) {
            history.add(new Entry(now, name, text));
            Iterator<Entry> it = history.iterator();
            // Removes from the front only while entries are older than the cutoff and stops at the
            // first recent one; with maxHistory 3, an entry from 4 days ago is dropped on the next
            // write. DAY_MS being long makes the product long, so large day counts don't overflow.
            while (it.hasNext() && it.next().timestamp < now - maxHistory * DAY_MS) {
                it.remove();
            }
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Takes effect on the next logged message; nothing is pruned until then.
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /**
     * Opens a box with a top rule, the text and a divider; rows from boxRow follow it.
     */
    public static String header(String text) {
        return "\n╔" + BOX_LINE + "\n║ " + text + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * Only adds a marker; the level still comes from the Logger method used.
     */
    public static String warn(String text) {
        return "⚠️  " + text;
    }

    public static String error(String text) {
        return "‼️  " + text;
    }

    /**
     * The history records the query selects, one a line.
     */
    private static String getLog(SQLQuery query) {
        List<Entry> selected = new ArrayList<>();
        synchronized (history) {
            for (Entry e : history) {
                // start and end are both inclusive, and end 0 means no upper bound, so start 0
                // with end 0 selects everything.
                if (e.timestamp >= query.start && (query.end == 0 || e.timestamp <= query.end)) {
                    selected.add(e);
                }
            }
        }
        // The list is reversed before the limit is applied, so DESC with limit 10 gives the 10
        // newest entries and ASC the 10 oldest.
        if (SQLQuery.ORDER_DESC.equals(query.order)) {
            Collections.reverse(selected);
        }
        if (query.limit >= 0 && selected.size() > query.limit) {
            // Limit 0 yields empty text, and any negative limit keeps every entry.
            selected = selected.subList(0, query.limit);
        }
        StringBuilder sb = new StringBuilder();
        for (Entry e : selected) {
            // Each line holds epoch milliseconds, the level name and the message; a message with a
            // stack trace spans several lines.
            sb.append(e.timestamp).append(' ').append(e.level).append(' ').append(e.message).append('\n');
        }
        return sb.toString();
    }

    /**
     * POSTs the selected history as text to url.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        // The request blocks the calling thread; on Android's main thread the network call is
        // refused, and that exception reaches onFailure.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(getLog(query).getBytes("UTF-8"));
            }
            // Status 200–299 succeeds and anything else fails with the code, e.g. "HTTP 500"; the
            // history is kept either way.
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onFailure("HTTP " + status);
            }
        } catch (Exception e) {
            callback.onFailure(e.toString());
        }
    }

    public static void destroyLog() {
        synchronized (history) {
            history.clear();
        }
    }
}
