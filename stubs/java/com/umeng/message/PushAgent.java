/*
 * Stand-in for Umeng's PushAgent (push service): a plain replacement. register() makes a
 * registration id (a random UUID's hex, kept in SharedPreferences) and hands it to the callback;
 * getRegistrationId() gives it ("" before the first register). A message passed to deliver(...)
 * goes to the registered MessageHandler on the main thread.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

    /** Receives the custom text of each pushed message. */
    public interface MessageHandler {
        void handleMessage(Context context, String custom);
    }

    private static PushAgent instance;

    private final Context context;
    private final SharedPreferences prefs;
    private MessageHandler messageHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        String id = getRegistrationId();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        callback.onSuccess(id);
    }

    public void onAppStart() {
    }

    public String getRegistrationId() {
        return prefs.getString("registration_id", "");
    }

    public void setMessageHandler(MessageHandler handler) {
        messageHandler = handler;
    }

    /** Hands a pushed message's custom text to the registered handler, on the main thread. */
    public void deliver(final String custom) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (messageHandler != null) {
                    messageHandler.handleMessage(context, custom);
                }
            }
        });
    }
}
