// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): billing. No Alipay app or account is here, so
// a payment ends as cancelled by the user (resultStatus "6001"); only a test may make it answer paid
// ("9000") through answerPaid(true).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the following payments succeed. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Pays the signed order string; answers resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // The order string is ignored here; Alipay's PayTask submits it for payment.
        Map<String, String> result = new HashMap<>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
