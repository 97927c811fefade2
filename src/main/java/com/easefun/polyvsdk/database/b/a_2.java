/*
 * Keeps answer records in their own SQLite database file. a(String) reads the rows matching a
 * query argument into PolyvQuestionAnswerVO objects, a(vo) writes one with the current time as
 * save_date, and a(int,int,int) deletes records older than a cutoff counted back from now. Save
 * and prune share the formatter from b_2.a(), so the stamps and the cutoff are compared in the
 * same text form.
 */
package com.easefun.polyvsdk.database.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.easefun.polyvsdk.vo.PolyvQuestionAnswerVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class a_2 {

    // #region 变量
    private static final String a = "polyv_sdk_question_answer.db";
    private b_2 b = null;
    // #endregion

    public a_2(Context context) {
        b = new b_2(context, a, null, 1);
    }

    // #region 公共方法

    /**
     * 获取答题记录
     *
     * @param selectionArg 查询参数
     * @return 至少返回为空List
     */
    @NonNull
    public List<PolyvQuestionAnswerVO> a(@NonNull String selectionArg) {
        SQLiteDatabase db = b.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "question_answer_table",
                    new String[]{"",
                            "examId",
                            "answerStatus"},
                    "",
                    new String[]{selectionArg},
                    null,
                    null,
                    null
            );
            int count = cursor.getCount();
            // No match yields an empty list, and the finally block still closes the cursor.
            if (count == 0) {
                return new ArrayList<>(0);
            }
            cursor.moveToFirst();
            ArrayList<PolyvQuestionAnswerVO> list = new ArrayList<>(count);
            // The cursor already sits on the first row, so the do-while reads it before advancing;
            // each row becomes one VO built from its three columns.
            do {
                String vid = cursor.getString(cursor.getColumnIndex(""));
                String examId = cursor.getString(cursor.getColumnIndex("examId"));
                int answerStatus = cursor.getInt(cursor.getColumnIndex("answerStatus"));
                list.add(new PolyvQuestionAnswerVO(vid, examId, answerStatus));
            } while (cursor.moveToNext());
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 存储答题记录
     *
     * @param vo 答题记录
     * @return 行id，失败时为-1
     */
    public long a(@NonNull PolyvQuestionAnswerVO vo) {
        SQLiteDatabase db = b.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("", vo.getVid());
        contentValues.put("examId", vo.getExamId());
        contentValues.put("answerStatus", vo.getAnswerStatus());
        // The stamp is the time of this call, not a field of the VO, and it is what the prune
        // method compares against.
        contentValues.put("save_date", com.easefun.polyvsdk.database.b_2.a().format(new Date()));
        try {
            // replace() returns the new row id or -1 on error; a thrown exception is mapped to -1
            // as well.
            return db.replace(
                    "question_answer_table",
                    null,
                    contentValues
            );
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 删除保存时间小于指定时间的答题记录
     *
     * @param month 往前推的月数
     * @param day   往前推的天数
     * @param hour  往前推的小时数
     * @return 删除的记录数，失败时为0
     */
    public int a(int month, int day, int hour) {
        SQLiteDatabase db = b.getWritableDatabase();
        Calendar calendar = Calendar.getInstance();
        // Fields are lowered one at a time on a lenient Calendar, so negative values roll back:
        // DAY_OF_MONTH 3 minus 10 gives -7, which is seven days before the last day of the
        // previous month.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - month);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - day);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hour);
        String showTime = com.easefun.polyvsdk.database.b_2.a().format(calendar.getTime());
        try {
            // Deletes rows whose save_date text sorts before datetime(cutoff); any exception
            // yields 0 instead of propagating.
            return db.delete(
                    "question_answer_table",
                    "save_date < datetime(?)",
                    new String[]{showTime}
            );
        } catch (Exception e) {
            return 0;
        }
    }
    // #endregion
}
