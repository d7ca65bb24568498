/*
 * Track point bean with a comparator for ordering points by speed.
 */
package com.pelletia.woqu.model;

import java.util.Comparator;

/**
 * One track point of a ride, speed in km/h.
 */
public class Extra {
    private double lat;
    private double lng;
    private int speed;

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }

    /** Fastest first. */
    public static class SpeedComparator implements Comparator<Extra> {
        @Override
        public int compare(Extra a, Extra b) {
            // The arguments are swapped to get descending order: a at 20 and b at 35 give
            // compare(35, 20) = 1, so a sorts after b; Integer.compare avoids subtraction
            // overflow.
            return Integer.compare(b.getSpeed(), a.getSpeed());
        }
    }
}
