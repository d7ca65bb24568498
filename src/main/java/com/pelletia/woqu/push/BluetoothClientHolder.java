package com.pelletia.woqu.push;

import com.inuker.bluetooth.library.BluetoothClient;
import com.pelletia.woqu.application.JsApplication;

/**
 * Hands out the one BLE client the whole app shares, made on first use.
 */
public class BluetoothClientHolder {
    private static BluetoothClient client;

    public static BluetoothClient getClient() {
        if (client == null) {
            client = new BluetoothClient(JsApplication.getInstance());
        }
        return client;
    }
}
