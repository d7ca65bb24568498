/*
 * Splits the result on ";" and keeps the text between the first "{" and the last "}" of the
 * resultStatus part, so "resultStatus={9000}" gives "9000".
 */
package com.pelletia.woqu.pay;

/**
 * Reads the status out of Alipay's result text, "resultStatus={9000};result={...};memo={...}".
 */
public class PayResult {
    /**
     * Stays null when no part starts with resultStatus=.
     */
    private String resultStatus;

    public PayResult(String rawResult) {
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus=")) {
                String value = part.substring("resultStatus=".length());
                resultStatus = value.substring(value.indexOf('{') + 1, value.lastIndexOf('}'));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
