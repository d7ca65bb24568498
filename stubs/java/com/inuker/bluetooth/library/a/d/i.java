// Stand-in for BluetoothKit's BleWriteResponse (obfuscated a.d.i).
package com.inuker.bluetooth.library.a.d;

public interface i {
    void a(int code);
}
