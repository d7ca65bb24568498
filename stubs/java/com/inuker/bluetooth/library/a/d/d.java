// Stand-in for BluetoothKit's BleNotifyResponse (obfuscated a.d.d): the request's result, then notified values.
package com.inuker.bluetooth.library.a.d;

import java.util.UUID;

public interface d {
    void a(int code);

    void a(UUID service, UUID character, byte[] value);
}
