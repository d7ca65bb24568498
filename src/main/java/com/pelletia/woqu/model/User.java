/*
 * A plain profile bean with one getter and setter per field; every field is a String and stays
 * null until set.
 */
package com.pelletia.woqu.model;

/**
 * The logged-in user's profile; portrait is an image URL.
 */
public class User {
    private String name;
    private String phone;
    private String portrait;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPortrait() { return portrait; }
    public void setPortrait(String portrait) { this.portrait = portrait; }
}
