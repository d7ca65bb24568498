// Stand-in for BluetoothKit's BleUnnotifyResponse (obfuscated a.d.h).
package com.inuker.bluetooth.library.a.d;

public interface h {
    void a(int code);
}
