// Stand-in for BluetoothKit's BleGattService (obfuscated b.d): its UUID and characteristics.
package com.inuker.bluetooth.library.b;

import java.util.List;
import java.util.UUID;

public class d {
    private final UUID uuid;
    private final List<a> characters;

    public d(UUID uuid, List<a> characters) {
        this.uuid = uuid;
        this.characters = characters;
    }

    public UUID a() {
        return uuid;
    }

    public List<a> b() {
        return characters;
    }
}
