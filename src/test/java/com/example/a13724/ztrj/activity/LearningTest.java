/*
 * Checks the learning tab and the screens it opens under Robolectric, with a fresh user signed in
 * before every test. learningPage mounts F2Fragment in a bare FragmentActivity and returns one of
 * its child pages, while answer and call seed the exam backend with answers and favourites before
 * a screen reads them. Tests start loads by broadcasts or through the refresh layout, poll with
 * waitFor until the RecyclerView counts match, then click rows and check the extras of the intent
 * each click starts. Two tests store a bad token first to check the route to LoginActivity.
 */
package com.example.a13724.ztrj.activity;

import static android.os.Looper.getMainLooper;
import static com.example.a13724.ztrj.TestSupport.call;
import static com.example.a13724.ztrj.TestSupport.calling;
import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.findByText;
import static com.example.a13724.ztrj.TestSupport.fragment;
import static com.example.a13724.ztrj.TestSupport.layout;
import static com.example.a13724.ztrj.TestSupport.newUser;
import static com.example.a13724.ztrj.TestSupport.next;
import static com.example.a13724.ztrj.TestSupport.row;
import static com.example.a13724.ztrj.TestSupport.settle;
import static com.example.a13724.ztrj.TestSupport.signIn;
import static com.example.a13724.ztrj.TestSupport.start;
import static com.example.a13724.ztrj.TestSupport.text;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static com.example.a13724.ztrj.TestSupport.waitForCalls;
import static com.example.a13724.ztrj.TestSupport.waitForReplies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.easefun.polyvsdk.video.PolyvVideoView;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.blws.PolyvApplication;
import com.example.a13724.ztrj.model.AnswerSheetItem;
import com.example.a13724.ztrj.fragment.F21Fragment;
import com.example.a13724.ztrj.fragment.F22Fragment;
import com.example.a13724.ztrj.fragment.F2Fragment;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

/** The learning tab: video courses, question bank, exam lists, favourites, wrong questions and history. */
@RunWith(RobolectricTestRunner.class)
public class LearningTest {
    /**
     * The Robolectric application, used for broadcasts, preferences and building views.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        waitForCalls();
    }
    /**
     * Set before each test; answer and the seeding calls take user_id and token from it.
     */
    private JSONObject user;

    @Before
    public void signInNewUser() throws Exception {
        user = signIn(app, newUser());
    }

    /** F2Fragment in an activity, as MainActivity hosts it; returns its page of the given type. */
    static <T extends Fragment> T learningPage(FragmentActivity host, Class<T> type) {
        // commitNow attaches F2Fragment at once under the host's root content view, so layout and
        // fragment can find its child page right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new F2Fragment()).commitNow();
        layout(host);
        return fragment(host, type);
    }

    /**
     * Posts one answer to the given Test path, with empty art_id and sub_id and state 0, and
     * returns the reply's msg, e.g. the success text the question-bank test checks. The field name
     * user_anwer is sent as written.
     */
    String answer(String path, String qId, String keys, String aid) throws Exception {
        return call("https://exam.example/V2/Test/" + path, "user_id", user.getString("user_id"), "token", user.getString("token"),
                "art_id", "", "sub_id", "", "q_id", qId, "user_anwer", keys, "aid", aid, "state", "0").getString("msg");
    }

    @Test
    public void videoCoursesPageToTheEndAndOpenLessonsPartsAndThePlayer() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        F21Fragment courses = learningPage(host, F21Fragment.class);
        RecyclerView list = courses.getView().findViewById(R.id.recyclerView);
        BGARefreshLayout refresh = courses.getView().findViewById(R.id.bgaRefreshLayout);
        // A broadcast with the action F21Fragment starts the first load.
        app.sendBroadcast(new Intent("F21Fragment"));
        // Pages go 5, then 7 after one more load, so the second page holds 2; a further load then
        // shows the end-of-list text.
        waitFor("first page", () -> count(list) == 5);
        refresh.beginLoadingMore();
        waitFor("second page", () -> count(list) == 7);
        // Lets the second load finish before the next one begins.
        settle();
        refresh.beginLoadingMore();
        waitFor("end of list", () -> findByText(refresh, "没有更多数据了") != null);
        // Refreshing goes back to the first page of 5 rows.
        refresh.beginRefreshing();
        waitFor("refresh", () -> count(list) == 5);
        assertEquals("建设工程经济", text(row(list, 0), R.id.textView1));
        assertEquals("已学习0集", text(row(list, 0), R.id.textView2));
        assertEquals("36考点", text(row(list, 0), R.id.textView4));

