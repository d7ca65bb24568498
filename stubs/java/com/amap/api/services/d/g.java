// Stand-in for the AMap search SDK's RegeocodeResult (obfuscated as d.g): a() is the address found.
package com.amap.api.services.d;

public class g {

    private final e address;

    g(e address) {
        this.address = address;
    }

    public e a() {
        return address;
    }
}
