/*
 * Thin layer over android.util.Log for debug, error and info lines.
 */
package com.eltenex.botontimekuadmin.hlp;

/**
 * The app's log, over android.util.Log.
 */
public class Log {
    public static void d(String tag, String message) {
        // String.valueOf turns a null message, such as a missing exception message, into the text
        // "null" before it reaches the platform logger.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
