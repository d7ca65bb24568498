/*
 * A plain fence bean with one getter and setter per field and no checks on the values.
 */
package com.pelletia.woqu.model;

/**
 * A bike's fence: a circle (fence_type 3) of radius metres around lat/lng.
 */
public class Fence {
    private int id;
    private int fence_type;
    private double lat;
    private double lng;
    /**
     * Whole metres as an int, so a value like 150.5 cannot be held; 0 is the unset default.
     */
    private int radius;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getFence_type() { return fence_type; }
    public void setFence_type(int fence_type) { this.fence_type = fence_type; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
}
