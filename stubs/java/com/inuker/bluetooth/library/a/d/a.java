// Stand-in for BluetoothKit's BleConnectResponse (obfuscated a.d.a).
package com.inuker.bluetooth.library.a.d;

public interface a {
    void a(int code, com.inuker.bluetooth.library.b.c profile);
}
