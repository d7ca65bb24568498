/*
 * Logs every outgoing request (method and URL) and the reply code that comes back, through Logger.
 */
package com.pelletia.woqu.http;

import com.pelletia.woqu.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.logDebug("--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Logger.logDebug("<-- " + response.code() + " " + request.url());
        return response;
    }
}
