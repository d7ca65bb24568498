package com.pelletia.woqu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks; when there is no network the user is told (a dialog or a toast).
 */
public class NetworkUtils {
    private static final String NO_NETWORK = "网络不可用，请检查网络设置";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNetworkDialog(Activity activity) {
        if (!isNetworkConnected(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage(NO_NETWORK)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public static void checkNetwork(Context context) {
        if (!isNetworkConnected(context)) {
            ToastUtils.showToast(context, NO_NETWORK);
        }
    }
}
