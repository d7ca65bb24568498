// Stand-in for BluetoothKit's BleGattCharacter (obfuscated b.a).
package com.inuker.bluetooth.library.b;

import java.util.UUID;

public class a {
    private final UUID uuid;

    public a(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID a() {
        return uuid;
    }
}
