// Stand-in for the AMap search SDK's route step (RideStep/WalkStep, obfuscated; named i.x here): one straight
// leg with its polyline.
package com.amap.api.services.i;

import com.amap.api.services.core.a;

import java.util.Arrays;
import java.util.List;

public class x {

    private final List<a> polyline;

    x(a from, a to) {
        polyline = Arrays.asList(from, to);
    }

    public List<a> getPolyline() {
        return polyline;
    }
}
