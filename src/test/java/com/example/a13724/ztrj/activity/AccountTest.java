/*
 * Drives the account screens under Robolectric: each test starts an activity, fills its fields,
 * clicks its controls, then checks toasts, the intent started next, the shared preferences and
 * replies fetched straight from the backend with call and login. The private helpers chain the
 * multi-step flows. sendCode covers the first step and its slider, enterCode the six code boxes,
 * and setPasswords the last step, so a test feeds each returned intent into the next start. Tests
 * that send requests wait for a toast or for finishing through waitFor, and the After hook holds
 * each test until its calls have answered.
 */
package com.example.a13724.ztrj.activity;

import static com.example.a13724.ztrj.TestSupport.call;
import static com.example.a13724.ztrj.TestSupport.login;
import static com.example.a13724.ztrj.TestSupport.newPhone;
import static com.example.a13724.ztrj.TestSupport.findByText;
import static com.example.a13724.ztrj.TestSupport.newUser;
import static com.example.a13724.ztrj.TestSupport.next;
import static com.example.a13724.ztrj.TestSupport.signIn;
import static com.example.a13724.ztrj.TestSupport.start;
import static com.example.a13724.ztrj.TestSupport.smsCode;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static com.example.a13724.ztrj.TestSupport.waitForCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.linearlayout.VerficationCodeInput;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Register, log in, password, profile, cancel account and the web page, through the screens and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The Robolectric application used by the preference manager reads and the broadcast shadow;
     * the profile test also grants storage permission on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test ends only once the calls it started have answered, so no reply lands in the next one. */
    @After
    public void endsOnceAnswered() throws Exception {
        waitForCalls();
    }

    /**
     * Casts the view to EditText, so the id must name an edit field in that activity or the cast
     * fails the test.
     */
    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Compares exact text against only the most recent toast, polling through waitFor; the first
     * argument only labels the wait.
     */
    private static void waitToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** PWD1 or Register1: the phone, then the slide dialog pulled to the end; returns the Captcha intent. */
    private static Intent sendCode(Activity step1, String phone) throws Exception {
        // The first step reads the phone from editText; its button opens the dialog with the
        // slider.
        text(step1, R.id.editText, phone);
        step1.findViewById(R.id.button).performClick();
        SeekBar seekBar = ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
        // Releasing the slider halfway must snap it back to zero, which the assert checks before
        // the full pull.
        seekBar.setProgress(seekBar.getMax() / 2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0, seekBar.getProgress());
        // Only a release at getMax() completes the slide, after which the step starts
        // CaptchaActivity.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        return next(step1, CaptchaActivity.class);
    }

    /** Captcha: the code typed into the six boxes; returns the intent of the step after it. */
    private static Intent enterCode(Intent captcha, String code, Class<?> expected) throws Exception {
        CaptchaActivity activity = start(CaptchaActivity.class, captcha);
        ViewGroup boxes = (VerficationCodeInput) activity.findViewById(R.id.input);
        // code needs at least six characters; box i gets the single character substring(i, i + 1).
        for (int i = 0; i < 6; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        ((EditText) boxes.getChildAt(5)).setText("");
        // With the last box cleared, the button background must be the grey colour of the
        // incomplete state.
        assertEquals(activity.getResources().getColor(R.color.app_grey_2),
                ((ColorDrawable) activity.findViewById(R.id.button).getBackground()).getColor());
        // Clicking while incomplete only shows the six-digit toast and starts nothing, so next
        // below sees the later click.
        activity.findViewById(R.id.button).performClick();
        assertEquals("请输入6位数验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) boxes.getChildAt(5)).setText(code.substring(5));
        // Refilling the last box completes the code; this click then starts the expected step.
        activity.findViewById(R.id.button).performClick();
        return next(activity, expected);
    }

    /**
     * Fills both fields and submits; callers check the toast or finishing that follows, since the
     * screen may refuse before sending.
     */
    private static void setPasswords(Activity step2, String pwd, String confirm) {
        text(step2, R.id.editText1, pwd);
        text(step2, R.id.editText2, confirm);
        step2.findViewById(R.id.button).performClick();
    }

    @Test
    public void registerWithTheTextedCodeThenLogIn() throws Exception {
        LoginActivity loginScreen = start(LoginActivity.class, new Intent());
        // relativeLayout2 on the login screen leads to the first registration step.
        loginScreen.findViewById(R.id.relativeLayout2).performClick();
        Register1Activity register1 = start(Register1Activity.class, next(loginScreen, Register1Activity.class));
        String phone = newPhone();
        Intent captcha = sendCode(register1, phone);
        // f marks the flow: "1" here for registration, "2" in the password test.
        assertEquals("1", captcha.getStringExtra("f"));
        assertEquals(phone, captcha.getStringExtra("mobile"));

        // smsCode reads the code texted for the "register" event, so the boxes get the real code.
        Intent step2 = enterCode(captcha, smsCode(phone, "register"), Register2Activity.class);
        Register2Activity register2 = start(Register2Activity.class, step2);
        setPasswords(register2, "secret1", "secret1");
        waitToast("注册成功");
        // Success finishes the screen, and logging in with the new password then answers 200.
        assertTrue(register2.isFinishing());
        assertEquals(200, login(phone, "secret1").getInt("code"));
    }

    @Test
    public void registerWithAWrongCodeShowsTheMessageAndMakesNoAccount() throws Exception {
        String phone = newPhone();
        // Requests the register code directly so one exists for the phone, skipping the first two
        // screens.
        call("https://app.service.example/V2/UcWy/send?mobile=" + phone + "&event_type=register");
        // Picks a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        String wrong = smsCode(phone, "register").equals("000000") ? "111111" : "000000";
        // The last step takes the phone and the code as the extras mobile and code.
        Register2Activity register2 = start(Register2Activity.class,
                new Intent().putExtra("mobile", phone).putExtra("code", wrong));
        setPasswords(register2, "secret1", "secret1");
        waitToast("验证码错误");
        // A refused code leaves the screen open and makes no account, so login answers 400.
        assertFalse(register2.isFinishing());
        assertEquals(400, login(phone, "secret1").getInt("code"));
    }

    @Test
    public void loginKeepsTheUserAndBroadcastsTheCallersPosition() throws Exception {
        String[] user = newUser();
        // The position extra must come back unchanged in the broadcast checked below.
        LoginActivity activity = start(LoginActivity.class, new Intent().putExtra("position", 2));
        text(activity, R.id.editText1, user[0]);
        text(activity, R.id.editText2, user[1]);
        activity.findViewById(R.id.button).performClick();
        waitFor("login", activity::isFinishing);

        assertEquals(user[0], AppSharePreferenceMgr.get(app, "phone", ""));
        assertFalse(((String) AppSharePreferenceMgr.get(app, "user_id", "")).isEmpty());
        assertFalse(((String) AppSharePreferenceMgr.get(app, "token", "")).isEmpty());
        // The default name is the prefix plus the phone's last four digits: substring(7) of an
        // 11-digit phone such as 13800001234 gives 1234.
        assertEquals("学员" + user[0].substring(7), AppSharePreferenceMgr.get(app, "name", ""));
        assertEquals("http://app.service.example/uploads/avatar/default.png", AppSharePreferenceMgr.get(app, "head_img", ""));
        // Takes the newest broadcast sent, which must carry the MainActivity action and the same
        // position.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("MainActivity", broadcast.getAction());
        assertEquals(2, broadcast.getIntExtra("position", 0));
    }

    @Test
    public void loginRefusesAShortPhoneOrAnEmptyPasswordWithoutSending() throws Exception {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        // Ten digits, one short, trips the length check before the password is looked at.
        text(activity, R.id.editText1, "1380000000");
        text(activity, R.id.editText2, "123456");
        activity.findViewById(R.id.button).performClick();
        assertEquals("请输入11位数手机号", ShadowToast.getTextOfLatestToast());
        // An 11-digit phone passes, so the empty password is what raises the next toast.
        text(activity, R.id.editText1, "13800000001");
        text(activity, R.id.editText2, "");
        activity.findViewById(R.id.button).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Sleeping and then idling the main looper gives any reply time to be handled; the screen
        // still open and no user_id show nothing was sent.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("", AppSharePreferenceMgr.get(app, "user_id", ""));
    }

    @Test
    public void changePasswordThroughTheTextedCode() throws Exception {
        String[] user = newUser();
        // The title extra is shown as the screen heading in textView.
        PWD1Activity pwd1 = start(PWD1Activity.class, new Intent().putExtra("title", "修改密码"));
        assertEquals("修改密码", ((TextView) pwd1.findViewById(R.id.textView)).getText().toString());
        Intent captcha = sendCode(pwd1, user[0]);
        // The second flag value, unlike registration's "1".
        assertEquals("2", captcha.getStringExtra("f"));

        // The code comes from the "edit_pwd" event, not "register".
        PWD2Activity pwd2 = start(PWD2Activity.class, enterCode(captcha, smsCode(user[0], "edit_pwd"), PWD2Activity.class));
        // Mismatched passwords are refused locally with a toast.
        setPasswords(pwd2, "newpass", "another");
        assertEquals("两次输入密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        setPasswords(pwd2, "newpass", "newpass");
        waitToast("密码修改成功");
        assertTrue(pwd2.isFinishing());
        // The new password logs in with 200 and the old one now answers 400.
        assertEquals(200, login(user[0], "newpass").getInt("code"));
        assertEquals(400, login(user[0], user[1]).getInt("code"));
    }

    @Test
    public void profileLoadsEditsAndUploadsTheAvatar() throws Exception {
        // signIn returns the user's JSON, whose name, phone, user_id and token the checks below
        // read.
        JSONObject signedIn = signIn(app, newUser());
        PersonActivity person = start(PersonActivity.class, new Intent());
        EditText nickname = person.findViewById(R.id.editText1);
        EditText delivery = person.findViewById(R.id.editText2);
        // Waits until the loaded profile puts the account name in the nickname field; the phone
        // shows in textView5 and delivery starts empty.
        waitFor("profile", () -> signedIn.getString("name").equals(nickname.getText().toString()));
        assertEquals(signedIn.getString("phone"), ((TextView) person.findViewById(R.id.textView5)).getText().toString());
        assertEquals("", delivery.getText().toString());

        // textView4 makes the nickname editable, checked by isEnabled.
        person.findViewById(R.id.textView4).performClick();
        assertTrue(nickname.isEnabled());
        nickname.setText("新昵称");
        person.findViewById(R.id.textView6).performClick();
        delivery.setText("上海市徐汇区1号");

        // Writes a small file starting with the PNG signature bytes into DCIM, where the picker
        // lists it first.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/avatar.png");
        picture.getParentFile().mkdirs();
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        // Read permission is granted before textView3 opens the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        person.findViewById(R.id.textView3).performClick();
        Intent pick = next(person, MultiImageSelectorActivity.class);
        MultiImageSelectorActivity picker = start(MultiImageSelectorActivity.class, pick);
        // The picker's list is the first child of its content view; item 0 must be the file
        // written above.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(picture.getAbsolutePath(), list.getAdapter().getItem(0));
        // Clicking the item sets the picker's result, which is then handed back to PersonActivity
        // with RESULT_OK as if returning from it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(person).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // textView2 saves the edited fields and the new avatar.
        person.findViewById(R.id.textView2).performClick();
        waitToast("保存成功");
        // Calling saveInfo with only user_id and token reads back the stored profile in its data
        // object.
        JSONObject saved = call("https://api.service.example/V2/UcWy/saveInfo?user_id=" + signedIn.getString("user_id")
                + "&token=" + signedIn.getString("token")).getJSONObject("data");
        assertEquals("新昵称", saved.getString("name"));
        assertEquals("上海市徐汇区1号", saved.getString("delivery"));
        // head_img is a path on the host; downloading it must give back exactly the bytes written.
        try (InputStream in = new URL("http://api.service.example" + saved.getString("head_img")).openStream()) {
            assertArrayEquals(bytes, readAll(in));
        }
        // The preference keeps the full URL, host plus path.
        assertEquals("http://api.service.example" + saved.getString("head_img"), AppSharePreferenceMgr.get(app, "head_img", ""));

        // Tapping the avatar opens ShowImagesDialog and shows it.
        person.findViewById(R.id.imageView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowImagesDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelAccountRemovesItAndGoesToLogin() throws Exception {
        String[] user = newUser();
        signIn(app, user);
        PersonActivity person = start(PersonActivity.class, new Intent());
        // findByText finds the cancel entry by its label in the whole window.
        View cancel = findByText(person.getWindow().getDecorView(), "注销账号");
        cancel.performClick();
        Intent intent = next(person, LoginActivity.class);
        // Cancelling opens login with position 1, with user_id cleared and the account gone.
        assertEquals(1, intent.getIntExtra("position", 0));
        assertEquals("", AppSharePreferenceMgr.get(app, "user_id", ""));
        assertEquals(400, login(user[0], user[1]).getInt("code"));
    }

    @Test
    public void webPageShowsTheTitleAndLoadsTheUrl() {
        UrlActivity activity = start(UrlActivity.class,
                new Intent().putExtra("title", "隐私政策").putExtra("url", "https://app.service.example/Policy"));
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals("https://app.service.example/Policy",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // relativeLayout is the back control; clicking it finishes the screen.
        activity.findViewById(R.id.relativeLayout).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Copies the stream in 4096-byte reads until read stops returning a positive count, -1 at the
     * end.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
