/*
 * Sends the library's messages to Android's log under the tag "Rifle". debug, info and warn format
 * their arguments with String.format, and error logs the throwable's text with its stack.
 */
package com.mm.rifle;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log under one tag.
 */
public class Logger {
    public static final String TAG = "Rifle";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
