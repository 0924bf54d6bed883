/*
 * Wraps android.util.Log in one shared instance that drops messages by an enabled flag and a
 * minimum priority. Each method logs only when enabled and when the set level is at or below its
 * own priority, and returns Log's result, or 0 when the message is dropped.
 */
package app.analytics;

import android.util.Log;

public class Logger {
    protected static Logger instance = new Logger();
    private volatile boolean enabled = true;
    private volatile int level = Log.INFO;

    private Logger() {
    }

    public static Logger getInstance() {
        return instance;
    }

    /**
     * Log priorities rise from DEBUG (3) to ERROR (6). With the starting level INFO (4), 4 <= 3
     * fails, so debug messages return 0, while 4 <= 6 lets errors through.
     */
    int logDebug(String tag, String msg) {
        if (enabled && level <= Log.DEBUG) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    int logError(String tag, String msg) {
        if (enabled && level <= Log.ERROR) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    int logErrorWithCause(String tag, String msg, Throwable tr) {
        if (enabled && level <= Log.ERROR) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    int logInfo(String tag, String msg) {
        if (enabled && level <= Log.INFO) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    int logWarning(String tag, String msg) {
        if (enabled && level <= Log.WARN) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    int logWarningWithCause(String tag, Throwable tr) {
        if (enabled && level <= Log.WARN) {
            return Log.w(tag, tr);
        }
        return 0;
    }

}
