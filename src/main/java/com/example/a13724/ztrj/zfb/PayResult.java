/*
 * Copies resultStatus, result and memo out of a payment result map. A null map leaves all three
 * null.
 */
package com.example.a13724.ztrj.zfb;

import java.util.Map;

/**
 * 支付宝支付结果：PayTask.payV2返回的resultStatus、result、memo
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Any missing field prints as null between the braces.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
