/*
 * Checks two SQLite-backed stores of the video SDK under Robolectric with the application context.
 * The first is keyed by path and keeps a single progress row per path; the second is the purge of
 * answer records. Rows are backdated or inserted by SQL run against the same database files. That
 * gives each purge one old row and one current row to tell apart.
 */
package com.easefun.polyvsdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.easefun.polyvsdk.vo.PolyvPathProgressVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The video-progress store (database/a/a_2) and the answer-record store's purge (database/b/a_2). */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * A save_date far in the past, in date-time text form, so it is older than any row saved
     * during the test.
     */
    private static final String OLD = "2000-01-01 00:00:00";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void progressIsStoredPerPathListedAndDeleted() {
        com.easefun.polyvsdk.database.a.a_2 store = new com.easefun.polyvsdk.database.a.a_2(context);
        // A path never saved must come back as null, not as an empty record.
        assertNull(store.a("never/stored"));

        store.a(new PolyvPathProgressVO("video/1", 30, 0));
        // A second save for video/1 must replace the first. The lookup then expects 45, and the
        // listing two entries rather than three.
        store.a(new PolyvPathProgressVO("video/1", 45, 0));
        store.a(new PolyvPathProgressVO("video/2", 10, 0));

        PolyvPathProgressVO first = store.a("video/1");
        assertEquals(45, first.getProgress());
        // The stored save date must lie within 60 000 ms of the clock when the assertion runs.
        assertTrue(Math.abs(System.currentTimeMillis() - first.getSaveDate()) < 60_000);
        ArrayList<PolyvPathProgressVO> all = store.a();
        assertEquals(2, all.size());

        // Deleting must return the count of rows removed: 1 the first time, 0 once the path is
        // gone.
        assertEquals(1, store.b("video/1"));
        assertNull(store.a("video/1"));
        assertEquals(1, store.a().size());
        assertEquals(0, store.b("video/1"));
    }

    @Test
    public void progressPurgeDeletesOnlyWhatWasSavedBeforeTheTime() {
        com.easefun.polyvsdk.database.a.a_2 store = new com.easefun.polyvsdk.database.a.a_2(context);
        store.a(new PolyvPathProgressVO("old", 5, 0));
        store.a(new PolyvPathProgressVO("new", 6, 0));
        SQLiteDatabase db = new com.easefun.polyvsdk.database.a.b_2(context, "polyv_sdk_path_progress.db", null, 1)
                .getWritableDatabase();
        // Backdates only the row whose path is "old", leaving "new" with the date it was saved
        // with.
        db.execSQL("UPDATE path_progress_table SET save_date = ? WHERE path = ?", new Object[]{OLD, "old"});

        // The purge must report one row removed, clear "old" and keep "new", which was saved
        // moments ago.
        assertEquals(1, store.a(0, 1, 0));
        assertNull(store.a("old"));
        assertNotNull(store.a("new"));
    }

    @Test
    public void answerRecordPurgeDeletesOldRows() {
        SQLiteDatabase db = new com.easefun.polyvsdk.database.b.b_2(context, "polyv_sdk_question_answer.db", null, 1)
                .getWritableDatabase();
        String insert = "INSERT INTO question_answer_table (examId, answerStatus, save_date) VALUES (?, ?, ?)";
        db.execSQL(insert, new Object[]{"e1", 1, OLD});
        // The second row is stamped with the current time, so only the row dated OLD is old enough
        // to go.
        db.execSQL(insert, new Object[]{"e2", 0, b_2.a().format(new java.util.Date())});

        // Exactly one row must be purged, leaving one in the table.
        assertEquals(1, new com.easefun.polyvsdk.database.b.a_2(context).a(1, 0, 0));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "question_answer_table"));
    }
}
