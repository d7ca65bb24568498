/*
 * Stand-in for Bugly's Beta (upgrade check): no upgrade service is reachable, so the check
 * tells the user that no newer version is known.
 */
package com.tencent.bugly.beta;

import android.widget.Toast;

import com.tencent.bugly.Bugly;

public class Beta {

    public static void checkUpgrade() {
        Toast.makeText(Bugly.applicationContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
    }
}
