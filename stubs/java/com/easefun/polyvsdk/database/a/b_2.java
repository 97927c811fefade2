/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): the open helper of the
 * video-progress store, creating path_progress_table with the columns that database/a/a_2 uses.
 */
package com.easefun.polyvsdk.database.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class b_2 extends SQLiteOpenHelper {

    public b_2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS path_progress_table"
                + " (path TEXT PRIMARY KEY, progress INTEGER, save_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
