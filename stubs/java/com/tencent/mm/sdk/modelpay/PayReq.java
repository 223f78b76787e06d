/*
 * Stand-in for the WeChat SDK's pay request (billing; not rebuilt). The stand-in WeChat sends
 * nothing, so the request carries no order fields.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
}
