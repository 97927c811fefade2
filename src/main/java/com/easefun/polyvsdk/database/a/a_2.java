/*
 * Stores per-path playback progress in a local SQLite database and reads it back as
 * PolyvPathProgressVO objects. Each save stamps its row with the current time formatted by
 * b_2.a(). Reads turn that text back into epoch milliseconds through c(String), and the age-based
 * delete compares the same stamps with a cutoff counted back from now. Writes and deletes catch
 * exceptions and report -1 or 0 rather than throwing.
 */
package com.easefun.polyvsdk.database.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.easefun.polyvsdk.PolyvSDKUtil;
import com.easefun.polyvsdk.log.PolyvCommonLog;
import com.easefun.polyvsdk.vo.PolyvPathProgressVO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 播放进度数据库
 */
public class a_2 {

    // #region 变量
    private static final String a = "PathProgressDatabaseService";
    private static final String b = "polyv_sdk_path_progress.db";
    private b_2 c = null;
    // #endregion

    public a_2(Context context) {
        c = new b_2(context, b, null, 1);
    }

    // #region 公共方法
    /**
     * 查询播放进度
     *
     * @param path 路径
     * @return vo为null时表示没有播放进度
     */
    public PolyvPathProgressVO a(String path) {
        SQLiteDatabase db = c.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("path_progress_table", new String[]{"path", "progress", "save_date"}
                    , "path = ?", new String[]{path}, null, null, null);
            int count = cursor.getCount();
            if (count == 0) {
                // The finally block still closes the cursor on this early return.
                return null;
            }
            // Only the first matching row is read; any further rows for the same path are ignored.
            cursor.moveToFirst();
            int progress = cursor.getInt(cursor.getColumnIndex("progress"));
            String saveDateStr = cursor.getString(cursor.getColumnIndex("save_date"));
            return new PolyvPathProgressVO(path, progress, c(saveDateStr));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 删除路径下的进度
     *
     * @param path 路径
     * @return 删除的进度数，失败时为0
     */
    public int b(String path) {
        SQLiteDatabase db = c.getWritableDatabase();
        try {
            // Returns the number of rows removed; a thrown exception is mapped to 0, the same
            // value as when nothing matched.
            return db.delete(
                    "path_progress_table",
                    "path = ?",
                    new String[]{path}
            );
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取所有路径与播放进度
     *
     * @return 至少返回为空List，不可能返回null
     */
    public ArrayList<PolyvPathProgressVO> a() {
        SQLiteDatabase db = c.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("path_progress_table", new String[]{"path", "progress", "save_date"}
                    , null, null, null, null, null);
            int count = cursor.getCount();
            if (count == 0) {
                return new ArrayList<>(0);
            }
            cursor.moveToFirst();
            ArrayList<PolyvPathProgressVO> list = new ArrayList<>(count);
            // The cursor is already on the first row, so the do-while reads it before moveToNext
            // advances, and it stops after the last row.
            do {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                int progress = cursor.getInt(cursor.getColumnIndex("progress"));
                String saveDateStr = cursor.getString(cursor.getColumnIndex("save_date"));
                list.add(new PolyvPathProgressVO(path, progress, c(saveDateStr)));
            } while (cursor.moveToNext());
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 存储播放进度
     *
     * @return 行id，失败时为-1
     */
    public long a(@NonNull PolyvPathProgressVO vo) {
        SQLiteDatabase db = c.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", vo.getPath());
        contentValues.put("progress", vo.getProgress());
        // The stamp is the time of this call, not a value taken from the VO.
        contentValues.put("save_date", com.easefun.polyvsdk.database.b_2.a().format(new Date()));
        try {
            // replace() itself returns -1 on error, and a thrown exception is mapped to the same
            // -1.
            return db.replace(
                    "path_progress_table",
                    null,
                    contentValues
            );
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 删除保存时间小于指定时间的进度
     *
     * @param month 往前推的月数
     * @param day   往前推的天数
     * @param hour  往前推的小时数
     * @return 删除的进度数，失败时为0
     */
    public int a(int month, int day, int hour) {
        SQLiteDatabase db = c.getWritableDatabase();
        Calendar calendar = Calendar.getInstance();
        // getInstance() gives a lenient Calendar, so lowered fields may go negative and roll back:
        // MONTH 1 minus 3 gives -2, which is month 10 of the previous year, and hour 2 minus 5
        // gives hour 21 of the previous day.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - month);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - day);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hour);
        String showTime = com.easefun.polyvsdk.database.b_2.a().format(calendar.getTime());
        try {
            // The cutoff goes through SQLite's datetime() and is compared with the stored
            // save_date text; if datetime() cannot read it, it yields NULL and no row matches.
            return db.delete(
                    "path_progress_table",
                    "save_date < datetime(?)",
                    new String[]{showTime}
            );
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null or empty text, and text the formatter cannot parse, all give 0; a parse failure is also
     * logged under tag a.
     */
    private long c(@NonNull String saveDateStr) {
        if (TextUtils.isEmpty(saveDateStr)) {
            return 0;
        }
        Date saveDate;
        try {
            saveDate = com.easefun.polyvsdk.database.b_2.a().parse(saveDateStr);
        } catch (ParseException e) {
            PolyvCommonLog.e(a, PolyvSDKUtil.getExceptionFullMessage(e, -1));
            return 0;
        }
        return saveDate.getTime();
    }
    // #endregion
}
