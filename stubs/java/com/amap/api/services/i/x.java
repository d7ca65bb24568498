// Stand-in for the AMap search SDK's route step (RideStep/WalkStep, obfuscated; named i.x here): one straight
// leg with its polyline and its length in metres.
package com.amap.api.services.i;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.a;

import java.util.Arrays;
import java.util.List;

public class x {

    private final List<a> polyline;
    private final float distance;

    x(a from, a to) {
        polyline = Arrays.asList(from, to);
        distance = AMapUtils.calculateLineDistance(new LatLng(from.b(), from.a()), new LatLng(to.b(), to.a()));
    }

    public List<a> getPolyline() {
        return polyline;
    }

    // Metres.
    public float getDistance() {
        return distance;
    }
}
