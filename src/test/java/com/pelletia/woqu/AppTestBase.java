package com.pelletia.woqu;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.util.PasswordEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import stubapi.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh stub API server (seed data) that the app's woqu.api setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "123456";

    protected StubApiServer server;
    protected Application app;
    /** Every screen a test opens; each is closed after the test, so that no countdown, timer or poll runs on into a later one. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubApiServer.start(0);
        System.setProperty("woqu.api", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
        System.clearProperty("woqu.api");
        server.stop();
    }

    protected AppPreferences prefs() {
        return AppPreferences.getInstance(app);
    }

    /** Logs the seed user in on the server, as the login screen would, and saves the token. */
    protected String signIn() throws Exception {
        String token = JSON.parseObject(login(PHONE, PASSWORD)).getJSONObject("user").getString("token");
        prefs().setToken(token);
        return token;
    }

    /** The server's reply to a login with this phone and password. */
    protected String login(String phone, String password) throws Exception {
        return call("POST", "v1/login", "{\"phone\":\"" + phone + "\",\"password\":\"" + PasswordEncoder.encode(password) + "\"}", null);
    }

    /** A request straight to the server, to read back the state the app left there. */
    protected String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bear: " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * From here on, notes the URL the app names for each request it sends through HttpClient,
     * before any woqu.api rewrite, and still sends the request on to the stub server.
     */
    protected List<HttpUrl> recordNamedUrls() throws Exception {
        List<HttpUrl> named = new CopyOnWriteArrayList<>();
        HttpUrl api = HttpUrl.get(server.url());
        System.clearProperty("woqu.api");
        Field client = HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        HttpClient.init(((OkHttpClient) client.get(null)).newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            named.add(url);
            HttpUrl local = url.newBuilder().scheme(api.scheme()).host(api.host()).port(api.port()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        }).build());
        return named;
    }

    /** Every URL noted was named with https. */
    protected static void assertAllHttps(List<HttpUrl> named) {
        assertFalse(named.isEmpty());
        for (HttpUrl url : named) {
            assertTrue(url + " is not https", url.isHttps());
        }
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return open(Robolectric.buildActivity(cls, intent)).get();
    }

    /** Sets the screen up and notes it, to be closed after the test. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        opened.add(screen);
        return screen.setup();
    }

    /** Runs the main looper (and its clock) until the condition holds, while replies arrive. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app has started, taken off Robolectric's list, or null. */
    protected Intent takeStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The activity the app has just started, without waiting: there must be one. */
    protected Intent justStarted() {
        Intent intent = takeStarted();
        assertNotNull(intent);
        return intent;
    }

    /** Waits for the next activity the app starts. */
    protected Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = takeStarted()) != null);
        return next[0];
    }

    /** Waits for the next activity the app starts and checks it is that screen. */
    protected void assertOpened(Class<?> screen) throws InterruptedException {
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Scrolls the list to that row and answers the row's view. */
    protected View scrollToRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger drag on the (refresh) layout from one height to another. */
    protected static void pull(View layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** A private field's value, read by reflection (e.g. what a stand-in keeps in memory). */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
