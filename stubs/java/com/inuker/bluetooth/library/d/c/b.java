// Stand-in for BluetoothKit's SearchResponse (obfuscated d.c.b): started, device found, stopped, canceled.
package com.inuker.bluetooth.library.d.c;

public interface b {
    void a();

    void a(com.inuker.bluetooth.library.d.h device);

    void b();

    void c();
}
