/*
 * Lets the user set a new password once an earlier step has supplied a mobile number and
 * verification code through the launching intent. onCreate binds the views, then initData reads
 * the extras and installs a main-thread Handler, then initListeners wires the controls. That order
 * matters because the listeners rely on the handler and fields set before them. Submitting posts
 * the mobile, new password, code and a fixed event type with OkHttp. Its background callback never
 * touches views directly; it sends numbered messages that the handler turns into loading, toast
 * and finish actions.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONObject;

public class PWD2Activity extends BaseActivity {
    /**
     * Tapping this layout closes the screen without submitting anything.
     */
    RelativeLayout backLayout;
    /**
     * Tapping this layout flips the new-password box between masked and plain text.
     */
    RelativeLayout toggleNewPwdLayout;
    RelativeLayout toggleConfirmPwdLayout;
    EditText newPwdEdit;
    EditText confirmPwdEdit;
    Button submitButton;

    Context context;
    /**
     * Replaced in initData by a Handler that dispatches the message codes 0 to 3, so requests must
     * not run before initData.
     */
    Handler handler = new Handler();
    /**
     * Both values come from the launching intent and are sent unchanged to the server; either may
     * be null if the extra was not supplied.
     */
    String mobile,code;
    /**
     * Filled from the first box only when both boxes match and are non-empty, just before
     * verifyAndSubmit runs.
     */
    String newPwd;
    /**
     * Fixed value sent as event_type so the verify endpoint treats the request as a password edit.
     */
    String eventType = "edit_pwd";
    /**
     * Each count's parity gives the current visibility: even means masked and the next tap
     * reveals, odd means revealed and the next tap masks.
     */
    int newPwdToggleCount = 0;
    int confirmPwdToggleCount = 0;


    /**
     * Views must be bound first because initListeners attaches listeners to them, and initData
     * must come before the listeners so the handler and intent extras are ready.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd2);

        initViews();
        initData();
        initListeners();
    }

    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        toggleNewPwdLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        toggleConfirmPwdLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        newPwdEdit = (EditText) findViewById(R.id.editText1);
        confirmPwdEdit = (EditText) findViewById(R.id.editText2);
        submitButton = (Button) findViewById(R.id.button);
    }

    public void initData(){
        context = this;
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
        // Created on the main thread, so the handler's messages run on the UI thread. Codes used:
        // 0 show loading, 1 hide loading, 2 toast the String in obj, 3 close the screen. Any other
        // code is ignored.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void initListeners(){
        //返回点击事件
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //新密码可见性切换事件
        toggleNewPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the count starts at 0, so the first tap shows the text, the second
                // (count 1) masks it again, and the third (count 2) shows it.
                if(newPwdToggleCount % 2 == 0){
                    newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else{
                    newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                newPwdEdit.setSelection(newPwdEdit.getText().toString().length());
                newPwdToggleCount++;
            }
        });

        //确认密码可见性转换事件
        toggleConfirmPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmPwdToggleCount % 2 == 0){
                    confirmPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else{
                    confirmPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                confirmPwdEdit.setSelection(confirmPwdEdit.getText().toString().length());
                confirmPwdToggleCount++;
            }
        });

        //输入密码监听
        newPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit of either box. The button turns blue when the texts are equal
                // and grey otherwise; this is only a visual hint, and submission is still checked
                // in the click handler. Two empty boxes count as equal and show blue.
                if(newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())){
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                }
                else{
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //确认密码监听
        confirmPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())){
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                }
                else{
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //提交事件
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected first, so the mismatch check below only compares
                // non-empty texts.
                if(TextUtils.isEmpty(newPwdEdit.getText().toString()) || TextUtils.isEmpty(confirmPwdEdit.getText().toString())){
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())){
                    Toast.makeText(context, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }

                newPwd = newPwdEdit.getText().toString();
                verifyAndSubmit();
            }
        });
    }


    /**
     * Sends the password change and shows a loading indicator until the response or failure
     * arrives. On HTTP 200 with JSON code 200 the server message is toasted and the screen closes;
     * any other JSON code only toasts the message.
     */
    public void verifyAndSubmit(){
        handler.sendEmptyMessage(0);

        String url = "https://api.service.example/V2/UcWy/verify";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("mobile",mobile)
                .add("pwd",newPwd)
                .add("code",code)
                .add("event_type",eventType)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue runs the callbacks on an OkHttp background thread, which is why every UI effect
        // goes through the handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Loading is hidden before the toast so a failed request does not leave the
                // indicator showing.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        // The body is read fully and decoded as UTF-8. A parse failure, or a body
                        // that is not a JSON object, lands in the catch and its message is
                        // toasted.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // Message 2 is queued before message 3, so the toast is shown before
                        // finish closes the screen.
                        if(code == 200){
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.sendEmptyMessage(3);
                        }
                        else{
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    }
                    catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                }
                else{
                    // For a non-200 HTTP status the body is not parsed; the response is closed and
                    // its status text is toasted.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

}
