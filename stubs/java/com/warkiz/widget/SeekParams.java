// Stand-in for warkiz's IndicatorSeekBar SeekParams (2.x API): the progress of a change.
package com.warkiz.widget;

public class SeekParams {
    public float progressFloat;
}
