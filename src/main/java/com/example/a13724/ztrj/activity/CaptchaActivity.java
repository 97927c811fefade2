/*
 * Collects a six-digit verification code for the mobile number passed in the intent and forwards
 * the number and code to the next step. The f extra picks the next screen: 1 leads to
 * Register2Activity and any other value leads to PWD2Activity, and either way this screen
 * finishes. onCreate binds the views, then reads the intent data, then sets the listeners, because
 * each later step uses views or fields set by the earlier ones.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.linearlayout.VerficationCodeInput;

public class CaptchaActivity extends BaseActivity {


    RelativeLayout relativeLayout;
    TextView tipView;
    VerficationCodeInput codeInput;
    Button submitButton;
    Context context;
    String mobile;
    /**
     * Holds the last content reported by the code input; it stays null until the input first
     * completes, and the submit check treats that as empty.
     */
    String code;
    String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        bindViews();
        initData();
        setListeners();
    }

    public void bindViews() {
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        tipView = (TextView) findViewById(R.id.textView);
        codeInput = (VerficationCodeInput) findViewById(R.id.input);
        submitButton = (Button) findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        type=getIntent().getStringExtra("f");
        mobile = getIntent().getStringExtra("mobile");
        tipView.setText("验证码已发送至："+mobile);
    }

    public void setListeners(){
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeInput.setOnCompleteListener(new VerficationCodeInput.OnCompleteListener() {
            @Override
            public void onComplete(String content) {
                code = content;
                // This only colors the button as a cue; the submit handler still checks the length
                // itself.
                if (content.length() == 6){
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_blue));
                }else {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.app_grey_2));
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects both an input that never completed (null) and partial input, for example
                // five digits, with a toast.
                if (TextUtils.isEmpty(code) || code.length() < 6){
                    Toast.makeText(context,"请输入6位数验证码",Toast.LENGTH_SHORT).show();
                }else {
                    // Both branches pass the same mobile and code extras and finish this screen,
                    // so pressing back from the next step does not return here.
                    if (type.equals("1")){
                        Intent intent = new Intent(context,Register2Activity.class);
                        intent.putExtra("mobile",mobile);
                        intent.putExtra("code",code);
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent(context,PWD2Activity.class);
                        intent.putExtra("mobile",mobile);
                        intent.putExtra("code",code);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }



}
