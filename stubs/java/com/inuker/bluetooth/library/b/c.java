// Stand-in for BluetoothKit's BleGattProfile (obfuscated b.c): the services of a connected device. A connect
// always fails, so none is ever made.
package com.inuker.bluetooth.library.b;

import java.util.List;

public class c {

    public List<d> a() {
        return null;
    }
}
