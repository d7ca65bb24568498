package com.pelletia.woqu.model;

/**
 * The bike's control mode as the server reports it: 0 automatic, otherwise key mode.
 */
public class KeyMode {
    private int mode;

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
}