        row(list, 0).performClick();
        // Row 0 is the first course, so its sort_id is "1".
        Intent lessonsIntent = next(host, VideoList1Activity.class);
        assertEquals("1", lessonsIntent.getStringExtra("sort_id"));
        VideoList1Activity lessons = start(VideoList1Activity.class, lessonsIntent);
        RecyclerView lessonList = lessons.findViewById(R.id.recyclerView);
        // The lessons page the same way: 10 rows, then 12.
        waitFor("lessons", () -> count(lessonList) == 10);
        ((BGARefreshLayout) lessons.findViewById(R.id.bgaRefreshLayout)).beginLoadingMore();
        waitFor("more lessons", () -> count(lessonList) == 12);
        assertEquals("建设工程经济 第1讲", text(row(lessonList, 0), R.id.textView1));

        row(lessonList, 0).performClick();
        VideoList2Activity parts = start(VideoList2Activity.class, next(lessons, VideoList2Activity.class));
        RecyclerView partList = parts.findViewById(R.id.recyclerView);
        waitFor("parts", () -> count(partList) == 3);
        // The second part, whose click starts the player.
        View second = row(partList, 1);
        assertEquals("建设工程经济 第1讲 第2节", text(second, R.id.textView1));
        assertEquals("已学习0%", text(second, R.id.textView2));
        assertEquals("2集", text(second, R.id.textView4));

