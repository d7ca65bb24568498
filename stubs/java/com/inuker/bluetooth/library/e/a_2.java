// Stand-in for BluetoothKit's BluetoothLog (named e.a_2 here): two log levels.
package com.inuker.bluetooth.library.e;

import android.util.Log;

public class a_2 {
    private static final String TAG = "BluetoothKit";

    public static void b(String msg) {
        Log.v(TAG, msg);
    }

    public static void c(String msg) {
        Log.w(TAG, msg);
    }
}
