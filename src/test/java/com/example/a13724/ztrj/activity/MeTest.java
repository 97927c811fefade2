/*
 * Robolectric tests that drive the me tab and the screens it opens, checking what each tap
 * produces: the intent of the next started activity, the log a share writes, the clipboard,
 * toasts, stored preferences and list rows. Most tests first sign in through TestSupport, with a
 * fresh account from newUser when no earlier state may matter, or with one of the seeded accounts
 * whose invitations and commission flows are fixed. The tab itself is an F4Fragment added to a
 * bare FragmentActivity, while the other screens are started directly. Because lists and headers
 * fill from asynchronous replies, every check on them polls with waitFor, and the @After hook
 * waits for outstanding calls before the next test starts.
 */
package com.example.a13724.ztrj.activity;

import static com.example.a13724.ztrj.TestSupport.call;
import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.fragment;
import static com.example.a13724.ztrj.TestSupport.layout;
import static com.example.a13724.ztrj.TestSupport.loadMoreAfterAFailure;
import static com.example.a13724.ztrj.TestSupport.newUser;
import static com.example.a13724.ztrj.TestSupport.next;
import static com.example.a13724.ztrj.TestSupport.row;
import static com.example.a13724.ztrj.TestSupport.signIn;
import static com.example.a13724.ztrj.TestSupport.start;
import static com.example.a13724.ztrj.TestSupport.text;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static com.example.a13724.ztrj.TestSupport.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.fragment.F45Fragment;
import com.example.a13724.ztrj.fragment.F46Fragment;
import com.example.a13724.ztrj.fragment.F47Fragment;
import com.example.a13724.ztrj.fragment.F4Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/** The "me" tab and its screens: header, rows, share, logout, news, invite, promoted users and commission. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Phone and password of a seeded account with fixed data: one promoted user who owns two
     * courses, and three commission flows whose total is 50.
     */
    private static final String[] SEEDED = {"13800000001", "123456"};
    /** The seeded user that the first one invited, who invited eleven and has eleven flows of each kind. */
    private static final String[] SEEDED2 = {"13800000002", "654321"};
    /**
     * The Robolectric application, used for signing in, sending broadcasts, reading the clipboard
     * and resolving colours.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        waitForCalls();
    }

    /**
     * commitNow runs the transaction at once, so the fragment's view exists when it is returned; a
     * plain commit would leave getView null until the main looper ran the transaction.
     */
    private View meTab(FragmentActivity host) {
        F4Fragment me = new F4Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        return me.getView();
    }

    /**
     * Shares are checked through what the share code logs under a per-platform tag, and only the
     * newest entry is returned. If the tag has no entries, logs.get(-1) throws, so a tap that
     * shares nothing fails the test here rather than at a later assertion.
     */
    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void meTabShowsTheUserAndEachRowOpensItsScreen() throws Exception {
        JSONObject user = signIn(app, newUser());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View me = meTab(host);
        // The tab loads the signed-in user only when this broadcast arrives, which is why the
        // header is then polled instead of read at once.
        app.sendBroadcast(new Intent("F4Fragment"));
        waitFor("header", () -> user.getString("name").equals(text(me, R.id.textView1)));
        assertEquals("账号:" + user.getString("phone"), text(me, R.id.textView2));

        // Each row holds the clickable view, the activity it must open, and an extra name with its
        // expected value, or two nulls when only the target screen is checked. Two of the rows
        // open CollectActivity and differ only in the position extra, 2 or 1.
        Object[][] rows = {{R.id.linearLayout1, PersonActivity.class, null, null}, {R.id.linearLayout2, CollectActivity.class, "position", "2"},
                {R.id.linearLayout3, LSActivity.class, null, null}, {R.id.linearLayout4, CollectActivity.class, "position", "1"},
                {R.id.linearLayout5, PWD1Activity.class, "title", "修改密码"}, {R.id.linearLayout6, F41Activity.class, null, null},
                {R.id.linearLayout7, F42Activity.class, null, null}, {R.id.linearLayout8, F44Activity.class, null, null},
                {R.id.linearLayout_privacy_agreement, UrlActivity.class, "url", "https://app.training.example/Policy"}};
        for (Object[] row : rows) {
            me.findViewById((Integer) row[0]).performClick();
            Intent opened = next(host, (Class<?>) row[1]);
            // Rows without an extra name check only which screen opened.
            if (row[2] != null) {
                assertEquals(row[3], opened.getStringExtra((String) row[2]));
            }
        }
    }

    @Test
    public void shareSheetSharesToEachPlatformCopiesTheLinkAndCancels() throws Exception {
        signIn(app, newUser());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View me = meTab(host);
        BottomSheetLayout sheet = me.findViewById(R.id.bottomSheetLayout);
        me.findViewById(R.id.linearLayout9).performClick();
        assertTrue(sheet.isSheetShowing());
        // The panel shown in the sheet is its last child, so the share buttons are looked up there
        // and not in the tab's own layout.
        View panel = sheet.getChildAt(sheet.getChildCount() - 1);
        // Each pair is the log tag and then the platform name that the logged message must start
        // with; both WeChat targets log under the same tag.
        String[][] platforms = {{"wechat", "Wechat"}, {"wechat", "WechatMoments"}, {"qq", "QQ"}, {"qzone", "QZone"}};
        int[] ids = {R.id.relativeLayout1, R.id.relativeLayout2, R.id.relativeLayout3, R.id.relativeLayout4};
        for (int i = 0; i < 4; i++) {
            panel.findViewById(ids[i]).performClick();
            String log = lastLog(platforms[i][0]);
            // The message is passed as the assertion text, so a failure shows the whole logged
            // line.
            assertTrue(log, log.startsWith(platforms[i][1] + " 9 "));
            assertTrue(log, log.contains("「启航学堂培训」 http://app.training.example/shareApp.html#"));
        }
        // Sharing to a platform leaves the sheet open, whereas copying the link closes it.
        assertTrue(sheet.isSheetShowing());

        panel.findViewById(R.id.relativeLayout5).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://app.training.example/shareApp.html#", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isSheetShowing());

        me.findViewById(R.id.linearLayout9).performClick();
        // The sheet is reopened and its panel looked up again, because the earlier panel reference
        // may not be the view now shown; the cancel button then closes the sheet.
        sheet.getChildAt(sheet.getChildCount() - 1).findViewById(R.id.button).performClick();
        assertFalse(sheet.isSheetShowing());
    }

    @Test
    public void logoutAsksFirstThenEndsTheSession() throws Exception {
        JSONObject user = signIn(app, newUser());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View me = meTab(host);
        // The confirm dialog's cancel choice must keep the stored user id; only its other choice
        // ends the session.
        me.findViewById(R.id.linearLayout10).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("退出登录?", text(confirm.getWindow().getDecorView(), R.id.textView1));
        confirm.findViewById(R.id.textView3).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(user.getString("user_id"), AppSharePreferenceMgr.get(app, "user_id", ""));

        me.findViewById(R.id.linearLayout10).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick();
        // Confirming opens LoginActivity with position 4, clears the stored user id, and makes the
        // server answer 401 for the old token. This shows the session ended on the server as well
        // as on the device.
        assertEquals(4, next(host, LoginActivity.class).getIntExtra("position", 0));
        assertEquals("", AppSharePreferenceMgr.get(app, "user_id", ""));
        assertEquals(401, call("https://api.service.example/V2/UcWy/saveInfo?user_id=" + user.getString("user_id")
                + "&token=" + user.getString("token")).getInt("code"));
    }

    @Test
    public void newsListsFourArticlesAndOpensOne() throws Exception {
        // News needs no session, so this test signs nobody in.
        NewsActivity news = start(NewsActivity.class, new Intent());
        RecyclerView list = news.findViewById(R.id.recyclerView);
        waitFor("news", () -> count(list) == 4);
        View first = row(list, 0);
        assertEquals("2026年建造师考试报名时间公布", text(first, R.id.textView1));
        assertEquals("2026-01-11", text(first, R.id.textView2));
        first.performClick();
        Intent article = next(news, UrlActivity.class);
        assertEquals("2026年建造师考试报名时间公布", article.getStringExtra("title"));
        assertEquals("https://app.service.example/news/1.html", article.getStringExtra("url"));
    }

    @Test
    public void inviteSharesTheRegisterLinkAndListsThePromotedUsers() throws Exception {
        // The seeded account's user id ends the register link that the QQ share logs.
        JSONObject user = signIn(app, SEEDED);
        F42Activity invite = start(F42Activity.class, new Intent());
        invite.findViewById(R.id.relativeLayout3).performClick();
        assertTrue(lastLog("wechat").startsWith("Wechat 9 "));
        invite.findViewById(R.id.relativeLayout4).performClick();
        assertTrue(lastLog("wechat").startsWith("WechatMoments 9 "));
        invite.findViewById(R.id.relativeLayout5).performClick();
        assertTrue(lastLog("qq"), lastLog("qq").endsWith("https://www.training.example/register" + user.getString("user_id")));

        invite.findViewById(R.id.relativeLayout2).performClick();
        // The intent captured from the invite screen is used to start the promoted-users screen,
        // so any extras it carries reach that screen.
        F43Activity promoted = start(F43Activity.class, next(invite, F43Activity.class));
        RecyclerView list = promoted.findViewById(R.id.recyclerView);
        // Exactly one promoted user is expected for the first seeded account, and the total-count
        // text agrees with that.
        waitFor("promoted users", () -> count(list) == 1);
        assertEquals("总人数：1人", text(promoted.getWindow().getDecorView(), R.id.textView));
        assertEquals("李同学", text(row(list, 0), R.id.textView1));
        assertEquals("拥有课程（2）", text(row(list, 0), R.id.textView3));

        // The second seeded account invited eleven users. The first page shows ten, and
        // loadMoreAfterAFailure is given 11 as the count expected once the rest has loaded.
        signIn(app, SEEDED2);
        F43Activity many = start(F43Activity.class, new Intent());
        waitFor("a page of promoted users", () -> count((RecyclerView) many.findViewById(R.id.recyclerView)) == 10);
        loadMoreAfterAFailure(many.getWindow().getDecorView(), 11);
    }

    @Test
    public void commissionShowsTheTotalAndTheFlowsByTab() throws Exception {
        signIn(app, SEEDED);
        F44Activity commission = start(F44Activity.class, new Intent());
        RecyclerView list = commission.findViewById(R.id.recyclerView);
        // The three flows of the first seeded account; both total fields show the same 50.
        waitFor("flows", () -> count(list) == 3);
        assertEquals("50金币", text(commission.getWindow().getDecorView(), R.id.textView1));
        assertEquals("50金币", text(commission.getWindow().getDecorView(), R.id.textView3));
        View income = row(list, 0);
        assertEquals("推荐学员李同学购买课程", text(income, R.id.textView1));
        assertEquals("收入", text(income, R.id.textView2));
        assertEquals("30", text(income, R.id.textView4));
        // Income amounts are drawn in the blue colour and expense amounts in red, as the third row
        // shows.
        assertEquals(app.getResources().getColor(R.color.app_blue), ((TextView) income.findViewById(R.id.textView4)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.app_red), ((TextView) row(list, 2).findViewById(R.id.textView4)).getCurrentTextColor());

        // The three remaining entry points each open F45Activity. Only the intent from the last
        // one is started and inspected.
        commission.findViewById(R.id.relativeLayout2).performClick();
        assertEquals("https://www.service.example/invoice", next(commission, UrlActivity.class).getStringExtra("url"));
        commission.findViewById(R.id.relativeLayout3).performClick();
        next(commission, F45Activity.class);
        commission.findViewById(R.id.relativeLayout4).performClick();
        next(commission, F45Activity.class);
        commission.findViewById(R.id.textView6).performClick();
        F45Activity flows = start(F45Activity.class, next(commission, F45Activity.class));
        // layout runs a layout pass so the tab pages attach their fragments before fragment()
        // looks them up; every tab switch below repeats it for the same reason.
        layout(flows);
        RecyclerView all = fragment(flows, F45Fragment.class).getView().findViewById(R.id.recyclerView);
        waitFor("all flows", () -> count(all) == 3);
        EnhanceTabLayout tabs = flows.findViewById(R.id.tabLayout);
        // The all tab holds 3 flows, the income tab 2 and the expense tab 1, so the two kinds add
        // up to the total, 2 + 1 = 3.
        tabs.getTabLayout().getTabAt(1).select();
        layout(flows);
        RecyclerView incomes = fragment(flows, F46Fragment.class).getView().findViewById(R.id.recyclerView);
        waitFor("income flows", () -> count(incomes) == 2);
        tabs.getTabLayout().getTabAt(2).select();
        layout(flows);
        RecyclerView expenses = fragment(flows, F47Fragment.class).getView().findViewById(R.id.recyclerView);
        waitFor("expense flows", () -> count(expenses) == 1);
        View expense = row(expenses, 0);
        assertEquals("佣金提现", text(expense, R.id.textView1));
        assertEquals(app.getResources().getColor(R.color.app_red), ((TextView) expense.findViewById(R.id.textView4)).getCurrentTextColor());
    }

    @Test
    public void commissionFlowsPageOnAfterAFailedLoadAndIgnoreATapDuringARefresh() throws Exception {
        // The second seeded account has eleven incomes and eleven expenses, 22 flows in all. The
        // commission list pages by ten, so it shows 10 and then 20 after one more page, while each
        // single-kind tab reaches 11.
        signIn(app, SEEDED2);
        F44Activity commission = start(F44Activity.class, new Intent());
        RecyclerView list = commission.findViewById(R.id.recyclerView);
        waitFor("flows", () -> count(list) == 10);
        View first = row(list, 0);
        // The list is rebuilt and not laid out yet when the row is tapped: the tap is ignored.
        list.getAdapter().notifyDataSetChanged();
        first.performClick();
        // No toast shows that the tap on the stale row ran none of the row's actions.
        assertNull(ShadowToast.getLatestToast());
        loadMoreAfterAFailure(commission.getWindow().getDecorView(), 20);

        F45Activity flows = start(F45Activity.class, new Intent());
        layout(flows);
        EnhanceTabLayout tabs = flows.findViewById(R.id.tabLayout);
        tabs.getTabLayout().getTabAt(1).select();
        layout(flows);
        View incomes = fragment(flows, F46Fragment.class).getView();
        waitFor("income flows", () -> count((RecyclerView) incomes.findViewById(R.id.recyclerView)) == 10);
        loadMoreAfterAFailure(incomes, 11);
        tabs.getTabLayout().getTabAt(2).select();
        layout(flows);
        View expenses = fragment(flows, F47Fragment.class).getView();
        waitFor("expense flows", () -> count((RecyclerView) expenses.findViewById(R.id.recyclerView)) == 10);
        loadMoreAfterAFailure(expenses, 11);
    }
}
