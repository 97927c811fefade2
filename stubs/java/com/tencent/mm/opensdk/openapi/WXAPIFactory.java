/*
 * Plain stand-in for the WeChat OpenSDK (see BaseReq): there is no WeChat app on this device, so nothing is
 * registered and every request answers false: unpaid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq request) {
                return false;
            }
        };
    }
}
