// Stand-in for the AMap 3D map SDK's Marker: a marker kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private int pixelX;
    private int pixelY;
    private boolean clickable = true;
    private float rotateAngle;
    private Object object;

    // Made by AMap.addMarker; map is the list of markers on that map.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    // MarkerOptions takes no title in this app, so every marker's title is empty.
    public String getTitle() {
        return "";
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    // Pins the marker to a pixel of the map view.
    public void setPositionByPixels(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        map.remove(this);
    }
}
