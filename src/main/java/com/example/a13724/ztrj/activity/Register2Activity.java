/*
 * Reuses the password-change step for registration and differs only in eventType, which is set
 * before super.onCreate so the parent's setup already sees it.
 */
package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 注册第二步：跟修改密码一样输入两次密码，提交到同一个verify接口，event_type=register
 */
public class Register2Activity extends PWD2Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        eventType = "register";
        super.onCreate(savedInstanceState);
    }
}
