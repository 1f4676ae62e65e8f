/*
 * The library's own log gate. One static level decides whether a() prints at debug priority and
 * whether c() prints at error priority.
 */
package com.pili.pldroid.player.common;

import android.util.Log;

/**
 * The library's log, printed through android.util.Log.
 */
public class a {

    /** The highest priority; the engine is sent this less the log level. */
    public static int a = Log.ASSERT;

    private static int level = Log.VERBOSE;

    /** Sets the lowest priority printed; -1 prints all. */
    public static void a(int lowest) {
        // Priorities run from VERBOSE=2 to ASSERT=7, so -1 is below all of them and passes every
        // check.
        level = lowest;
    }

    public static void a(String tag, String msg) {
        // Raising the level to ERROR silences this method, while c() still prints.
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void c(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
