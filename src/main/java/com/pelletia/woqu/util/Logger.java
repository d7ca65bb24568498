package com.pelletia.woqu.util;

import android.util.Log;

/**
 * The app's log output, all under one tag.
 */
public class Logger {
    private static final String TAG = "woqu";

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
