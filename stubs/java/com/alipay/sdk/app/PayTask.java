/*
 * Stand-in for the Alipay SDK's PayTask (billing; not rebuilt): no payment is ever made. pay answers
 * as Alipay does when the user cancels, with a non-9000 resultStatus, so the app stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }

    public String getVersion() {
        return "stand-in";
    }
}
