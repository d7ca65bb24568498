package com.pelletia.woqu.http.okhttp.callback;

/**
 * Result of one HttpClient call, always delivered on the main thread.
 */
public interface ResponseCallback {
    // A 2xx reply; getResult() is the body text.
    void onSuccess(NetResponse response);

    // An I/O error or a reply with another code.
    void onFailure(NetResponse response);
}
