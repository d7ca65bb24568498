/*
 * Stand-in for Alipay's PayTask (billing): no payment service is reachable here, so every
 * payment answers unpaid, as Alipay reports a payment the user cancelled.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};result={};memo={用户取消}";
    }
}
