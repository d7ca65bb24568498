// Stand-in for the AMap search SDK's geocode result (GeocodeResult, obfuscated as d.c). The stand-in answers
// only reverse geocoding, so none is ever made.
package com.amap.api.services.d;

public class c {

    private c() {
    }
}
