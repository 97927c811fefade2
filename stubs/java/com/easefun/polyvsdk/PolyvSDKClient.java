/*
 * Stand-in for the Polyv SDK's client (see README: the served SDK cannot be used here): it holds the
 * application context that initSetting hands it; the player stand-in plays nothing until it has one.
 */
package com.easefun.polyvsdk;

import android.content.Context;

public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();
    private Context context;

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    public void initSetting(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isReady() {
        return context != null;
    }
}
