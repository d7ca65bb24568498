package com.pelletia.woqu.push;

import android.content.Context;
import android.content.Intent;

import com.pelletia.woqu.activity.AlarmDialogActivity;
import com.pelletia.woqu.util.Logger;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * Wraps Umeng push. Every message the app is pushed is an alarm: its custom text is the alarm's
 * JSON, shown by AlarmDialogActivity.
 */
public class PushManager {
    private static PushManager instance;
    private final Context context;

    private PushManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new PushManager(context.getApplicationContext());
    }

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Registers the device (the id is later read through PushAgent.getRegistrationId and sent at
     * login); from now on each pushed message opens the alarm dialog.
     */
    public void register() {
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.logDebug("push registered: " + deviceToken);
            }
        });
        pushAgent.setMessageHandler(new PushAgent.MessageHandler() {
            @Override
            public void handleMessage(Context context, String custom) {
                Intent intent = new Intent(context, AlarmDialogActivity.class);
                intent.putExtra("type", "UMENGALARM");
                intent.putExtra("content", custom);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    public void notifyAppStart() {
        PushAgent.getInstance(context).onAppStart();
    }
}
