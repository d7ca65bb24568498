// Stand-in for the AMap 3D map SDK's CircleOptions: the centre, radius and look of a circle.
package com.amap.api.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private int strokeDottedLineType;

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
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions setStrokeDottedLineType(int type) {
        strokeDottedLineType = type;
        return this;
    }
}
