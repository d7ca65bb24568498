// Stand-in for BluetoothKit's BleGattService (obfuscated b.d): its UUID and characteristics. A connect always
// fails, so none is ever made.
package com.inuker.bluetooth.library.b;

import java.util.List;
import java.util.UUID;

public class d {

    public UUID a() {
        return null;
    }

    public List<a> b() {
        return null;
    }
}
