// Stand-in for a HighLight guide position callback (obfuscated b.e): the tip goes above the view.
package zhy.com.highlight.b;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

public class e extends a {
    public e(float offset) {
        super(offset);
    }

    @Override
    public void a(RectF target, int width, int height, FrameLayout.LayoutParams lp) {
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.leftMargin = (int) target.left;
        lp.bottomMargin = (int) (height - target.top + offset);
    }
}
