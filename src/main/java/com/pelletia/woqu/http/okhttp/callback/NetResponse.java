package com.pelletia.woqu.http.okhttp.callback;

/**
 * What a request gave back: the reply body text, or the error text when it failed. Never null.
 */
public class NetResponse {
    private final Object result;

    public NetResponse(Object result) {
        this.result = result == null ? "" : result;
    }

    public Object getResult() {
        return result;
    }
}
