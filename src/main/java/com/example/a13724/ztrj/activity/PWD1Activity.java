/*
 * First step of a phone-code flow: the user enters an 11-digit number, completes a slide-to-verify
 * dialog, and then sendCode() asks the server to send a code with event_type "edit_pwd". The
 * screen title comes from the "title" extra. sendCode() works on an OkHttp worker thread and
 * reports only through handler messages. Server success sends message 3, which opens
 * CaptchaActivity with the flow value and the phone number and closes this screen.
 */
package com.example.a13724.ztrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONObject;

public class PWD1Activity extends BaseActivity {
    RelativeLayout backLayout, clearLayout;
    TextView titleText;
    EditText phoneEdit;
    Button nextButton;
    Context context;
    Handler handler = new Handler();
    String title, phone;
    /**
     * eventType is appended to the send request, and captchaFlow is passed to CaptchaActivity as
     * the "f" extra.
     */
    String eventType = "edit_pwd", captchaFlow = "2";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd1);
        initViews();
        initData();
        initListeners();
    }

    // Slide-to-verify dialog; sliding the bar to the end sends the code
    public void showSlideVerifyDialog() {
        // Uses the context field set in initData, so it is only valid after onCreate has run
        // initData.
        final Dialog dialog = new Dialog(context);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_1_1, null);
        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.relativeLayout);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release at the very end counts. For example, with a max of 100, a release
                // at 99 snaps back to 0 and nothing is sent.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    dialog.dismiss();
                    sendCode();
                } else {
                    seekBar.setProgress(0);
                }
            }
        });
        dialog.setContentView(layout);
        // Touching outside does not dismiss; only the close layout or a completed slide closes the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        clearLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        titleText = (TextView) findViewById(R.id.textView);
        phoneEdit = (EditText) findViewById(R.id.editText);
        nextButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        title = getIntent().getStringExtra("title");
        // Needs titleText to be bound, so initViews must run before initData.
        titleText.setText(title);
        // 0: show loading, 1: hide loading, 2: show message, 3: code sent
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
                        // phone is the value captured on the last tap of nextButton, not the
                        // current text in the field.
                        Intent intent = new Intent(context, CaptchaActivity.class);
                        intent.putExtra("f", captchaFlow);
                        intent.putExtra("mobile", phone);
                        startActivity(intent);
                        // Finishes so that going back from CaptchaActivity skips this screen.
                        finish();
                        break;
                }
            }
        };
    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit.setText("");
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (phoneEdit.getText().toString().length() == 11) {
                    nextButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                } else {
                    nextButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = phoneEdit.getText().toString();
                // Only the length is checked. A valid number opens the slide dialog, and the
                // request is sent only after the slide completes.
                if (phone.length() != 11) {
                    Toast.makeText(context, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                showSlideVerifyDialog();
            }
        });
    }

    public void sendCode() {
        // Shows loading; every callback path sends 1 first so the indicator is cleared in every
        // outcome.
        handler.sendEmptyMessage(0);
        // phone and eventType are concatenated into the query string as-is.
        String url = "https://app.service.example/V2/UcWy/send?mobile=" + phone + "&event_type=" + eventType;
        Log.i("url", url);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Call call = okHttpClient.newCall(request);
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
                if (code == 200) {
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code1 = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // HTTP 200 alone is not enough: the JSON "code" must also be 200, or "msg"
                        // is shown as a toast instead.
                        if (code1 == 200) {
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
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
