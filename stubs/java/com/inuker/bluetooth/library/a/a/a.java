// Stand-in for BluetoothKit's BleConnectStatusListener (obfuscated a.a.a).
package com.inuker.bluetooth.library.a.a;

public interface a {
    void a(String mac, int status);
}
