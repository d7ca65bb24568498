// Stand-in for BluetoothKit's BleMtuResponse (obfuscated a.d.c).
package com.inuker.bluetooth.library.a.d;

public interface c {
    void a(int code, Integer mtu);
}
