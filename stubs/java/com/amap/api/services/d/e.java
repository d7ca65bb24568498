// Stand-in for the AMap search SDK's reverse-geocoded address (RegeocodeAddress, obfuscated as d.e):
// a() is the formatted address.
package com.amap.api.services.d;

public class e {

    private final String formatAddress;

    e(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String a() {
        return formatAddress;
    }
}
