// Stand-in for the AMap 3D map SDK's Circle: a circle kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {

    private final CircleOptions options;
    private final List<Circle> map;

    // Made by AMap.addCircle; map is the list of circles on that map.
    public Circle(CircleOptions options, List<Circle> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
