// Stand-in for a HighLight guide position callback (obfuscated b.d): the tip goes to the right of the view.
package zhy.com.highlight.b;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

public class d extends a {
    public d(float offset) {
        super(offset);
    }

    @Override
    public void a(RectF target, int width, int height, FrameLayout.LayoutParams lp) {
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = (int) (target.right + offset);
        lp.topMargin = (int) target.top;
    }
}
