/*
 * Wraps the string map of an authorization result and pulls result_code out of its result string.
 * The result string is split on '&' into key=value pairs. A null map leaves every field null.
 */
package com.example.a13724.ztrj.zfb;

import java.util.Map;

/**
 * 支付宝授权结果：resultStatus、memo、result，以及result里的result_code
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    /**
     * @param removeBrackets 是否去掉result里取值两边的双引号
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result != null) {
            // Example: success=true&result_code="200"&auth_code=x yields "200" with its quotes, or
            // 200 when removeBrackets is set. If result_code appears twice, the last one wins.
            for (String pair : result.split("&")) {
                if (pair.startsWith("result_code=")) {
                    resultCode = pair.substring("result_code=".length());
                    // Quotes are stripped only when both the first and the last character are
                    // double quotes.
                    if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"")) {
                        resultCode = resultCode.substring(1, resultCode.length() - 1);
                    }
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        // Prints the whole result string under the label authCode.
        return "authCode={" + result + "}; resultStatus={" + resultStatus + "}; memo={" + memo + "}; resultCode={" + resultCode + "}";
    }
}
