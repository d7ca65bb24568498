/*
 * Request facade over the OkHttpClient that JsApplication builds. Each factory starts a builder
 * for one method; build() gives a call whose execute() sends it asynchronously and hands the
 * reply to a ResponseCallback on the main thread. POST, PUT and DELETE send params as one JSON
 * object; GET sends no body. When the system property woqu.api is set (e.g.
 * http://127.0.0.1:8080/), every request goes to that scheme, host and port, keeping the path and
 * query of the URL given, and a relative URL resolves against it.
 */
package com.pelletia.woqu.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder getWithToken() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder newRequest() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    // The token header itself is added to every request by JsApplication's interceptor.
    public static RequestBuilder postWithToken() {
        return new RequestBuilder("POST");
    }

    public static RequestBuilder put() {
        return new RequestBuilder("PUT");
    }

    public static RequestBuilder delete() {
        return new RequestBuilder("DELETE");
    }

    /**
     * Points url at the woqu.api server when that property is set; otherwise returns it unchanged.
     */
    public static String resolve(String url) {
        String api = System.getProperty("woqu.api");
        if (api == null || api.isEmpty()) {
            return url;
        }
        HttpUrl base = HttpUrl.get(api);
        HttpUrl target = HttpUrl.parse(url);
        if (target == null) {
            return base.resolve(url).toString();
        }
        return target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    public static class RequestBuilder {
        private final String method;
        private String url;
        private Map<?, ?> params;
        private final Headers.Builder headers = new Headers.Builder();

        RequestBuilder(String method) {
            this.method = method;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder params(Map<?, ?> params) {
            this.params = params;
            return this;
        }

        // A header set here is sent as given; JsApplication's interceptor keeps it.
        public RequestBuilder header(String name, String value) {
            headers.set(name, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(method, url, params, headers.build());
        }
    }

    public static class RequestCall {
        private final String method;
        private final String url;
        private final Map<?, ?> params;
        private final Headers headers;
        // 0 keeps the client's own timeout.
        private long readTimeOut;
        private long writeTimeOut;

        RequestCall(String method, String url, Map<?, ?> params, Headers headers) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.headers = headers;
        }

        public RequestCall readTimeOut(long millis) {
            readTimeOut = millis;
            return this;
        }

        public RequestCall writeTimeOut(long millis) {
            writeTimeOut = millis;
            return this;
        }

        public void execute(final ResponseCallback callback) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Request request;
            try {
                RequestBody body = null;
                if (!"GET".equals(method)) {
                    Map<?, ?> map = params == null ? Collections.emptyMap() : params;
                    body = RequestBody.create(JSON_TYPE, JSON.toJSONString(map));
                }
                request = new Request.Builder().url(resolve(url)).headers(headers).method(method, body).build();
            } catch (IllegalArgumentException e) {
                // A URL that cannot be sent (e.g. a relative one with no woqu.api set) fails like an I/O error.
                deliver(mainHandler, callback, false, e.toString());
                return;
            }
            OkHttpClient http = client;
            if (readTimeOut > 0 || writeTimeOut > 0) {
                OkHttpClient.Builder builder = client.newBuilder();
                if (readTimeOut > 0) {
                    builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
                }
                if (writeTimeOut > 0) {
                    builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
                }
                http = builder.build();
            }
            http.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(mainHandler, callback, false, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String text = response.body().string();
                        deliver(mainHandler, callback, response.isSuccessful(), text);
                    } catch (IOException e) {
                        deliver(mainHandler, callback, false, e.toString());
                    }
                }
            });
        }

        private static void deliver(Handler handler, final ResponseCallback callback, final boolean success, String text) {
            final NetResponse response = new NetResponse(text);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response);
                    }
                }
            });
        }
    }
}
