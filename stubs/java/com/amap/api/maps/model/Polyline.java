// Stand-in for the AMap 3D map SDK's Polyline: a line kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions options;
    private final List<Polyline> map;

    // Made by AMap.addPolyline; map is the list of polylines on that map.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
