// Stand-in for BluetoothKit's BleReadResponse (obfuscated a.d.e).
package com.inuker.bluetooth.library.a.d;

public interface e {
    void a(int code, byte[] data);
}
