/*
 * Static wrappers over android.util.Log: the one-argument forms log under the fixed tag, and the
 * two-argument forms pass the caller's tag through unchanged. Only verbose, debug, info and error
 * have forms without a tag; warn always needs one.
 */
package app.settings;

import android.util.Log;

/**
 * The Android side's log (launcher, analytics, online observers) through android.util.Log.
 * Messages without a tag go under "xo", the tag the game logs under.
 */
public final class Logger {

    private static final String TAG = "xo";

    private Logger() {
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(Throwable e) {
        // The exception's string form becomes the message, and its stack trace is attached.
        Log.e(TAG, String.valueOf(e), e);
    }
}
