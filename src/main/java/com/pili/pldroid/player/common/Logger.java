/*
 * Sends a tagged message to the library log's debug print.
 */
package com.pili.pldroid.player.common;

public class Logger {

    public static void log(String tag, String msg) {
        a.a(tag, msg);
    }
}
