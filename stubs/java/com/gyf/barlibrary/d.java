/*
 * Stand-in for ImmersionBar under its other (short) name d, as LaunchActivity calls it:
 * d.a(activity) makes one, a() makes the status bar transparent with the content drawn under it.
 * The work is done by ImmersionBar.
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;

public class d extends ImmersionBar {

    private d(Activity activity) {
        super(activity);
    }

    public static d a(Activity activity) {
        return new d(activity);
    }

    /** Transparent status bar. */
    public d a() {
        color = Color.TRANSPARENT;
        transparent = true;
        return this;
    }
}
