/*
 * A plain data holder: each private field has a matching getter and setter, and nothing is checked
 * or converted on the way in or out.
 */
package com.pelletia.woqu.model;

/**
 * One alarm record of a bike, from the "alarms" array.
 */
public class Alarm {
    private int id;
    private String created;
    private String name;
    /**
     * Named after its snake_case JSON key, as are its accessors; lat and lng stay 0.0 when never
     * set.
     */
    private String alarm_position;
    private double lat;
    private double lng;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlarm_position() { return alarm_position; }
    public void setAlarm_position(String alarm_position) { this.alarm_position = alarm_position; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
}
