/*
 * Checks HttpClient's request rules against a loopback HttpServer that records each request and
 * answers "reply to <uri>" with a status code the test can change. startLocal must run first. It
 * binds a free port and sets the woqu.api system property to that address, and HttpClient then
 * sends requests there. send builds and executes a request with a Reply callback, waits until a
 * callback has run, and checks that it ran on the main looper. The last test skips the local
 * server and talks to the AppTestBase stub server through the same client.
 */
package com.pelletia.woqu.rules;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelletia.woqu.AppTestBase;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Extra;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HttpClient's rules: where a request goes, what body it carries, and which callback gets the reply. */
public class HttpClientTest extends AppTestBase {
    /** What the local server saw: method, URI, Authorization header, body. */
    record Seen(String method, String uri, String auth, String body) {}

    /**
     * The handler appends from the server's thread while the test thread reads, hence a
     * copy-on-write list and a volatile reply code.
     */
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    private volatile int replyCode = 200;
    private HttpServer local;
    private String localUrl;

    private void startLocal() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(new Seen(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders().getFirst("Authorization"), body));
            byte[] out = ("reply to " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared, so the reply is sent with a fixed length.
            ex.sendResponseHeaders(replyCode, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        local.start();
        localUrl = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
        System.setProperty("woqu.api", localUrl);
    }

    @After
    public void stopLocal() {
        // Not every test starts the local server, and one stops it itself and sets it to null, so
        // it is never stopped twice.
        if (local != null) {
            local.stop(0);
        }
    }

    /** One reply: which callback ran, with what text, and whether on the main thread. */
    static class Reply implements ResponseCallback {
        /**
         * success is written last in done, so a thread that sees it non-null also sees text and
         * onMain.
         */
        volatile Boolean success;
        String text;
        boolean onMain;

        @Override public void onSuccess(NetResponse r) { done(true, r); }
        @Override public void onFailure(NetResponse r) { done(false, r); }

        private void done(boolean ok, NetResponse r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            text = r.getResult().toString();
            success = ok;
        }
    }

    private Reply send(HttpClient.RequestBuilder builder, String url, Map<String, Object> params) throws Exception {
        Reply reply = new Reply();
        builder.url(url).params(params).build().execute(reply);
        // Either callback sets success, so this returns on failure too.
        waitFor(() -> reply.success != null);
        assertTrue("callback off the main thread", reply.onMain);
        return reply;
    }

    private Seen last() {
        return seen.get(seen.size() - 1);
    }

    @Test
    public void addressingFollowsWoquApiSetting() throws Exception {
        startLocal();
        // Set: scheme, host and port replaced; path and query kept.
        send(HttpClient.get(), "https://api.ridetrack.example:8443/v1/rides?bike_id=1&page=2", null);
        // The example host and port are replaced by the local address, while path and query arrive
        // unchanged.
        assertEquals("/v1/rides?bike_id=1&page=2", last().uri());
        // DeviceFragment's relative URLs resolve against it.
        send(HttpClient.get(), "", null);
        // An empty URL resolves to the root and "7" to "/7".
        assertEquals("/", last().uri());
        send(HttpClient.get(), "7", null);
        assertEquals("/7", last().uri());

        // Unset: the URL goes as written; a relative one cannot be sent and fails.
        System.clearProperty("woqu.api");
        send(HttpClient.get(), localUrl + "v1/bike?bike_id=7", null);
        assertEquals("/v1/bike?bike_id=7", last().uri());
        int count = seen.size();
        // With the property cleared, the relative URL fails before any request reaches the server,
        // so the seen count stays the same.
        assertFalse(send(HttpClient.get(), "7", null).success);
        assertEquals(count, seen.size());
    }

    @Test
    public void writesSendParamsAsOneJsonObjectAndGetSendsNone() throws Exception {
        startLocal();
        prefs().setToken("tok123");
        Extra point = new Extra();
        point.setSpeed(30);
        Map<String, Object> params = new HashMap<>();
        params.put("ride_ids", Arrays.asList(3, 4));
        params.put("point", point);
        params.put("name", "小白");
        // Each write verb sends all params as one JSON object, with the list as an array and the
        // Extra as a nested object.
        for (HttpClient.RequestBuilder b : Arrays.asList(HttpClient.post(), HttpClient.put(), HttpClient.delete())) {
            send(b, "http://api.example/v1/x", params);
            JSONObject body = JSON.parseObject(last().body());
            assertEquals(Arrays.asList(3, 4), body.getJSONArray("ride_ids"));
            assertEquals(30, body.getJSONObject("point").getIntValue("speed"));
            assertEquals("小白", body.getString("name"));
            // The token from prefs goes out in the Authorization header with the "Bear: " prefix
            // the client uses.
            assertEquals("Bear: tok123", last().auth());
        }
        // seen is an instance field and JUnit makes a new instance per test, so it holds only
        // these three requests.
        assertEquals(Arrays.asList("POST", "PUT", "DELETE"), seen.stream().map(Seen::method).toList());

        send(HttpClient.getWithToken(), "http://api.example/v1/x?bike_id=1", params);
        assertEquals("GET", last().method());
        assertEquals("/v1/x?bike_id=1", last().uri());
        // getWithToken ignores the params map: the query comes from the URL alone and the body is
        // empty.
        assertEquals("", last().body());
    }

    @Test
    public void successOnlyFor2xxFailureForOtherCodesAndIoErrors() throws Exception {
        startLocal();
        Reply ok = send(HttpClient.post(), "http://api.example/v1/feedback", null);
        assertTrue(ok.success);
        assertEquals("reply to /v1/feedback", ok.text);
        // A POST with null params still sends an empty JSON object.
        assertEquals("{}", last().body());

        for (int code : new int[]{404, 500}) {
            replyCode = code;
            assertFalse(send(HttpClient.get(), "http://api.example/v1/user", null).success);
        }

        local.stop(0);
        local = null;
        // The server is stopped and set to null, so this request fails on an I/O error rather than
        // a status code.
        assertFalse(send(HttpClient.get(), "http://api.example/v1/user", null).success);
    }

    @Test
    public void deleteWithListReachesStubServer() throws Exception {
        String token = signIn();
        Map<String, Object> params = new HashMap<>();
        params.put("ride_ids", Arrays.asList(11, 12));
        Reply reply = send(HttpClient.delete(), "https://api.ridetrack.example/v1/rides", params);
        assertEquals(200, JSON.parseObject(reply.text).getIntValue("status"));

        String rides = call("GET", "v1/rides?bike_id=1&page=1&per_page=20", null, token);
        List<Integer> ids = JSON.parseObject(rides).getJSONArray("rides").stream()
                .map(r -> ((JSONObject) r).getInteger("id")).toList();
        // After ride ids 11 and 12 are deleted, bike 1 has only ride 14 left on the stub server.
        assertEquals(List.of(14), ids);
    }
}
