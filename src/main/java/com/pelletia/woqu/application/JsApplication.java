/*
 * Runs once per process. It stores itself as a static singleton, registers as the lifecycle
 * listener for every activity, starts Bugly crash reporting, initialises and registers push, and
 * builds the shared OkHttp client handed to HttpClient. The lifecycle callbacks count live
 * activities and mirror them into ActivityStack, pushing on create and popping on destroy, while a
 * foreground flag follows resume and pause. Every request passes a logging interceptor and a
 * header interceptor that reads the saved token from AppPreferences.
 */
package com.pelletia.woqu.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.pelletia.woqu.http.LogInterceptor;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.push.ActivityStack;
import com.pelletia.woqu.push.PushManager;
import com.tencent.bugly.Bugly;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.litepal.LitePalApplication;

public class JsApplication extends LitePalApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static JsApplication instance = null;
    public static JsApplication getInstance() {
        return instance;
    }

    // activity计数器
    private int activityCount;

    /**
     * True between an activity's resume and its pause; switching screens pauses one before
     * resuming the next, so it briefly reads false.
     */
    private boolean foreground;

    private void initComponents() {
        PushManager.init(this);
        PushManager.getInstance().register();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is also the context the header interceptor below passes to AppPreferences.
        instance = this;
        registerActivityLifecycleCallbacks(this);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        initComponents();

        // Both 10 * 1000 values are 10,000 ms, that is ten seconds each.
        HttpClient.init(new OkHttpClient.Builder()
                .addInterceptor(new LogInterceptor())
                .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                // 加头信息
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // Adds fixed JSON, platform and bundle headers and the token to every
                        // outgoing request; the token is read from preferences on each call, so a
                        // newly saved token takes effect without rebuilding the client. A request
                        // that already names its token (logout) keeps it.
                        String authorization = chain.request().header("Authorization");
                        return chain.proceed(chain.request().newBuilder().header("Content-Type", "application/json; charset=utf-8")
                                .header("Accept", "application/json")
                                .header("Platform", "Android")
                                .header("Authorization", authorization != null ? authorization : "Bear: " + AppPreferences.getInstance(instance).getToken())
                                .header("Bundle", "com.example.app")
                                .build());
                    }
                })
                .build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;

    }

    @Override
    public void onActivityPaused(Activity activity) {
        foreground = false;

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Paired with the increment in onActivityCreated, so it counts activities created but not
        // yet destroyed, e.g. two open screens give 2, then 1 after one finishes.
        activityCount--;
        ActivityStack.getInstance().pop(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
        // Each created activity is pushed here and popped in onActivityDestroyed, so the stack
        // follows the set of live activities.
        ActivityStack.getInstance().push(activity);
    }

}