        second.performClick();
        Intent play = next(parts, VideoActivity.class);
        assertEquals("建设工程经济 第1讲", play.getStringExtra("sort_name"));
        // PolyvApplication.init runs before VideoActivity starts; the player must then be playing
        // vid "2", matching the second part.
        PolyvApplication.init();
        VideoActivity video = start(VideoActivity.class, play);
        assertEquals("建设工程经济 第1讲", text(video.getWindow().getDecorView(), R.id.textView));
        PolyvVideoView player = video.findViewById(R.id.videoView);
        assertTrue(player.isPlaying());
        assertEquals("2", player.getCurrentVid());
    }

    @Test
    public void aVideoCourseWithNoTimeShowsNoDate() {
        AnswerSheetItem course = new AnswerSheetItem();
        course.setSortName("建设工程经济");
        // The string "null", not a Java null, is the value the adapter turns into an empty date in
        // textView3.
        course.setSetNum("null");
        course.setVTime("null");
        // A bare RecyclerView with a layout manager, so row 0 is bound without any fragment.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new F21Fragment.Adapter(app, Collections.singletonList(course)));
        assertEquals("", text(row(list, 0), R.id.textView3));
    }

    @Test
    public void aStaleTokenOnTheVideoCoursesSendsTheUserToLoginAfterTheTabIsGone() throws Exception {
        // The bad token makes the course load fail on the server's side.
        AppSharePreferenceMgr.put(app, "token", "stale");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        learningPage(host, F21Fragment.class);
        app.sendBroadcast(new Intent("F21Fragment"));
        // Runs main-looper tasks one at a time, at most 50, until a request is in flight, so the
        // load has started before its reply is awaited.
        for (int task = 0; task < 50 && !calling(); task++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        waitForReplies();
        // The tab is removed after the reply arrived; the host must still start login with
        // position 2.
        Fragment tab = host.getSupportFragmentManager().getFragments().get(0);
        host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        assertEquals(2, next(host, LoginActivity.class).getIntExtra("position", 0));
    }

    @Test
    public void aStaleTokenSendsTheUserToLoginWithThePrefsCleared() throws Exception {
        AppSharePreferenceMgr.put(app, "token", "stale");
        // Starting the lessons screen with the bad token loads at once.
        VideoList1Activity lessons = start(VideoList1Activity.class,
                new Intent().putExtra("sort_name", "建设工程经济").putExtra("sort_id", "1"));
        // Here login gets position 1, and user_id is cleared from the preferences.
        assertEquals(1, next(lessons, LoginActivity.class).getIntExtra("position", 0));
        assertEquals("", AppSharePreferenceMgr.get(app, "user_id", ""));
    }

    @Test
    public void questionBankSwitchesTheChapterAndItsCounts() throws Exception {
        // Seeds one answer, the one that shows as practised in the third chapter's counts below.
        assertEquals("提交成功", answer("inAnswerOne", "21", "2", "1"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        F22Fragment bank = learningPage(host, F22Fragment.class);
        View page = bank.getView();
        // Confirming the chapter dialog before the chapters have come changes nothing.
        page.findViewById(R.id.textView2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView).performClick();
        ((RadioButton) host.findViewById(R.id.radioButton2)).performClick();
        // Clicking radioButton2 loads chapters and counts; textView3 reaching "10" marks them
        // filled.
        waitFor("chapters and counts", () -> "10".equals(text(page, R.id.textView3)));
        assertEquals("建设工程经济", text(page, R.id.textView1));
        assertEquals("0", text(page, R.id.textView4));

        page.findViewById(R.id.textView2).performClick();
        RecyclerView chapters = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Four chapter rows, the first labelled 建造师.
        assertEquals(4, count(chapters));
        assertEquals("建造师", text(row(chapters, 0), R.id.textView1));
        // Row 2 is the third chapter; the textView in the dialog confirms it.
        row(chapters, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView).performClick();
        waitFor("chapter 3 counts", () -> "1".equals(text(page, R.id.textView5)));
        assertEquals("消防技术实务", text(page, R.id.textView1));
        assertEquals("10", text(page, R.id.textView3));
        assertEquals("1", text(page, R.id.textView4));
        assertEquals("已练习0道", text(page, R.id.textView6));
        assertEquals("已练习1道", text(page, R.id.textView7));

        // relativeLayout1 opens the exam list with fy 1 and the chosen chapter's txt_id "3".
        page.findViewById(R.id.relativeLayout1).performClick();
        Intent exams = next(host, KSActivity.class);
        assertEquals(1, exams.getIntExtra("fy", 0));
        assertEquals("3", exams.getStringExtra("txt_id"));
    }

    @Test
    public void examListsExpandAndOpenTheQuestions() throws Exception {
        // fy 1 gives the mock exam list and fy 2 the chapter list, one exam each for txt_id 1;
        // titles, form and q_id differ by fy.
        for (int fy = 1; fy <= 2; fy++) {
            KSActivity exams = start(KSActivity.class, new Intent().putExtra("fy", fy).putExtra("txt_id", "1"));
            RecyclerView list = exams.findViewById(R.id.recyclerView);
            waitFor("exam list", () -> count(list) == 1);
            assertEquals(fy == 1 ? "模拟考试" : "章节考试", text(exams.getWindow().getDecorView(), R.id.textView));
            View exam = row(list, 0);
            assertEquals(fy == 1 ? "建设工程经济 模拟考试（一）" : "建设工程经济 章节练习（一）", text(exam, R.id.textView));
            // linearLayout1 shows the details in linearLayout2.
            exam.findViewById(R.id.linearLayout1).performClick();
            assertEquals(View.VISIBLE, exam.findViewById(R.id.linearLayout2).getVisibility());
            // A holder bound again, as when it comes back for another item, starts collapsed.
            list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
            assertEquals(View.GONE, exam.findViewById(R.id.linearLayout2).getVisibility());
            // The exam's button starts DTActivity with position 1 and aid "1".
            exam.findViewById(R.id.button).performClick();
            Intent questions = next(exams, DTActivity.class);
            assertEquals(1, questions.getIntExtra("position", 0));
            assertEquals(fy == 1 ? "1" : "2", questions.getStringExtra("form"));
            assertEquals(fy == 1 ? "6" : "1", questions.getStringExtra("q_id"));
            assertEquals("1", questions.getStringExtra("aid"));

            // "back" clears the list and reloads it; its reply fills the list only on the main thread.
            app.sendBroadcast(new Intent("back").putExtra("fy", fy));
            // Runs main tasks until the broadcast has emptied the list, at most 50, then waits for
            // the reload's reply.
            for (int task = 0; task < 50 && count(list) != 0; task++) {
                shadowOf(getMainLooper()).runOneTask();
            }
            waitForReplies();
            // The list is still empty once the reply has arrived; the next waitFor lets the main
            // thread fill it.
            assertEquals(0, count(list));
            waitFor("exam list again", () -> count(list) == 1);
        }
    }

    @Test
    public void favouritesAndWrongQuestionsPageAndOpenTheReview() throws Exception {
        // Favourites q_id 1 to 11 with form 2, one more than the first page of 10 holds.
        for (int q = 1; q <= 11; q++) {
            call("https://exam.example/V2/Test/collection", "user_id", user.getString("user_id"), "token", user.getString("token"),
                    "art_id", "", "sub_id", "", "q_id", String.valueOf(q), "form", "2");
        }
        // One answer with key 1 to q_id 26; this is the row the wrong-question list shows.
        answer("inAnswerOne", "26", "1", "1");
        // position is passed as a String: "1" opens favourites, "2" the wrong questions.
        CollectActivity favourites = start(CollectActivity.class, new Intent().putExtra("position", "1"));
        RecyclerView list = favourites.findViewById(R.id.recyclerView);
        assertEquals("我的收藏", text(favourites.getWindow().getDecorView(), R.id.textView));
        waitFor("first page", () -> count(list) == 10);
        ((BGARefreshLayout) favourites.findViewById(R.id.bgaRefreshLayout)).beginLoadingMore();
        waitFor("second page", () -> count(list) == 11);
        // The last row carries q_id "1", the first favourite added.
        assertEquals("建设工程经济 章节练习（一）", text(row(list, 10), R.id.textView));
        row(list, 10).performClick();
        Intent review = next(favourites, DTActivity.class);
        assertEquals(2, review.getIntExtra("position", 0));
        assertEquals("1", review.getStringExtra("q_id"));
        assertEquals("2", review.getStringExtra("form"));
        assertEquals("建设工程经济 章节练习（一）", review.getStringExtra("title"));

        CollectActivity wrong = start(CollectActivity.class, new Intent().putExtra("position", "2"));
        RecyclerView wrongList = wrong.findViewById(R.id.recyclerView);
        waitFor("wrong questions", () -> count(wrongList) == 1);
        assertEquals("消防技术实务 模拟考试（一）", text(row(wrongList, 0), R.id.textView));
        row(wrongList, 0).performClick();
        Intent wrongReview = next(wrong, DTActivity.class);
        assertEquals("26", wrongReview.getStringExtra("q_id"));
        assertEquals("1", wrongReview.getStringExtra("form"));
    }

    @Test
    public void historyListsAnsweredTestsAndOpensTheReview() throws Exception {
        // Eleven answers: q_id i % 8 * 5 + 1 runs 1, 6, … 36 and wraps, and aid is 1 for i 0–7 and
        // 2 for i 8–10; the last, i = 10, gives q_id 11 with aid 2.
        for (int i = 0; i < 11; i++) {
            answer("inAnswerOne", String.valueOf(i % 8 * 5 + 1), "9", String.valueOf(i / 8 + 1));
        }
        LSActivity history = start(LSActivity.class, new Intent());
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor("first page", () -> count(list) == 10);
        ((BGARefreshLayout) history.findViewById(R.id.bgaRefreshLayout)).beginLoadingMore();
        waitFor("second page", () -> count(list) == 11);
        // Row 0 is the newest, the answer with q_id 11 and aid 2.
        View newest = row(list, 0);
        assertEquals("项目管理 章节练习（一）", text(newest, R.id.textView1));
        // With key "9" that answer counts 0 right and 1 wrong.
        assertEquals("答对0题", text(newest, R.id.textView2));
        assertEquals("错误1题", text(newest, R.id.textView3));
        // The time shows as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(newest, R.id.textView4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        newest.performClick();
        Intent review = next(history, DTActivity.class);
        assertEquals(2, review.getIntExtra("position", 0));
        assertEquals("2", review.getStringExtra("aid"));
        assertEquals("11", review.getStringExtra("q_id"));
        assertEquals("2", review.getStringExtra("form"));
    }
}
