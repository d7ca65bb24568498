// Stand-in for the AMap 3D map SDK's CircleOptions: the centre and radius of a circle. Nothing is drawn, so the
// look is not kept.
package com.amap.api.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    // Radius in metres.
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions setStrokeDottedLineType(int type) {
        return this;
    }
}
