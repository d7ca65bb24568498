// Stand-in for the AMap search SDK's bus route result (obfuscated as i.b). The stand-in answers only the
// route query the app sends (i.z), so none is ever made.
package com.amap.api.services.i;

public class b {

    private b() {
    }
}
