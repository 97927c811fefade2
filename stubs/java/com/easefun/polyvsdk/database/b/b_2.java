/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): the open helper of the
 * answer-record store, creating question_answer_table. The vid column's name is hidden in
 * database/b/a_2, so that column is left out.
 */
package com.easefun.polyvsdk.database.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class b_2 extends SQLiteOpenHelper {

    public b_2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS question_answer_table"
                + " (examId TEXT, answerStatus INTEGER, save_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
