// Stand-in for BluetoothKit's BleGattProfile (obfuscated b.c): the services of a connected device.
package com.inuker.bluetooth.library.b;

import java.util.List;

public class c {
    private final List<d> services;

    public c(List<d> services) {
        this.services = services;
    }

    public List<d> a() {
        return services;
    }
}
