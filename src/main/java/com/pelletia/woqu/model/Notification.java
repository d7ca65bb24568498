package com.pelletia.woqu.model;

/**
 * How one alarm type is reported; methods is a comma-separated list of wechat, sms, call or off.
 */
public class Notification {
    private int alarm_type;
    private String name;
    private String methods;

    public int getAlarm_type() { return alarm_type; }
    public void setAlarm_type(int alarm_type) { this.alarm_type = alarm_type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMethods() { return methods; }
    public void setMethods(String methods) { this.methods = methods; }
}
