// Stand-in for the AMap search SDK's walk route result (obfuscated as i.n). The stand-in answers only the
// route query the app sends (i.z), so none is ever made.
package com.amap.api.services.i;

public class n {

    private n() {
    }
}
