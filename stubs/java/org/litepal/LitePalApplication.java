/*
 * Stand-in for LitePal's LitePalApplication (the ORM is not served): an Application that keeps
 * itself as the static context the ORM stand-in opens its database with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
