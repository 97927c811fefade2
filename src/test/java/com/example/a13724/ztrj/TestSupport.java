package com.example.a13724.ztrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Helpers for tests that run the screens against the backend stand-in that Maven starts. */
public class TestSupport {
    private static final Random random = new Random();

    /** Runs the main looper, its clock going on as time passes, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Whether a call the app made is on its way: OkHttp names the thread that runs a call "OkHttp " and the call's
     * URL, and a dispatcher thread that is not waiting in its pool is starting or ending one.
     */
    public static boolean calling() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")
                    || thread.getName().equals("OkHttp Dispatcher") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Waits, without running the main looper, until the app's calls have answered; what they post stays queued. */
    public static void waitForReplies() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (calling()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app's calls");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's calls have answered and the main looper has handled what they posted. */
    public static void waitForCalls() throws Exception {
        waitFor("the app's calls", () -> !calling() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets half a second pass on the main looper, as a user pauses between gestures. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    public static String newPhone() {
        return "139" + String.format("%08d", random.nextInt(100000000));
    }

    /** The code the stand-in "texted" to the phone, from its log. */
    public static String smsCode(String phone, String event) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(Paths.get("target/backend.log"), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("SMS " + phone + " " + event + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** A request straight to the stand-in: GET, or POST of the name/value pairs given. */
    public static JSONObject call(String url, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            request.post(body.build());
        }
        return new JSONObject(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    /** Registers a new account at the stand-in; returns its phone and password. */
    public static String[] newUser() throws Exception {
        String phone = newPhone();
        call("https://app.service.example/V2/UcWy/send?mobile=" + phone + "&event_type=register");
        call("https://api.service.example/V2/UcWy/verify", "mobile", phone, "pwd", "pw" + phone,
                "code", smsCode(phone, "register"), "event_type", "register");
        return new String[]{phone, "pw" + phone};
    }

    public static JSONObject login(String phone, String pwd) throws Exception {
        return call("https://app.service.example/V2/UcWy/login", "mobile", phone, "pwd", pwd);
    }

    /** Logs in at the stand-in and keeps the user in the prefs as LoginActivity does. */
    public static JSONObject signIn(Context context, String[] user) throws Exception {
        JSONObject data = login(user[0], user[1]).getJSONObject("data");
        for (String key : new String[]{"user_id", "name", "phone", "token"}) {
            AppSharePreferenceMgr.put(context, key, data.getString(key));
        }
        AppSharePreferenceMgr.put(context, "head_img", "http://app.service.example" + data.getString("head_img"));
        return data;
    }

    /** The activity created, started and resumed with the given intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    public static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Row i of the list, laid out tall enough that every row is bound. */
    public static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The next activity the given one started, checked to be of the expected class. */
    public static Intent next(Activity activity, Class<?> expected) throws Exception {
        waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first view under root whose text is the given one, or null. */
    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the activity's window out at phone size, so pagers create their pages, and runs the looper. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A load-more of the list under root that the stand-in refuses, as it does while the prefs hold an unknown user,
     * then one that goes through: it has to bring the page that failed, up to the expected number of rows.
     */
    public static void loadMoreAfterAFailure(View root, int expected) throws Exception {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        cn.bingoogolapple.refreshlayout.BGARefreshLayout refresh = root.findViewById(R.id.bgaRefreshLayout);
        Object userId = AppSharePreferenceMgr.get(root.getContext(), "user_id", "");
        AppSharePreferenceMgr.put(root.getContext(), "user_id", "none");
        settle();
        refresh.beginLoadingMore();
        waitForCalls();
        AppSharePreferenceMgr.put(root.getContext(), "user_id", userId);
        settle();
        refresh.beginLoadingMore();
        waitFor(expected + " rows", () -> count(list) == expected);
    }

    /** The activity's fragment of the given type, looked for among its fragments and theirs. */
    public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        java.util.List<android.support.v4.app.Fragment> all = new java.util.ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
