// Stand-in for the AMap 3D map SDK's Marker: a marker kept in its map's list until removed, with its position
// and rotation. Nothing is drawn, so its look is not kept.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private float rotateAngle;

    // Made by AMap.addMarker; map is the list of markers on that map.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    // MarkerOptions takes no title in this app, so every marker's title is empty.
    public String getTitle() {
        return "";
    }

    public void setAnchor(float u, float v) {
    }

    public void setPositionByPixels(int x, int y) {
    }

    public void setClickable(boolean clickable) {
    }

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
    }

    public void setObject(Object object) {
    }

    public void remove() {
        map.remove(this);
    }
}
