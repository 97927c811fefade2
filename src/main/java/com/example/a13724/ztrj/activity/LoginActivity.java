/*
 * Runs a phone-and-password login screen. onCreate binds the views, replaces the handler with one
 * that does UI work on the main thread, and then attaches the listeners. A valid tap on the login
 * button calls login(), which posts the form on an OkHttp worker thread and reports back only
 * through handler messages. On success the cache is cleared, the user fields from "data" are saved
 * to shared preferences, and message 3 closes the screen. The "position" extra decides how the
 * screen exits: 5 only finishes, while any other value also broadcasts a "MainActivity" intent
 * before finishing.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DataCleanManager;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    RelativeLayout backLayout, registerLayout, clearLayout, togglePwdLayout;
    EditText phoneEdit, pwdEdit;
    Button loginButton;
    TextView forgotPwdText;
    /**
     * Replaced in initData; until then this plain Handler ignores the message codes, so login()
     * relies on initData having run first.
     */
    Handler handler = new Handler();
    Context context;
    /**
     * pwdToggleCount's parity holds the password visibility: when it is even, the next tap reveals
     * the password. position holds the "position" extra, which is 0 when the extra is absent.
     */
    int pwdToggleCount = 0, position;
    String phone, password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initData();
        // Runs after initViews because it calls setters on the bound views, which would still be
        // null before that.
        initListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Matches the backLayout click: position 5 only finishes, and any other value broadcasts
        // position 1 first. Returning true consumes the key so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (position == 5) {
                finish();
            } else {
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 1);
                sendBroadcast(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        registerLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        clearLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        togglePwdLayout = (RelativeLayout) findViewById(R.id.relativeLayout4);
        phoneEdit = (EditText) findViewById(R.id.editText1);
        pwdEdit = (EditText) findViewById(R.id.editText2);
        loginButton = (Button) findViewById(R.id.button);
        forgotPwdText = (TextView) findViewById(R.id.textView);
    }

    public void initData() {
        context = this;
        position = getIntent().getIntExtra("position", 0);
        // 0: show loading, 1: hide loading, 2: show message, 3: login finished
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        String s = (String) msg.obj;
                        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Unlike the back paths, which always send 1, success forwards the
                        // original position. For example, opened with position 3, the broadcast
                        // carries 3.
                        if (position == 5) {
                            finish();
                        } else {
                            Intent intent = new Intent("MainActivity");
                            intent.putExtra("position", position);
                            sendBroadcast(intent);
                            finish();
                        }
                        break;
                }
            }
        };
    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position == 5) {
                    finish();
                } else {
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("position", 1);
                    sendBroadcast(intent);
                    finish();
                }
            }
        });
        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context,Register1Activity.class));
            }
        });
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit.setText("");
            }
        });
        // Toggles the password between visible and hidden
        togglePwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: count 0 shows the text as visible, count 1 hides it, count 2 shows it
                // again.
                if (pwdToggleCount % 2 == 0) {
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // typed password.
                pwdEdit.setSelection(pwdEdit.getText().toString().length());
                pwdToggleCount++;
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only recolours the button: blue at exactly 11 characters, grey otherwise. Taps
                // stay enabled, and the click handler checks the length again.
                if (phoneEdit.getText().toString().length() == 11) {
                    loginButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    loginButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = phoneEdit.getText().toString();
                password = pwdEdit.getText().toString();
                // Checks only the length, so 11 characters of any kind pass. The password only has
                // to be non-empty.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位数手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() == 0) {
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                login();
            }
        });
        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PWD1Activity.class);
                intent.putExtra("title", "忘记密码");
                startActivity(intent);
            }
        });
    }

    public void login() {
        // Shows loading; every callback path sends 1 first so the indicator is always hidden
        // again.
        handler.sendEmptyMessage(0);
        String url = "https://app.service.example/V2/UcWy/login";
        Log.i("url", url);
        OkHttpClient okHttpClient = new OkHttpClient();
        // Sends the phone and password that onClick captured into fields just before calling
        // login().
        FormBody requestBody = new FormBody.Builder()
                .add("mobile", phone)
                .add("pwd", password)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread, which is why all UI work is routed
        // through handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                int code = response.code();
                // HTTP 200 is not enough: the JSON "code" must also be 200. optInt yields 0 when
                // the key is missing, which falls into the failure branch and toasts "msg".
                if (code == 200) {
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code1 = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", "code: " + code1 + ", msg: " + msg);
                        if (code1 == 200) {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            // Runs on the main thread after the toast message and before message
                            // 3, because the queue keeps send order. The preferences are therefore
                            // written before finish().
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the cache before the new user's fields are stored, so
                                    // the clearing cannot remove them.
                                    DataCleanManager.clearAllCache(context);
                                    JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                                    AppSharePreferenceMgr.put(context, "user_id", jsonObject2.optString("user_id"));
                                    AppSharePreferenceMgr.put(context, "name", jsonObject2.optString("name"));
                                    AppSharePreferenceMgr.put(context, "phone", jsonObject2.optString("phone"));
                                    AppSharePreferenceMgr.put(context, "m_time", jsonObject2.optString("m_time"));
                                    AppSharePreferenceMgr.put(context, "ipaddress", jsonObject2.optString("ipaddress"));
                                    AppSharePreferenceMgr.put(context, "token", jsonObject2.optString("token"));
                                    // Stores head_img as a fixed host prefix joined with the path
                                    // string from the response.
                                    AppSharePreferenceMgr.put(context, "head_img", "http://app.service.example" + jsonObject2.optString("head_img"));
                                }
                            });
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        // Any parse or read failure, such as a non-JSON body, is shown as a toast
                        // of the exception message.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // On a non-200 status the body is not read; the response is closed and its
                    // HTTP reason phrase is shown.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }
}
