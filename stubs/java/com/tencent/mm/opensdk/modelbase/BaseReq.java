/*
 * Plain stand-in for the WeChat OpenSDK (its real jar fails Robolectric's bytecode check; a payment service is
 * not rebuilt): the base of the requests sent to the WeChat app.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
