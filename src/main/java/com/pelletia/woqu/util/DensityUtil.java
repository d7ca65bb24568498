package com.pelletia.woqu.util;

import android.content.Context;

/**
 * dp to pixels with a context's display density.
 */
public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
