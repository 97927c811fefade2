/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): its error log, written to logcat.
 */
package com.easefun.polyvsdk.log;

import android.util.Log;

public class PolyvCommonLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
