// Stand-in for BluetoothKit's BluetoothStateListener (obfuscated a.a.b): true when Bluetooth opened.
package com.inuker.bluetooth.library.a.a;

public interface b {
    void a(boolean openOrClosed);
}
