/*
 * Sends a payment request to the WeChat app through its Open SDK, using parameters that were
 * signed elsewhere; nothing is signed here. Callers fill a PayParamsBuilder, call build(), then
 * toWXPayNotSign. That method creates an API instance, registers the app id and copies the seven
 * fields one to one into a PayReq.
 */
package com.example.a13724.ztrj.wx;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付：用服务器已经签好名的参数调起微信支付
 */
public class WXPayUtils {
    /**
     * Holds the builder itself rather than copies, so setters called on the builder after build()
     * still change what this instance sends.
     */
    private final PayParamsBuilder params;

    private WXPayUtils(PayParamsBuilder params) {
        this.params = params;
    }

    /** 发起支付请求；返回false表示没有发出去 */
    public boolean toWXPayNotSign(Context context) {
        // Created without an app id; registerApp on the next line supplies it before the request
        // is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(params.appId);
        PayReq request = new PayReq();
        request.appId = params.appId;
        request.partnerId = params.partnerId;
        request.prepayId = params.prepayId;
        request.packageValue = params.packageValue;
        request.nonceStr = params.nonceStr;
        request.timeStamp = params.timeStamp;
        request.sign = params.sign;
        // True only means the request was handed over; it says nothing about the outcome of the
        // payment.
        return api.sendReq(request);
    }

    /**
     * Setters return the builder for chaining. A field never set stays null and is copied into the
     * request as null.
     */
    public static class PayParamsBuilder {
        private String appId;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public PayParamsBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public PayParamsBuilder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public PayParamsBuilder setPrepayId(String prepayId) {
            this.prepayId = prepayId;
            return this;
        }

        public PayParamsBuilder setPackageValue(String packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public PayParamsBuilder setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
            return this;
        }

        public PayParamsBuilder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public PayParamsBuilder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        /**
         * Each call makes a new instance, but every instance shares this same builder.
         */
        public WXPayUtils build() {
            return new WXPayUtils(this);
        }
    }
}
