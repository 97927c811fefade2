/*
 * Empties the app's internal cache directory and, when external storage is present, the external
 * one too. deleteDir recurses depth-first so each subdirectory is emptied before it is deleted.
 * The two top cache directories themselves are kept.
 */
package com.example.a13724.ztrj.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除应用缓存
 */
public class DataCleanManager {

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                }
                // Runs for files and for directories already emptied by the recursive call above;
                // a non-empty directory would not delete.
                child.delete();
            }
        }
    }
}
