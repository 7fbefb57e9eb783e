/*
 * Sends formatted messages to android.util.Log under one tag, and drops any call ranked below the
 * static level that setLevel changes.
 */
package com.galteria.util;

import android.util.Log;

/**
 * android.util.Log with a level below which messages are dropped, and String.format arguments.
 */
public final class ALog {

    public enum Level {
        D,
        I,
        W,
    }

    private static final String TAG = "ALog";

    private static Level level = Level.D;

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static void d(String format, Object... args) {
        if (level.compareTo(Level.D) <= 0)
            Log.d(TAG, String.format(format, args));
    }

    public static void i(String format, Object... args) {
        if (level.compareTo(Level.I) <= 0)
            Log.i(TAG, String.format(format, args));
    }
}
