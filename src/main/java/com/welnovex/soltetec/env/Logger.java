/*
 * Formats a message with String.format and writes it to the Android log, at debug or info level,
 * under one fixed tag.
 */
package com.welnovex.soltetec.env;

import android.util.Log;

/**
 * Writes formatted messages to the Android log.
 */
public final class Logger {
    private static final String TAG = "SolteTec";

    public void d(final String format, final Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public void i(final String format, final Object... args) {
        Log.i(TAG, String.format(format, args));
    }
}
