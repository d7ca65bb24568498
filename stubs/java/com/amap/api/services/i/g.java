// Stand-in for the AMap search SDK's drive route result (obfuscated as i.g). The stand-in answers only the
// route query the app sends (i.z), so none is ever made.
package com.amap.api.services.i;

public class g {

    private g() {
    }
}
