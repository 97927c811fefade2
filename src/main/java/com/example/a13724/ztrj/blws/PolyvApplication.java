/*
 * Keeps the running Application in a static field during onCreate so that the static init() can
 * later give it to the Polyv SDK; init() therefore depends on onCreate having run first.
 */
package com.example.a13724.ztrj.blws;

import android.app.Application;

import com.easefun.polyvsdk.PolyvSDKClient;

/**
 * 应用：同意隐私协议以后才调用init()初始化保利威视频播放器
 */
public class PolyvApplication extends Application {
    private static PolyvApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static void init() {
        PolyvSDKClient.getInstance().initSetting(application);
    }
}
