/*
 * Reuses the password-recovery first step for registration by presetting two values and changing
 * the title.
 */
package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 注册第一步：跟找回密码一样输入手机号、滑动发送验证码（event_type=register），
 * 然后到CaptchaActivity，"f"="1"表示注册
 */
public class Register1Activity extends PWD1Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both presets are assigned before super.onCreate, so they are already in place while the
        // parent's onCreate runs.
        eventType = "register";
        captchaFlow = "1";
        super.onCreate(savedInstanceState);
        titleText.setText("注册");
    }
}
