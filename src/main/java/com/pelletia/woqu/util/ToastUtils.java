/*
 * Shows short toasts from a string or a string resource; both entry points wrap the toast in a
 * Runnable and hand it to one helper that picks the thread it runs on.
 */
package com.pelletia.woqu.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, callable from any thread: off the main thread they are posted to it.
 */
public class ToastUtils {

    public static void showToast(final Context context, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastById(final Context context, final int resId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMain(Runnable task) {
        // Comparing loopers tells whether the caller is already on the main thread; there the
        // toast is shown at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // A new Handler on the main looper queues the task, so this call returns before the
            // toast appears.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
