/*
 * Stand-in for the WeChat SDK's request base (billing; not rebuilt).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
