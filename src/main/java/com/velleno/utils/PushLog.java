/*
 * Filters output with one static threshold: each method logs only when the threshold is at or
 * below its own android.util.Log priority, so selLevel(Log.WARN) keeps w and e and drops v, d and
 * i.
 */
package com.velleno.utils;

import android.util.Log;

/**
 * 推送日志：低于 selLevel 所设级别（android.util.Log 的 VERBOSE..ERROR）的日志不输出
 */
public class PushLog {
    private static int level = Log.VERBOSE;

    public static void selLevel(int l) {
        level = l;
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, msg);
    }
}
