/*
 * A mutable bean that is also a LitePal row: extending LitePalSupport makes each private field a
 * column of the local table, and each field has a plain getter and setter with no checks. Renaming
 * or retyping a field therefore changes both the JSON key it matches and the local table's
 * columns.
 */
package com.pelletia.woqu.model;

import org.litepal.crud.LitePalSupport;

/**
 * A bound bike as the server sends it (its id), also kept in the local LitePal table, where
 * callers copy the server's id into bike_id before saving.
 */
public class Bike extends LitePalSupport {
    /**
     * LitePal treats a field named id as the row's own key and assigns it on save, so after saving
     * this no longer holds the server's id; look saved rows up by bike_id instead.
     */
    private int id;
    /**
     * An ordinary column holding the server's id, so a query on bike_id finds the saved row again.
     */
    private int bike_id;
    private String name;
    private int remain_guard_duration;
    private int guard_duration;
    private int alarm_count;
    private String token;
    private String ecu_id;
    private String created;
    private String secret;
    /**
     * false is also Java's default value, which LitePal's update() leaves out, so clearing the
     * lock on an existing row needs setToDefault("is_lock").
     */
    private boolean is_lock;
    private int ride_id;
    private double lat;
    private double lng;
    private double voltage;
    private float speed;
    private double mileage;
    private int total_mileage;
    private int control_mode;
    private int device_type;
    private String position;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getBike_id() { return bike_id; }
    public void setBike_id(int bike_id) { this.bike_id = bike_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRemain_guard_duration() { return remain_guard_duration; }
    public void setRemain_guard_duration(int remain_guard_duration) { this.remain_guard_duration = remain_guard_duration; }
    public int getGuard_duration() { return guard_duration; }
    public void setGuard_duration(int guard_duration) { this.guard_duration = guard_duration; }
    public int getAlarm_count() { return alarm_count; }
    public void setAlarm_count(int alarm_count) { this.alarm_count = alarm_count; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getEcu_id() { return ecu_id; }
    public void setEcu_id(String ecu_id) { this.ecu_id = ecu_id; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getSecret() { return secret; }
    public void setSecret(String secret) { this.secret = secret; }
    /** Named as the callers use it; the JSON key is "is_lock". */
    public boolean is_lock() { return is_lock; }
    public void setIs_lock(boolean is_lock) { this.is_lock = is_lock; }
    public int getRide_id() { return ride_id; }
    public void setRide_id(int ride_id) { this.ride_id = ride_id; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public double getVoltage() { return voltage; }
    public void setVoltage(double voltage) { this.voltage = voltage; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public double getMileage() { return mileage; }
    public void setMileage(double mileage) { this.mileage = mileage; }
    public int getTotal_mileage() { return total_mileage; }
    public void setTotal_mileage(int total_mileage) { this.total_mileage = total_mileage; }
    public int getControl_mode() { return control_mode; }
    public void setControl_mode(int control_mode) { this.control_mode = control_mode; }
    public int getDevice_type() { return device_type; }
    public void setDevice_type(int device_type) { this.device_type = device_type; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
}
