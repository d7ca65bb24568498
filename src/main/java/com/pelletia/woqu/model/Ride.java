/*
 * A ride bean holding its times as strings and its track points as a list of Extra.
 */
package com.pelletia.woqu.model;

import java.util.List;

/**
 * One ride with its track points; time_to "0001-01-01 08:00:00" marks a ride still running.
 */
public class Ride {
    private int id;
    private String time_from;
    /**
     * The running-ride marker is a plain string, so a check has to compare the text exactly, for
     * example with equals, rather than parse it as a time.
     */
    private String time_to;
    private double mileage;
    private List<Extra> extra;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTime_from() { return time_from; }
    public void setTime_from(String time_from) { this.time_from = time_from; }
    public String getTime_to() { return time_to; }
    public void setTime_to(String time_to) { this.time_to = time_to; }
    public double getMileage() { return mileage; }
    public void setMileage(double mileage) { this.mileage = mileage; }
    public List<Extra> getExtra() { return extra; }
    public void setExtra(List<Extra> extra) { this.extra = extra; }
}
