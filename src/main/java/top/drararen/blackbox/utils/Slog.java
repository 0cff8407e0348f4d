/*
 * Sends error messages, with or without a throwable, to android.util.Log at error level.
 */
package top.drararen.blackbox.utils;

import android.util.Log;

/**
 * The core's log.
 */
public final class Slog {
    private Slog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
