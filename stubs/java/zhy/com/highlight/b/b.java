// Stand-in for a HighLight guide position callback (obfuscated b.b): the tip goes below the view.
package zhy.com.highlight.b;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

public class b extends a {
    public b(float offset) {
        super(offset);
    }

    @Override
    public void a(RectF target, int width, int height, FrameLayout.LayoutParams lp) {
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = (int) target.left;
        lp.topMargin = (int) (target.bottom + offset);
    }
}
