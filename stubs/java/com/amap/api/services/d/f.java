// Stand-in for the AMap search SDK's RegeocodeQuery (obfuscated as d.f): the point to look up. The search radius
// in metres and the coordinate type are not kept: the stand-in answers with the point itself.
package com.amap.api.services.d;

public class f {

    final com.amap.api.services.core.a point;

    public f(com.amap.api.services.core.a point, float radius, String latLonType) {
        this.point = point;
    }
}
