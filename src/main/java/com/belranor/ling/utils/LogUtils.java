/*
 * Debug-logs messages under the tag "ling"; null logs as "null".
 */
package com.belranor.ling.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "ling";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
