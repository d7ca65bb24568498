// Stand-in for a HighLight guide position callback (obfuscated b.c): the tip goes to the left of the view.
package zhy.com.highlight.b;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

public class c extends a {
    public c() {
        super(0);
    }

    @Override
    public void a(RectF target, int width, int height, FrameLayout.LayoutParams lp) {
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.rightMargin = (int) (width - target.left + offset);
        lp.topMargin = (int) target.top;
    }
}
