package com.pelletia.woqu.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows what the server said: the "message" of a JSON reply, or the text itself when it is not
 * JSON. Callable from any thread (ToastUtils posts to the main thread).
 */
public class NotificationHandler {

    public static void handleServerMessage(Context context, String raw) {
        String message;
        try {
            message = new JSONObject(raw).optString("message");
        } catch (JSONException e) {
            message = raw;
        }
        if (!StringUtils.isEmpty(message)) {
            ToastUtils.showToast(context, message);
        }
    }
}
