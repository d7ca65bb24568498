// Stand-in for BluetoothKit's BluetoothBondListener (obfuscated c.a.d).
package com.inuker.bluetooth.library.c.a;

public interface d {
    void a(String mac, int bondState);
}
