// Stand-in for BluetoothKit's BleGattCharacter (obfuscated b.a). A connect always fails, so none is ever made.
package com.inuker.bluetooth.library.b;

import java.util.UUID;

public class a {

    public UUID a() {
        return null;
    }
}
