// Stand-in for BluetoothKit's SearchResult (obfuscated d.h): a found device, equal by address.
package com.inuker.bluetooth.library.d;

public class h {
    private final String address;

    public h(String address) {
        this.address = address;
    }

    public String a() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof h && ((h) o).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
