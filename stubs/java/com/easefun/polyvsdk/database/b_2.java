/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): the date format of the
 * save_date columns of its stores.
 */
package com.easefun.polyvsdk.database;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class b_2 {

    public static SimpleDateFormat a() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
