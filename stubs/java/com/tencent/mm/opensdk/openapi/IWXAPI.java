/*
 * Plain stand-in for the WeChat OpenSDK (see BaseReq): the app's handle on the WeChat app.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq request);
}
