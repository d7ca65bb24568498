/*
 * A plain bean for the fields read from an alarm push, one getter and setter each, with no checks.
 */
package com.pelletia.woqu.model;

/**
 * The payload of an alarm push; alarm_time is in epoch seconds.
 */
public class UmengAlarm {
    private int bike_id;
    private String bike_name;
    private String alarm_name;
    /**
     * Seconds, so multiply by 1000 for java.util.Date; as a long, 1,700,000,000 * 1000 fits,
     * whereas int arithmetic would overflow past 2,147,483,647.
     */
    private long alarm_time;
    /**
     * Position of the alarm itself, kept apart from bike_address, which is text.
     */
    private double alarm_lat;
    private double alarm_lng;
    private String bike_address;

    public int getBike_id() { return bike_id; }
    public void setBike_id(int bike_id) { this.bike_id = bike_id; }
    public String getBike_name() { return bike_name; }
    public void setBike_name(String bike_name) { this.bike_name = bike_name; }
    public String getAlarm_name() { return alarm_name; }
    public void setAlarm_name(String alarm_name) { this.alarm_name = alarm_name; }
    public long getAlarm_time() { return alarm_time; }
    public void setAlarm_time(long alarm_time) { this.alarm_time = alarm_time; }
    public double getAlarm_lat() { return alarm_lat; }
    public void setAlarm_lat(double alarm_lat) { this.alarm_lat = alarm_lat; }
    public double getAlarm_lng() { return alarm_lng; }
    public void setAlarm_lng(double alarm_lng) { this.alarm_lng = alarm_lng; }
    public String getBike_address() { return bike_address; }
    public void setBike_address(String bike_address) { this.bike_address = bike_address; }
}
