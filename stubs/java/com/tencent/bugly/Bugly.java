/*
 * Stand-in for Tencent Bugly (crash and upgrade service): a plain replacement that keeps the
 * context it is started with, for Beta's messages. Nothing is reported anywhere.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
