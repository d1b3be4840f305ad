/*
 * Parses the semicolon-separated result string of an Alipay payment into its status, memo and
 * result values. parseResult must run before getResultStatus; until then, or when the raw string
 * is null, the status stays null.
 */
package com.my.texttomp3.bl.payment;

/**
 * The result string of an Alipay payment: "resultStatus={9000};memo={...};result={...}".
 */
public class PayResult {
    private String rawResult;
    private String resultStatus;
    private String memo;
    private String result;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parseResult() {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // "resultStatus" is tested before "result" because it also starts with "result"; in
            // the other order the status would land in result.
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part);
            } else if (part.startsWith("memo")) {
                memo = valueOf(part);
            } else if (part.startsWith("result")) {
                result = valueOf(part);
            }
        }
    }

    private String valueOf(String part) {
        // When "={" is absent, indexOf gives -1 and start becomes 1, which the start < 2 test
        // turns into "". Example: "resultStatus={9000}" has "={" at 12, so start is 14 and the
        // last "}" is at 18, giving "9000".
        int start = part.indexOf("={") + 2;
        int end = part.lastIndexOf("}");
        return start < 2 || end < start ? "" : part.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
