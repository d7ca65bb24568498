package com.pelletia.woqu.util;

import android.content.res.Resources;

/**
 * dp to pixels without a context, using the system display density.
 */
public class DensityUtils {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
