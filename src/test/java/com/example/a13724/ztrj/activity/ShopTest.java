/*
 * Robolectric tests for the course shop. They cover the course browser fragment, course detail,
 * cart, order confirmation, address form, payment, payment result, and the order centre with its
 * four tabbed fragments. Tests build their data straight on the backend through call and order, so
 * every list has a known size and order. Then they move from screen to screen by taking each
 * started intent with next and starting the following activity with start. Most tests sign in a
 * fresh user. The payment test signs in the seeded account, whose integral gives a deduction.
 * Async loads are polled with waitFor, and the @After hook waits for outstanding calls.
 */
package com.example.a13724.ztrj.activity;

import static android.os.Looper.getMainLooper;
import static com.example.a13724.ztrj.TestSupport.call;
import static com.example.a13724.ztrj.TestSupport.calling;
import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.findByText;
import static com.example.a13724.ztrj.TestSupport.fragment;
import static com.example.a13724.ztrj.TestSupport.layout;
import static com.example.a13724.ztrj.TestSupport.loadMoreAfterAFailure;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.fragment.F41Fragment;
import com.example.a13724.ztrj.fragment.F42Fragment;
import com.example.a13724.ztrj.fragment.F43Fragment;
import com.example.a13724.ztrj.fragment.F44Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

/** The course shop: browser, detail, cart, order, payment, result and the order centre. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The Robolectric application, used for signing in, broadcasts, permissions and stored
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        waitForCalls();
    }

    /**
     * The whole window, so text() can find any view in the activity.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Toasts appear only after an asynchronous reply, so a toast is polled for instead of read at
     * once.
     */
    private static void toast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Creates an order on the backend for the course ids in the query, for the given user, and
     * returns its data; tests use its order_id and or_number.
     */
    private static JSONObject order(JSONObject user, String query) throws Exception {
        return call("https://app.store.example/V2/Order/store?" + query + "&user_id=" + user.getString("user_id")).getJSONObject("data");
    }

    /** A new one-course order, then the page pulled to refresh: each of its first rows shows its own order's courses. */
    private static void refreshShowsEachOrdersCourses(JSONObject user, View page, int... courses) throws Exception {
        // The order is created before the refresh, and the row-0 text is read while the list still
        // shows the old data, so the wait below can tell that the reload arrived. This relies on
        // the new newest order showing a different textView2 from the previous one.
        order(user, "cou_id[]=1002");
        RecyclerView list = page.findViewById(R.id.recyclerView);
        String newest = text(row(list, 0), R.id.textView2);
        ((BGARefreshLayout) page.findViewById(R.id.bgaRefreshLayout)).beginRefreshing();
        waitFor("refreshed", () -> !newest.equals(text(row(list, 0), R.id.textView2)));
        // courses[i] is the expected size of row i's nested course list. For example 1, 1, 2 means
        // the new one-course order, then a one-course order, then a two-course one.
        for (int i = 0; i < courses.length; i++) {
            assertEquals(courses[i], count((RecyclerView) row(list, i).findViewById(R.id.recyclerView)));
        }
    }

    @Test
    public void courseBrowserListsASortsCoursesToTheEndAndOpensOne() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        F3Fragment browser = new F3Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        RecyclerView sorts = browser.getView().findViewById(R.id.recyclerView1);
        RecyclerView courses = browser.getView().findViewById(R.id.recyclerView2);
        BGARefreshLayout refresh = browser.getView().findViewById(R.id.bgaRefreshLayout);
        // The browser loads only on this broadcast; wz picks the sort by index.
        app.sendBroadcast(new Intent("F3Fragment").putExtra("wz", 0));
        // The first sort shows 6 courses. One more page adds 2, making 8, and the next load-more
        // shows the no-more-data footer. settle runs first each time, so the earlier load has
        // finished before the next one starts.
        waitFor("first page", () -> count(sorts) == 5 && count(courses) == 6);
        assertEquals("一级建造师", text(row(sorts, 0), R.id.textView));
        settle();
        refresh.beginLoadingMore();
        waitFor("second page", () -> count(courses) == 8);
        settle();
        refresh.beginLoadingMore();
        waitFor("end of list", () -> findByText(refresh, "没有更多数据了") != null);

        // The second sort holds 3 courses, and its first opens the detail screen with kc_id "109".
        row(sorts, 1).performClick();
        waitFor("the second sort", () -> count(courses) == 3);
        row(courses, 0).performClick();
        assertEquals("109", next(host, F31Activity.class).getStringExtra("kc_id"));

        // An index past the sorts selects the first one.
        app.sendBroadcast(new Intent("F3Fragment").putExtra("wz", 5));
        // wz 5 is past the five sorts, indices 0 to 4, and the first sort's 6 courses come back.
        waitFor("the first sort", () -> count(courses) == 6);
    }

    @Test
    public void courseDetailAddsChosenCoursesToTheCart() throws Exception {
        signIn(app, newUser());
        F31Activity detail = start(F31Activity.class, new Intent().putExtra("kc_id", "101"));
        // Detail for course 101 shows its title and price range, and the cart badge stays hidden
        // while the cart is empty.
        waitFor("detail", () -> "一级建造师精讲班".equals(text(root(detail), R.id.textView3)));
        assertEquals("0-199元", text(root(detail), R.id.textView4));
        assertEquals(View.GONE, detail.findViewById(R.id.textView5).getVisibility());
        RecyclerView courses = detail.findViewById(R.id.recyclerView1);
        assertEquals(3, count(courses));
        assertEquals("项目管理", text(row(courses, 1), R.id.textView1));

        // Adding with no course chosen only raises a toast.
        detail.findViewById(R.id.textView6).performClick();
        assertEquals("请选择需要加入购物车的科目", ShadowToast.getTextOfLatestToast());
        row(courses, 1).performClick();
        row(courses, 2).performClick();
        assertTrue(((CheckBox) row(courses, 2).findViewById(R.id.checkBox)).isChecked());
        // A row bound again, as when the list scrolls it back, keeps its choice.
        courses.getAdapter().bindViewHolder(courses.findViewHolderForAdapterPosition(2), 2);
        assertTrue(((CheckBox) row(courses, 2).findViewById(R.id.checkBox)).isChecked());
        // Two chosen courses are added, and the badge then shows 2.
        detail.findViewById(R.id.textView6).performClick();
        waitFor("badge", () -> "2".equals(text(root(detail), R.id.textView5)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textView5).getVisibility());

        detail.findViewById(R.id.textView2).performClick();
        RecyclerView catalog = detail.findViewById(R.id.recyclerView2);
        assertEquals(View.VISIBLE, catalog.getVisibility());
        assertEquals("一级建造师 建设工程经济", text(row(catalog, 0), R.id.textView));
        assertEquals(2, ((ViewGroup) row(catalog, 0).findViewById(R.id.linearLayout)).getChildCount());
        // Binding the catalog row again keeps 2 child views; if binding appended without clearing
        // them, the count would be 4.
        catalog.getAdapter().bindViewHolder(catalog.findViewHolderForAdapterPosition(0), 0);
        assertEquals(2, ((ViewGroup) row(catalog, 0).findViewById(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void courseDetailSendsAGuestToLoginAndDialsWithThePermission() throws Exception {
        // No sign-in here. A guest who taps add to cart is sent to LoginActivity with position 5.
        F31Activity detail = start(F31Activity.class, new Intent().putExtra("kc_id", "101"));
        detail.findViewById(R.id.textView6).performClick();
        assertEquals(5, next(detail, LoginActivity.class).getIntExtra("position", 0));

        // Dialling first requests CALL_PHONE. The test grants it and delivers the result with
        // request code 1, after which the screen starts an ACTION_CALL intent.
        detail.findViewById(R.id.linearLayout1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void cartSelectsTotalsDeletesAndSettles() throws Exception {
        JSONObject user = signIn(app, newUser());
        // Three courses go into the cart through the API, so the screen opens with three known
        // rows.
        call("https://api.example/V2/Cart/add", "user_id", user.getString("user_id"), "cou_id[0]", "1002", "cou_id[1]", "1003", "cou_id[2]", "1006");
        F32Activity cart = start(F32Activity.class, new Intent());
        RecyclerView rows = cart.findViewById(R.id.swipeMenuRecyclerView);
        waitFor("cart rows", () -> count(rows) == 3);
        assertEquals("一级建造师精讲班 项目管理", text(row(rows, 0), R.id.textView1));

        cart.findViewById(R.id.textView2).performClick();
        assertEquals("请选择需要结算的课程", ShadowToast.getTextOfLatestToast());
        row(rows, 0).findViewById(R.id.linearLayout).performClick();
        // One selected row totals 99. Selecting all gives 597, which is 99 + 199 + 299, since the
        // course in row 1 costs 199 as checked at the end.
        waitFor("total of one", () -> "99.00元".equals(text(root(cart), R.id.textView1)));
        cart.findViewById(R.id.linearLayout).performClick();
        layout(cart);
        waitFor("total of all", () -> "597.00元".equals(text(root(cart), R.id.textView1)));

        // Rows of this list are SwipeMenuLayout views, so the cast holds. computeScroll is called
        // on each poll to move the smooth scroll on until the menu is fully open.
        SwipeMenuLayout swiped = (SwipeMenuLayout) row(rows, 2);
        swiped.smoothOpenRightMenu();
        waitFor("menu open", () -> {
            swiped.computeScroll();
            return swiped.isRightMenuOpen();
        });
        ((View) findByText(swiped, "删除").getParent()).performClick();
        waitForReplies();
        // The main looper runs a task at a time until the list's reload is on its way, then holds its reply.
        for (int task = 0; task < 50 && !calling(); task++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        waitForReplies();
        // The list still holds the three rows shown, so a tap on one works.
        swiped.findViewById(R.id.linearLayout).performClick();
        toast("删除成功");
        waitForCalls();
        // After the delete, two rows remain. Choosing the one left in row 1 and settling sends
        // only its course id and its price of 199 to the confirmation screen.
        assertEquals(2, count(rows));
        row(rows, 1).findViewById(R.id.linearLayout).performClick();
        cart.findViewById(R.id.textView2).performClick();
        Intent order = next(cart, F33Activity.class);
        assertEquals("cou_id[]=1003", order.getStringExtra("s"));
        assertEquals(199.0, ((ArrayList<CartItem>) order.getSerializableExtra("list")).get(0).getPrice(), 0);
    }

    @Test
    public void orderConfirmationAddsTheAddressNeedsTheAgreementAndSubmits() throws Exception {
        JSONObject user = signIn(app, newUser());
        F31Activity detail = start(F31Activity.class, new Intent().putExtra("kc_id", "101"));
        RecyclerView courses = detail.findViewById(R.id.recyclerView1);
        waitFor("detail", () -> "一级建造师精讲班".equals(text(root(detail), R.id.textView3)));
        // Choosing two courses, 99 and 199, and buying at once gives a confirmation total of 298.
        row(courses, 1).performClick();
        row(courses, 2).performClick();
        layout(detail);
        detail.findViewById(R.id.textView7).performClick();
        F33Activity confirm = start(F33Activity.class, next(detail, F33Activity.class));
        RecyclerView goods = confirm.findViewById(R.id.swipeMenuRecyclerView);
        assertEquals(2, count(goods));
        assertEquals("99.0", text(row(goods, 0), R.id.textView2));
        assertEquals("298.00元", text(root(confirm), R.id.textView1));
        // A new user has no address, so the add-address entry is shown.
        waitFor("no address yet", () -> confirm.findViewById(R.id.linearLayout01).getVisibility() == View.VISIBLE);

        confirm.findViewById(R.id.linearLayout01).performClick();
        F34Activity form = start(F34Activity.class, next(confirm, F34Activity.class));
        assertEquals("添加地址", text(root(form), R.id.textView));
        // The form checks name, phone and address in that order, with one toast for each missing
        // field. Only a complete form is saved and closes, and the confirmation screen then shows
        // the new address.
        form.findViewById(R.id.button).performClick();
        assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.editText1)).setText("王五");
        form.findViewById(R.id.button).performClick();
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.editText2)).setText("13900001111");
        form.findViewById(R.id.button).performClick();
        assertEquals("请输入您的收货地址", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.editText3)).setText("广州市天河区1号");
        form.findViewById(R.id.button).performClick();
        waitFor("saved", form::isFinishing);
        waitFor("address back", () -> "王五".equals(text(root(confirm), R.id.textView01)));
        assertEquals("广州市天河区1号", text(root(confirm), R.id.textView03));

        // Each course row links to its agreement, txt_id "3" here, and the agreement screen loads
        // that protocol page.
        row(goods, 1).findViewById(R.id.textView3).performClick();
        Intent agreementIntent = next(confirm, AgreementActivity.class);
        assertEquals("3", agreementIntent.getStringExtra("txt_id"));
        AgreementActivity agreement = start(AgreementActivity.class, agreementIntent);
        waitFor("agreement page", () -> "https://app.service.example/protocol.html?txt_id=3"
                .equals(shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl()));

        // Submitting without the agreement box ticked raises a toast. Once it is ticked, the order
        // is placed and payment opens for 298, and the order's state is then read back from the
        // server.
        confirm.findViewById(R.id.textView3).performClick();
        assertEquals("需同意协议才能提交订单", ShadowToast.getTextOfLatestToast());
        ((CheckBox) confirm.findViewById(R.id.checkBox)).setChecked(true);
        confirm.findViewById(R.id.textView3).performClick();
        Intent pay = next(confirm, F35Activity.class);
        assertEquals(298.0, pay.getDoubleExtra("c", 0), 0);
        JSONObject result = call("https://app.mall.example/V2/Order/result?or_id=" + pay.getStringExtra("order_id"));
        assertEquals(pay.getStringExtra("or_number"), result.getJSONObject("data").getString("or_number"));
        assertEquals("4", result.getJSONObject("data").getString("or_state"));
    }

    @Test
    public void paymentDeductsTheIntegralAndAlipayAnswersUnpaid() throws Exception {
        // The seeded account has integral to spend, which lowers a 99 order to 94.00.
        JSONObject user = signIn(app, new String[]{"13800000001", "123456"});
        JSONObject order = order(user, "cou_id[]=1002");
        F35Activity pay = start(F35Activity.class, new Intent().putExtra("c", 99.0)
                .putExtra("order_id", order.getString("order_id")).putExtra("or_number", order.getString("or_number")));
        assertEquals("订单号：" + order.getString("or_number"), text(root(pay), R.id.textView1));
        waitFor("deduction", () -> "94.00".equals(text(root(pay), R.id.textView4)));
        // The deduction is shown as 5.0.
        assertEquals("5.0", text(root(pay), R.id.textView3));
        ImageView integralCheck = pay.findViewById(R.id.imageView1);
        assertEquals(R.drawable.ztrj_3_5, shadowOf(integralCheck.getDrawable()).getCreatedFromResId());
        // Switching the deduction off shows the raw 99.0 and the unchecked icon. Switching it on
        // again gives 94.00, with two decimals.
        pay.findViewById(R.id.linearLayout1).performClick();
        assertEquals("99.0", text(root(pay), R.id.textView4));
        assertEquals(R.drawable.ztrj_3_8, shadowOf(integralCheck.getDrawable()).getCreatedFromResId());
        pay.findViewById(R.id.linearLayout1).performClick();
        assertEquals("94.00", text(root(pay), R.id.textView4));

        // Paying with the second method opens the result screen, which reports the order as
        // unpaid; its button leads to the order centre.
        pay.findViewById(R.id.linearLayout2).performClick();
        pay.findViewById(R.id.button).performClick();
        Intent resultIntent = next(pay, F36Activity.class);
        F36Activity result = start(F36Activity.class, resultIntent);
        waitFor("pay result", () -> "订单未支付".equals(text(root(result), R.id.textView)));
        result.findViewById(R.id.button).performClick();
        next(result, F41Activity.class);
    }

    @Test
    public void anOrderWhosePayableIsZeroIsPaidAtOnce() throws Exception {
        JSONObject user = signIn(app, newUser());
        JSONObject order = order(user, "cou_id[]=1001");
        F35Activity pay = start(F35Activity.class, new Intent().putExtra("c", 0.0)
                .putExtra("order_id", order.getString("order_id")).putExtra("or_number", order.getString("or_number")));
        // With a payable amount of 0.0 the payment-method section is hidden, and paying succeeds
        // at once.
        assertEquals(View.GONE, pay.findViewById(R.id.linearLayout).getVisibility());
        pay.findViewById(R.id.button).performClick();
        F36Activity result = start(F36Activity.class, next(pay, F36Activity.class));
        waitFor("paid", () -> "支付成功".equals(text(root(result), R.id.textView)));
    }

    @Test
    public void orderCentrePagesOrdersByStateAndPaysAnUnpaidOne() throws Exception {
        JSONObject user = signIn(app, newUser());
        // Eleven two-course orders plus one free order marked done give 12 orders, so the all tab
        // shows 10 on its first page and 12 after paging.
        for (int i = 0; i < 11; i++) {
            order(user, "cou_id[]=1002&cou_id[]=1003");
        }
        JSONObject free = order(user, "cou_id[]=1001");
        call("https://app.mall.example/V2/Order/done", "user_id", user.getString("user_id"), "or_id", free.getString("order_id"),
                "pay_type", "1", "use_dk", "0");
        F41Activity centre = start(F41Activity.class, new Intent());
        layout(centre);
        RecyclerView all = fragment(centre, F41Fragment.class).getView().findViewById(R.id.recyclerView);
        waitFor("all orders", () -> count(all) == 10);
        View newest = row(all, 0);
        assertEquals("已完成", text(newest, R.id.textView3));
        // The newest order is the completed free one, and its pay button is invisible.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.button).getVisibility());
        loadMoreAfterAFailure(fragment(centre, F41Fragment.class).getView(), 12);
        // Row 1 is the newest two-course order, unpaid, with a total of 298.0.
        View unpaid = row(all, 1);
        assertEquals("待支付", text(unpaid, R.id.textView3));
        assertEquals("总金额：298.0元", text(unpaid, R.id.textView5));
        assertEquals(2, count((RecyclerView) unpaid.findViewById(R.id.recyclerView)));
        refreshShowsEachOrdersCourses(user, fragment(centre, F41Fragment.class).getView(), 1, 1, 2);

        EnhanceTabLayout tabs = centre.findViewById(R.id.tabLayout);
        tabs.getTabLayout().getTabAt(1).select();
        layout(centre);
        RecyclerView completed = fragment(centre, F42Fragment.class).getView().findViewById(R.id.recyclerView);
        // At first only the free order is completed. Ten more are created and marked done, so
        // after a refresh the tab shows 10 and then 11.
        waitFor("completed orders", () -> count(completed) == 1);
        for (int i = 0; i < 10; i++) {
            call("https://app.mall.example/V2/Order/done", "user_id", user.getString("user_id"),
                    "or_id", order(user, "cou_id[]=1001").getString("order_id"), "pay_type", "1", "use_dk", "0");
        }
        ((BGARefreshLayout) fragment(centre, F42Fragment.class).getView().findViewById(R.id.bgaRefreshLayout)).beginRefreshing();
        waitFor("completed orders, first page", () -> count(completed) == 10);
        loadMoreAfterAFailure(fragment(centre, F42Fragment.class).getView(), 11);
        tabs.getTabLayout().getTabAt(2).select();
        layout(centre);
        RecyclerView uncompleted = fragment(centre, F43Fragment.class).getView().findViewById(R.id.recyclerView);
        // The uncompleted tab holds the eleven two-course orders plus the one created by the
        // earlier refresh check, 12 in all.
        waitFor("uncompleted orders", () -> count(uncompleted) == 10);
        loadMoreAfterAFailure(fragment(centre, F43Fragment.class).getView(), 12);
        refreshShowsEachOrdersCourses(user, fragment(centre, F43Fragment.class).getView(), 1, 1, 2);

        // After this tab's own refresh check, rows 0 and 1 are one-course orders, so row 2 is a
        // 298 two-course order. Paying it opens payment for 298 and closes the centre.
        row(uncompleted, 2).findViewById(R.id.button).performClick();
        Intent pay = next(centre, F35Activity.class);
        assertEquals(298.0, pay.getDoubleExtra("c", 0), 0);
        waitFor("centre closed", centre::isFinishing);
    }

    @Test
    public void addressTabLoadsAndSavesTheAddress() throws Exception {
        JSONObject user = signIn(app, newUser());
        F41Activity centre = start(F41Activity.class, new Intent());
        layout(centre);
        ((EnhanceTabLayout) centre.findViewById(R.id.tabLayout)).getTabLayout().getTabAt(3).select();
        layout(centre);
        View address = fragment(centre, F44Fragment.class).getView();
        address.findViewById(R.id.button).performClick();
        assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) address.findViewById(R.id.editText1)).setText("赵六");
        ((EditText) address.findViewById(R.id.editText2)).setText("13900002222");
        ((EditText) address.findViewById(R.id.editText3)).setText("深圳市南山区1号");
        address.findViewById(R.id.button).performClick();
        toast("修改成功");
        // The saved name comes back from the server, and the address text is also kept in the
        // "delivery" preference.
        JSONObject saved = call("https://app.example/V2/User/address?user_id=" + user.getString("user_id")).getJSONObject("data");
        assertEquals("赵六", saved.getString("name_zhens"));
        assertEquals("深圳市南山区1号", AppSharePreferenceMgr.get(app, "delivery", ""));
    }
}
