// Stand-in for the AMap search SDK's RegeocodeQuery (obfuscated as d.f): the point to look up, a search radius
// in metres and the coordinate type.
package com.amap.api.services.d;

public class f {

    final com.amap.api.services.core.a point;
    private final float radius;
    private final String latLonType;

    public f(com.amap.api.services.core.a point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
