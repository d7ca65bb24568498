/*
 * A plain sample bean, one getter and setter per field.
 */
package com.pelletia.woqu.model;

/**
 * One position sample recorded during a ride and posted as part of ride_info_list.
 */
public class RideInfo {
    /**
     * A float keeps about 7 significant digits: near longitude 121 the step between values is
     * about 0.0000076 degrees, under one metre.
     */
    private float cur_lat;
    private float cur_lng;
    private int speed;
    private long timestamp;

    public float getCur_lat() { return cur_lat; }
    public void setCur_lat(float cur_lat) { this.cur_lat = cur_lat; }
    public float getCur_lng() { return cur_lng; }
    public void setCur_lng(float cur_lng) { this.cur_lng = cur_lng; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
