/*
 * Filters log calls by a static threshold and passes the rest to Android's Log. A message is
 * written only when logLevel is at or below its level, so the default LEVEL_NONE (6) silences
 * every method until setLogLevel is called; level 1 lets all through, level 5 only errors.
 */
package com.welteren.gcd10000.core.recording;

import android.util.Log;

/**
 * Logger控制类，用于控制日志输出是否要
 *
 */
public class Logger {

    private static final int LEVEL_VERBOSE = 1;
    private static final int LEVEL_DEBUG = 2;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_WARN = 4;
    private static final int LEVEL_ERROR = 5;
    private static final int LEVEL_NONE = 6;

    private static boolean configured = false;
    private static int logLevel = LEVEL_NONE;

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Any int is accepted, and configured becomes true even when the level is unchanged.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
        configured = true;
    }

    public static void verbose(String tag, String text) {
        if (logLevel <= LEVEL_VERBOSE) {
            Log.v(tag, text);
        }
    }

    public static void debug(String tag, String text) {
        if (logLevel <= LEVEL_DEBUG) {
            Log.d(tag, text);
        }
    }

    public static void info(String tag, String text) {
        if (logLevel <= LEVEL_INFO) {
            Log.i(tag, text);
        }
    }

    public static void warn(String tag, String text) {
        if (logLevel <= LEVEL_WARN) {
            Log.w(tag, text);
        }
    }

    public static void error(String tag, String text) {
        if (logLevel <= LEVEL_ERROR) {
            Log.e(tag, text);
        }
    }

    public static boolean isConfigured() {
        return configured;
    }
}
