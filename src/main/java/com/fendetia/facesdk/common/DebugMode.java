/*
 * Sends SDK messages to the Android log under one shared tag, at debug or error level.
 */
package com.fendetia.facesdk.common;

import android.util.Log;

/**
 * SDK log.
 */
public class DebugMode {
    private static final String TAG = "SuperID";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
