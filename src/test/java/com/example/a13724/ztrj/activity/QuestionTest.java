/*
 * Robolectric tests for DTActivity, the screen that shows one question at a time with its options,
 * previous and next controls, an answer sheet, hand-in, a score dialog and collecting. Before each
 * test a fresh user signs in. Some tests also store answers on the backend with answered() first,
 * so the screen opens with known state. The dt field holds the activity under test, and number,
 * option, waitNumber and scoreDialog all read from it, so open or a direct assignment must come
 * before them. Question changes arrive asynchronously, so tests move on by polling the displayed
 * question number rather than by checking right after a tap.
 */
package com.example.a13724.ztrj.activity;

import static com.example.a13724.ztrj.TestSupport.call;
import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.newUser;
import static com.example.a13724.ztrj.TestSupport.next;
import static com.example.a13724.ztrj.TestSupport.row;
import static com.example.a13724.ztrj.TestSupport.signIn;
import static com.example.a13724.ztrj.TestSupport.text;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static com.example.a13724.ztrj.TestSupport.waitForCalls;
import static com.example.a13724.ztrj.TestSupport.waitForReplies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Answering in DTActivity: choices, navigation, the answer sheet, hand-in and its dialog, collecting. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    /**
     * The Robolectric application, used for signing in and for reading the broadcasts the screen
     * sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        waitForCalls();
    }
    /**
     * Set before each test; its id and token sign the direct backend calls that prepare and check
     * answers.
     */
    private JSONObject user;
    /**
     * The activity the helpers read from; each test replaces it.
     */
    private DTActivity dt;

    @Before
    public void signInNewUser() throws Exception {
        user = signIn(app, newUser());
    }

    private DTActivity open(String form, String qId) throws Exception {
        // Builds the activity with the extras it reads, among them form, which the tests vary, the
        // starting q_id, and aid 1.
        dt = Robolectric.buildActivity(DTActivity.class, new Intent().putExtra("position", 1).putExtra("form", form)
                .putExtra("q_id", qId).putExtra("aid", "1").putExtra("title", "练习")).setup().get();
        // The screen numbers questions one to five within their group, as two digits. For example
        // q_id "3" gives (3-1)%5+1 = 3, shown as "03", and q_id "7" gives 6%5+1 = 2, shown as
        // "02".
        waitFor("question " + qId, () -> number().equals(String.format("%02d", (Integer.parseInt(qId) - 1) % 5 + 1)));
        return dt;
    }

    private String number() {
        // Reads the displayed question number from the whole window.
        return text(dt.getWindow().getDecorView(), R.id.textView2);
    }

    private void waitNumber(String number) throws Exception {
        waitFor("question number " + number, () -> number.equals(number()));
    }

    private View option(int i) {
        // Option i is row i of the options list.
        return row((RecyclerView) dt.findViewById(R.id.recyclerView), i);
    }

    private void answered(String qId, String keys) throws Exception {
        // Stores an answer straight on the backend. Multiple keys are joined with "/;/", as in
        // "1/;/3", and art_id and sub_id are left empty. The 200 check stops the test here if this
        // setup call fails.
        JSONObject result = call("https://exam.example/V2/Test/inAnswerOne", "user_id", user.getString("user_id"),
                "token", user.getString("token"), "art_id", "", "sub_id", "", "q_id", qId, "user_anwer", keys, "aid", "1", "state", "0");
        assertEquals(200, result.getInt("code"));
    }

    private void swipe(float fromX, float toX) {
        // A down event followed by an up event at the same height with a different x. From 700 to
        // 100 moves to the next question and from 100 to 700 to the previous one, as the test
        // below checks.
        dt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        dt.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    /** The score dialog that hand-in opens. */
    private static Dialog scoreDialog() throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable. The score dialog is
        // told apart from other shown dialogs by its relativeLayout4 child; if several match, the
        // last one listed wins.
        Dialog[] found = new Dialog[1];
        waitFor("score dialog", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.relativeLayout4) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private int background(View view) {
        // The drawable resource the view's background was inflated from, used to compare
        // answer-sheet cell styles.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void singleChoiceUploadsOnTapAndMultipleChoiceNeedsTheSubmitButton() throws Exception {
        open("2", "1");
        // With form "2", question 1 is single choice. Its submit button is hidden, and a tap on an
        // option both uploads the answer and reveals the correct one.
        assertEquals(View.GONE, dt.findViewById(R.id.button).getVisibility());
        option(0).performClick();
        waitFor("the right answer shown", () -> dt.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
        assertEquals("正确答案 B", text(dt.getWindow().getDecorView(), R.id.textView5));
        // Question 1 now appears in the wrong-answer list, which proves the tapped answer was
        // uploaded and judged wrong.
        JSONObject wrong = call("https://app.quizapp.example/V2/Test/wrongTest?user_id=" + user.getString("user_id")
                + "&token=" + user.getString("token") + "&p=1&num=10");
        assertEquals("1", wrong.getJSONArray("data").getJSONObject(0).getString("q_id"));

        dt.findViewById(R.id.relativeLayout5).performClick();
        // The next question's reply has come, but the options on screen change only on the main thread.
        waitForReplies();
        // After waitForReplies the old question's options are still in place. Only once the number
        // reads 02 does the list hold question 2's options.
        assertEquals("资金的时间价值", dt.options.get(0));
        waitNumber("02");
        assertEquals("进度控制", dt.options.get(0));
        // Question 2 is multiple choice, so the submit button shows. Submitting with no choice
        // raises a toast; picking options 0 and 2 and submitting moves on to 03.
        assertEquals(View.VISIBLE, dt.findViewById(R.id.button).getVisibility());
        dt.findViewById(R.id.button).performClick();
        assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());
        option(0).performClick();
        option(2).performClick();
        dt.findViewById(R.id.button).performClick();
        waitNumber("03");
        // Question 3 is single choice again, so one tap is enough to advance.
        option(3).performClick();
        waitNumber("04");
    }

    @Test
    public void previousAndNextByButtonsAndSwipesAndTheAnswerSheet() throws Exception {
        // Question 1 gets one stored key and question 2 two, while question 3 stays unanswered;
        // this gives the first three sheet cells different states.
        answered("1", "1");
        answered("2", "1/;/3");
        open("2", "1");
        // The previous control on the first question only raises a toast.
        dt.findViewById(R.id.relativeLayout2).performClick();
        assertEquals("当前为第一题", ShadowToast.getTextOfLatestToast());
        swipe(700, 100);
        waitNumber("02");
        swipe(100, 700);
        waitNumber("01");

        dt.findViewById(R.id.relativeLayout3).performClick();
        BottomSheetLayout sheet = dt.findViewById(R.id.bottomSheetLayout);
        assertTrue(sheet.isSheetShowing());
        View sheetView = sheet.getChildAt(sheet.getChildCount() - 1);
        RecyclerView cells = sheetView.findViewById(R.id.recyclerView);
        // The sheet lists all five questions of the group.
        waitFor("answer sheet", () -> count(cells) == 5);
        assertEquals("综合题目 5", text(sheetView, R.id.textView));
        // The first three cells each get a different background, matching their different stored
        // answers, the third one having none.
        assertEquals(R.drawable.circle_6, background(row(cells, 0).findViewById(R.id.textView)));
        assertEquals(R.drawable.circle_4, background(row(cells, 1).findViewById(R.id.textView)));
        assertEquals(R.drawable.circle_3, background(row(cells, 2).findViewById(R.id.textView)));
        // Tapping a cell jumps to that question and closes the sheet.
        row(cells, 4).performClick();
        waitNumber("05");
        assertFalse(sheet.isSheetShowing());

        // The next control on the last question only raises a toast; tapping the image opens the
        // image viewer dialog.
        dt.findViewById(R.id.relativeLayout5).performClick();
        assertEquals("当前为最后一题", ShadowToast.getTextOfLatestToast());
        dt.findViewById(R.id.imageView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowImagesDialog);
    }

    @Test
    public void handInShowsTheScoreAndItsButtonsRetakeReviewAndExit() throws Exception {
        answered("1", "2");
        answered("2", "1");
        open("2", "1");
        dt.findViewById(R.id.relativeLayout4).performClick();
        Dialog score = scoreDialog();
        // One right and one wrong answer out of five questions gives 1/5 = 20%. The rate is taken
        // over all five questions, not only over the two answered.
        assertEquals("正确率 20%", text(score.getWindow().getDecorView(), R.id.textView1));
        assertEquals("做对1题", text(score.getWindow().getDecorView(), R.id.textView2));
        assertEquals("做错1题", text(score.getWindow().getDecorView(), R.id.textView3));

        // The review choice closes the dialog and shows the stored answers, so the answer panel
        // becomes visible.
        score.findViewById(R.id.relativeLayout2).performClick();
        assertFalse(score.isShowing());
        waitFor("review shows the answer", () -> dt.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);

        dt.findViewById(R.id.relativeLayout4).performClick();
        // The retake choice hides stored answers. After a new answer to question 1, the server's
        // answer sheet reports question 1 right and question 2 as not done, so retaking cleared
        // the earlier answers on the server too.
        scoreDialog().findViewById(R.id.relativeLayout1).performClick();
        waitFor("retake hides the stored answer", () -> dt.findViewById(R.id.linearLayout).getVisibility() == View.GONE);
        option(1).performClick();
        waitNumber("02");
        JSONObject sheet = call("https://exam.example/V2/Test/answerSheet?user_id=" + user.getString("user_id")
                + "&token=" + user.getString("token") + "&art_id=1&sub_id=1&q_id=2&aid=2");
        assertEquals("1", sheet.getJSONArray("data").getJSONObject(0).getString("st_true"));
        assertEquals("0", sheet.getJSONArray("data").getJSONObject(1).getString("done"));

        dt.findViewById(R.id.relativeLayout4).performClick();
        // The exit choice sends a "back" broadcast with fy 1 and finishes the screen.
        scoreDialog().findViewById(R.id.relativeLayout4).performClick();
        Intent back = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("back", back.getAction());
        assertEquals(1, back.getIntExtra("fy", 0));
        assertTrue(dt.isFinishing());
    }

    @Test
    public void aMockExamIsHandedInFromTheLastQuestionAndItsExitReloadsTheMockList() throws Exception {
        // The mock list for fy 1 and txt_id 1 holds one exam, and its button opens DTActivity with
        // the exam's extras.
        KSActivity exams = Robolectric.buildActivity(KSActivity.class, new Intent().putExtra("fy", 1).putExtra("txt_id", "1"))
                .setup().get();
        RecyclerView list = exams.findViewById(R.id.recyclerView);
        waitFor("mock list", () -> count(list) == 1);
        row(list, 0).findViewById(R.id.button).performClick();
        Intent mock = next(exams, DTActivity.class);
        dt = Robolectric.buildActivity(DTActivity.class, mock).setup().get();
        waitNumber("01");
        dt.findViewById(R.id.relativeLayout4).performClick();
        // A mock exam refuses hand-in until it is complete. The test answers question 1 and then
        // steps to 05 without answering 2 to 5; from there hand-in opens the score dialog with no
        // right answers.
        assertEquals("做完全部才能交卷", ShadowToast.getTextOfLatestToast());
        option(1).performClick();
        waitNumber("02");
        for (int i = 3; i <= 5; i++) {
            dt.findViewById(R.id.relativeLayout5).performClick();
            waitNumber("0" + i);
        }
        dt.findViewById(R.id.relativeLayout4).performClick();
        Dialog score = scoreDialog();
        assertEquals("做对0题", text(score.getWindow().getDecorView(), R.id.textView2));

        // The exit choice must make the list load again, which the test detects as a new list
        // request in the backend log. After the reload, the row's button opens the exam with aid
        // "2".
        int listsBefore = mockListRequests();
        score.findViewById(R.id.relativeLayout4).performClick();
        waitFor("mock list again", () -> mockListRequests() > listsBefore && count(list) == 1);
        assertEquals("建设工程经济 模拟考试（一）", text(row(list, 0), R.id.textView));
        row(list, 0).findViewById(R.id.button).performClick();
        assertEquals("2", next(exams, DTActivity.class).getStringExtra("aid"));
    }

    /**
     * Counts the list requests the backend has logged; the whole file is read again on every poll.
     */
    private static int mockListRequests() throws Exception {
        int n = 0;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/backend.log"))) {
            n += line.contains("/V2/Test/testListSecret") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void collectingAQuestionAddsItToTheFavourites() throws Exception {
        // Opening question 3 and tapping collect must put it first in the user's favourites on the
        // server.
        open("2", "3");
        dt.findViewById(R.id.textView7).performClick();
        waitFor("collected", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject favourites = call("https://app.quizapp.example/V2/Test/collectionList?user_id=" + user.getString("user_id")
                + "&token=" + user.getString("token") + "&p=1&num=10");
        assertEquals("3", favourites.getJSONArray("data").getJSONObject(0).getString("q_id"));
    }
}
