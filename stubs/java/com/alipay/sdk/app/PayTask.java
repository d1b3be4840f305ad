// Stand-in for the Alipay SDK's PayTask (billing; not served here): every payment answers unpaid, as a person
// cancelling would (resultStatus 6001). Test hook: only a test may set testResultStatus (e.g. "9000") to make
// pay() answer with that status; nothing else in the app or the start sets it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static String testResultStatus;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        // Pays nothing: answers cancelled unless a test sets a status.
        String status = testResultStatus == null ? "6001" : testResultStatus;
        return "resultStatus={" + status + "};memo={};result={}";
    }
}
