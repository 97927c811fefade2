/*
 * Reads and writes string settings in a private SharedPreferences file of their own. put uses
 * apply, so contains sees the value at once in memory while the disk write happens in the
 * background.
 */
package com.example.a13724.ztrj.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置（与用户数据分开保存，退出登录不清除）
 */
public class PrefsHelper {
    /**
     * A separate file from user data, so clearing user data leaves these entries.
     */
    private static final String FILE_NAME = "app_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
