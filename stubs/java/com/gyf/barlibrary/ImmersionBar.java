/*
 * Stand-in for ImmersionBar (status bar styling), with the short member names the code calls:
 * a(int) sets the status bar colour from a colour resource, a(boolean) asks for dark status bar
 * text, b() applies both to the activity's window.
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersionBar {

    protected final Activity activity;
    protected int color;
    protected boolean transparent;
    private boolean darkFont;

    protected ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /** Status bar colour, from a colour resource id. */
    public ImmersionBar a(int colorRes) {
        color = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    /** Dark status bar text (shown from Android 6.0). */
    public ImmersionBar a(boolean darkFont) {
        this.darkFont = darkFont;
        return this;
    }

    /** Applies the settings to the window. */
    public void b() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (transparent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
