// Stand-in for the AMap 3D map SDK's MyLocationStyle: how the map shows and updates its own position. Nothing is
// drawn, so none of it is kept.
package com.amap.api.maps.model;

public class MyLocationStyle {

    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle interval(long intervalMs) {
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        return this;
    }
}
