/*
 * Drives MainActivity from the launcher intent under Robolectric. It checks the agreement dialog,
 * the bottom tabs, the back-to-exit rule, and the home page's lists, banner and links. The screens
 * load from the backend through the app's own calls, so TestSupport.waitFor runs the main looper
 * until a condition holds. The @After hook waits until no OkHttp call is in flight before the next
 * test starts. Started screens are read from the shadow activity's queue with next, one intent per
 * call, in the order they were started.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.fragment;
import static com.example.a13724.ztrj.TestSupport.layout;
import static com.example.a13724.ztrj.TestSupport.newUser;
import static com.example.a13724.ztrj.TestSupport.next;
import static com.example.a13724.ztrj.TestSupport.row;
import static com.example.a13724.ztrj.TestSupport.signIn;
import static com.example.a13724.ztrj.TestSupport.text;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static com.example.a13724.ztrj.TestSupport.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.NewsActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.dialog.AgreementDialog;
import com.example.a13724.ztrj.fragment.F1Fragment;
import com.example.a13724.ztrj.fragment.F21Fragment;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.fragment.F4Fragment;
import com.example.a13724.ztrj.utils.PrefsHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The whole app from its launcher: agreement, tabs, back, the home page and the tab screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        // Needs both no OkHttp thread at work and an idle main looper, so replies that arrive late
        // are handled before the test ends.
        waitForCalls();
    }

    /** MainActivity started the way the launcher starts the app. */
    private MainActivity launch() {
        // The package's launch intent carries the same action and category the launcher sends.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible. layout then gives the window a 1080x1920
        // size so the tab pager builds its fragments.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        layout(main);
        return main;
    }

    private MainActivity launchAccepted() {
        // Marks the agreement as accepted before launching, by writing the settings entry that
        // rejectingTheAgreementClosesTheApp requires to stay absent.
        PrefsHelper.put(app, "", "");
        return launch();
    }

    /** The agreement dialogs shown so far. */
    private static java.util.List<Dialog> agreementDialogs() {
        java.util.List<Dialog> found = new java.util.ArrayList<>();
        // ShadowDialog keeps every dialog shown in this test, including dismissed ones, so the
        // count grows only when a new agreement dialog appears.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AgreementDialog) {
                found.add(dialog);
            }
        }
        return found;
    }

    private static int page(MainActivity main) {
        // Tab index of the main pager as the tests use it: 0 home, 1 learning, 2 courses, 3 me.
        return ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem();
    }

    @Test
    public void firstStartAsksForTheAgreementOnce() throws Exception {
        MainActivity main = launch();
        assertEquals(1, agreementDialogs().size());
        Dialog dialog = agreementDialogs().get(0);
        assertTrue(dialog.isShowing());
        // The two links each open UrlActivity, one with the agreement page and one with the policy
        // page under Constant.SERVER_IP.
        dialog.findViewById(R.id.textView1).performClick();
        assertEquals(Constant.SERVER_IP + "agreement.html", next(main, UrlActivity.class).getStringExtra("url"));
        dialog.findViewById(R.id.textView2).performClick();
        assertEquals(Constant.SERVER_IP + "Policy", next(main, UrlActivity.class).getStringExtra("url"));

        // With the checkbox unticked, confirming shows a toast and keeps the dialog open.
        dialog.findViewById(R.id.button2).performClick();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        // Once the box is ticked, confirming must close the dialog and leave the Polyv video SDK
        // ready.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PolyvSDKClient.getInstance().isReady());

        // A second launch must not show another dialog, so the list still holds only the first
        // one.
        launch();
        assertEquals(1, agreementDialogs().size());
    }

    @Test
    public void rejectingTheAgreementClosesTheApp() {
        MainActivity main = launch();
        // button1 rejects: the activity must finish with no acceptance stored.
        agreementDialogs().get(0).findViewById(R.id.button1).performClick();
        assertTrue(main.isFinishing());
        assertFalse(PrefsHelper.contains(app, ""));
    }

    @Test
    public void learningAndMeAskForLoginThenShowTheChosenTab() throws Exception {
        MainActivity main = launchAccepted();
        // Before login, the me and learning tabs open LoginActivity with position extras 4 and 2
        // instead of switching pages.
        main.findViewById(R.id.relativeLayout4).performClick();
        assertEquals(4, next(main, LoginActivity.class).getIntExtra("position", 0));
        main.findViewById(R.id.relativeLayout2).performClick();
        Intent login = next(main, LoginActivity.class);
        assertEquals(2, login.getIntExtra("position", 0));

        String[] user = newUser();
        // Logs in with a freshly registered account through the real login screen. The main pager
        // must then turn to page 1, the tab for position 2, with its label in the app's blue.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.editText1)).setText(user[0]);
        ((EditText) loginScreen.findViewById(R.id.editText2)).setText(user[1]);
        loginScreen.findViewById(R.id.button).performClick();
        waitFor("learning tab", () -> page(main) == 1);
        assertEquals(app.getResources().getColor(R.color.app_blue), ((TextView) main.findViewById(R.id.textView2)).getCurrentTextColor());
        RecyclerView courses = fragment(main, F21Fragment.class).getView().findViewById(R.id.recyclerView);
        // The learning tab's course list must fill to five rows from the backend.
        waitFor("video courses", () -> count(courses) == 5);

        // Once logged in, the me tab switches pages directly, and its header must show 账号:
        // followed by the phone.
        main.findViewById(R.id.relativeLayout4).performClick();
        assertEquals(3, page(main));
        View me = fragment(main, F4Fragment.class).getView();
        waitFor("me header", () -> ("账号:" + user[0]).equals(text(me, R.id.textView2)));
        main.findViewById(R.id.relativeLayout1).performClick();
        assertEquals(0, page(main));
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsExits() {
        MainActivity main = launchAccepted();
        // The first back press is consumed and toasts the hint to press again. A second press
        // within two seconds must call System.exit.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        SecurityManager previous = System.getSecurityManager();
        // A temporary SecurityManager turns System.exit into a SecurityException so the JVM keeps
        // running. checkPermission is empty, so everything else stays allowed, including putting
        // the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second press returns without calling exit.
            fail("the second back did not exit");
        } catch (SecurityException e) {
            // The message carries the status, so this checks that the exit code is 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Puts the previous manager back even when an assertion fails, so later tests are
            // unaffected.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void homeTurnsTheBannerAndOpensCoursesDetailNewsAndMore() throws Exception {
        MainActivity main = launchAccepted();
        View home = fragment(main, F1Fragment.class).getView();
        RecyclerView navigate = home.findViewById(R.id.recyclerView1);
        RecyclerView videos = home.findViewById(R.id.recyclerView2);
        RecyclerView news = home.findViewById(R.id.recyclerView3);
        // The home lists must fill from the backend: five navigation entries, four videos and four
        // news items.
        waitFor("home", () -> count(navigate) == 5 && count(videos) == 4 && count(news) == 4);
        // The banner's first child is its pager, whose adapter must hold three pages.
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.customBanner)).getChildAt(0);
        assertEquals(3, banner.getAdapter().getCount());
        int shown = banner.getCurrentItem();
        // Advancing the looper clock by 3.1 s must turn the banner one page and wrap around: from
        // page 2 it goes to 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertEquals((shown + 1) % 3, banner.getCurrentItem());

        assertEquals("二级建造师", text(row(navigate, 1), R.id.textView));
        // The second navigation entry must switch the main pager to the courses tab, whose sort
        // list then fills to five rows.
        row(navigate, 1).performClick();
        waitFor("courses tab", () -> page(main) == 2);
        RecyclerView sorts = fragment(main, F3Fragment.class).getView().findViewById(R.id.recyclerView1);
        waitFor("course sorts", () -> count(sorts) == 5);

        assertEquals("一级建造师精讲班", text(row(videos, 0), R.id.textView1));
        assertEquals("298￥", text(row(videos, 0), R.id.textView2));
        // The first video row must open F31Activity with kc_id 101. The first news row must open
        // UrlActivity titled with that article's headline.
        row(videos, 0).performClick();
        assertEquals("101", next(main, F31Activity.class).getStringExtra("kc_id"));
        row(news, 0).performClick();
        Intent article = next(main, UrlActivity.class);
        assertEquals("2026年建造师考试报名时间公布", article.getStringExtra("title"));

        // Returns to the home tab first, since the navigation click moved the pager away.
        main.findViewById(R.id.relativeLayout1).performClick();
        ViewGroup sections = (ViewGroup) news.getParent();
        // The more link is textView2 in the view just before the news list in their shared parent;
        // it must open NewsActivity.
        sections.getChildAt(sections.indexOfChild(news) - 1).findViewById(R.id.textView2).performClick();
        next(main, NewsActivity.class);
        // textView1 on the home page must also lead to the courses tab.
        home.findViewById(R.id.textView1).performClick();
        waitFor("courses tab from more", () -> page(main) == 2);
    }
}
